/*
 * Holds the process-wide state of the app: the logged-in user, the selected child, contacts,
 * session cookies, image display options and the bound push service. onCreate publishes the
 * instance, sets up the image loader and reloads the stored user and cookies, so getInstance
 * returns null before it runs. Other code reads the public fields directly. addCookie keeps
 * cookieList and cookieContiner in step, and the connect-related methods forward to the push
 * service only while one is bound.
 */
package com.syvafen.wx.family;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.ContactItem;
import com.syvafen.wx.family.logic.model.UserItem;
import com.syvafen.wx.family.mina.service.IRemoteService;
import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用单例：登录状态、当前孩子、联系人、会话 cookie、图片加载配置，以及交给推送服务的连接操作。
 */
public class WXApplication extends Application {
	private static final String TAG = "WXApplication";
	private static WXApplication instance;

	/**
	 * Filled from stored JSON by restoreLogin; isWXUser prefers this object's flag over the stored
	 * one.
	 */
	public UserItem loginUserItem;
	public ChildrenItem selectedItem;
	public String selectStudentId;
	public ArrayList<ChildrenItem> childrenList;
	/** key 为 userId_studentId */
	public Map<String, ContactItem> contactMap = new HashMap<String, ContactItem>();
	/** 其他孩子的未读数 */
	public int otherCount;
	/** 服务器时间减本地时间（毫秒） */
	public long timeDifference;
	/**
	 * Set to 0 whenever the push connection is closed or lost.
	 */
	public long lastHeartBeat;
	/** 上次发出提醒的时间 */
	public long lastTime;
	/** 收到的 cookie，每项为 "name=value"（以 JSON 存入 sp_key_login_cookie） */
	public List<String> cookieList = Collections.synchronizedList(new ArrayList<String>());
	/** cookie 名到值 */
	public Map<String, String> cookieContiner = new ConcurrentHashMap<String, String>();
	public DisplayImageOptions options;
	public DisplayImageOptions optionsCircle;

	private final Map<String, Object> notificationMsgMap = new ConcurrentHashMap<String, Object>();
	private final List<String> imMsgIds = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Guarded by its own monitor; finishActivity empties it.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	private Timer timer;
	private IRemoteService remoteService;

	public static WXApplication getInstance() {
		return instance;
	}

	/** 当前用户是否开通了服务（isWXUser 为 "1"） */
	public static boolean isWXUser() {
		// Returns false until onCreate has set the instance.
		if (instance == null) {
			return false;
		}
		// The loaded user's flag wins. The stored "iswxuser" value, default "0", is read only when
		// there is no user or no flag.
		if (instance.loginUserItem != null && instance.loginUserItem.isWXUser != null) {
			return "1".equals(instance.loginUserItem.isWXUser);
		}
		return "1".equals(SharedPreferencesUtil.getSharedPreferences(instance, "iswxuser", "0"));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that code run from here on, including restoreLogin, can reach getInstance.
		instance = this;
		// The loader must be initialised before any image is shown with options or optionsCircle.
		// Both cache in memory and on disk, and optionsCircle also draws the bitmap as a circle.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		optionsCircle = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.displayer(new CircleBitmapDisplayer()).build();
		restoreLogin();
	}

	/** 恢复登录用户（user_item）和会话 cookie（sp_key_login_cookie） */
	private void restoreLogin() {
		Gson gson = new Gson();
		// One try covers both reads, so malformed user JSON also skips the cookie restore. Gson's
		// parse errors are runtime exceptions and are only logged.
		try {
			String user = SharedPreferencesUtil.getSharedPreferences(this, "user_item", "");
			if (!TextUtils.isEmpty(user)) {
				loginUserItem = gson.fromJson(user, UserItem.class);
			}
			String cookies = SharedPreferencesUtil.getSharedPreferences(this, "sp_key_login_cookie", "");
			if (!TextUtils.isEmpty(cookies)) {
				// The stored value is a JSON array of "name=value" strings. Each one is replayed
				// through addCookie so the name-to-value map is rebuilt as well.
				List<String> list = gson.fromJson(cookies, new TypeToken<List<String>>() {}.getType());
				for (String cookie : list) {
					addCookie(cookie);
				}
			}
		} catch (RuntimeException e) {
			LogX.getInstance().e(TAG, e.getMessage());
		}
	}

	/** 记下一个 "name=value" cookie（同名替换） */
	public synchronized void addCookie(String cookie) {
		// Splits at the first '=': " JSESSIONID = abc " gives name "JSESSIONID" and value "abc",
		// stored as "JSESSIONID=abc". Strings with no '=' or a leading '=' are ignored.
		int eq = cookie.indexOf('=');
		if (eq <= 0) {
			return;
		}
		String name = cookie.substring(0, eq).trim();
		// Walks backwards so that removing an entry does not shift the ones still to check. The
		// method lock makes remove-then-add atomic against other addCookie calls.
		for (int i = cookieList.size() - 1; i >= 0; i--) {
			if (cookieList.get(i).startsWith(name + "=")) {
				cookieList.remove(i);
			}
		}
		cookieList.add(name + "=" + cookie.substring(eq + 1).trim());
		cookieContiner.put(name, cookie.substring(eq + 1).trim());
	}

	public Map<String, Object> getNotificationMsgMap() {
		return notificationMsgMap;
	}

	/** 已发送、等待回执的聊天消息 id */
	public List<String> getImMsgIds() {
		return imMsgIds;
	}

	/**
	 * One Timer, created lazily on first use and running as a daemon thread, is shared by all
	 * callers; MinaManager schedules its heartbeat and offline tasks on it.
	 */
	public synchronized Timer getTimerInstance() {
		if (timer == null) {
			timer = new Timer(true);
		}
		return timer;
	}

	public IRemoteService getIRemoteService() {
		return remoteService;
	}

	public void setIRemoteService(IRemoteService service) {
		remoteService = service;
	}

	public void addActivity(Activity activity) {
		synchronized (activities) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		synchronized (activities) {
			activities.remove(activity);
		}
	}

	/** 关闭所有界面 */
	public void finishActivity() {
		// Copies and clears under the lock, then finishes outside it, so a removeActivity made
		// while activities finish never changes the list being iterated.
		List<Activity> list;
		synchronized (activities) {
			list = new ArrayList<Activity>(activities);
			activities.clear();
		}
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** 按设置响铃（默认开）和振动（默认关） */
	public void ringAndVibrate() {
		// Sound defaults to on and vibration to off when the settings were never saved; the
		// vibration lasts 300 ms.
		if (SharedPreferencesUtil.getSharedPreferences(this, "sp_key_system_set_voice", true)) {
			Ringtone ringtone = RingtoneManager.getRingtone(this,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) {
				ringtone.play();
			}
		}
		if (SharedPreferencesUtil.getSharedPreferences(this, "sp_key_system_set_vibrate", false)) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(300);
			}
		}
	}

	/** 推送服务的操作；服务未绑定时不做任何事 */
	private interface RemoteCall {
		void run(IRemoteService service) throws RemoteException;
	}

	private void remote(RemoteCall call) {
		// Read once into a local so a concurrent setIRemoteService cannot swap it between the null
		// check and the call. A RemoteException is logged and otherwise dropped.
		IRemoteService service = remoteService;
		if (service == null) {
			return;
		}
		try {
			call.run(service);
		} catch (RemoteException e) {
			LogX.getInstance().e(TAG, e.getMessage());
		}
	}

	public void connect() {
		remote(s -> s.connect());
	}

	public void disconnect() {
		remote(s -> s.disconnect());
	}

	public void reconnect() {
		remote(s -> s.reconnect());
	}

	public void setNeedConnect(final boolean need) {
		remote(s -> s.setNeedConnect(need));
	}

	public void sendOfflineMessage() {
		remote(s -> s.sendOfflineMessage());
	}

	public void sendMessage(final String json) {
		remote(s -> s.sendMessage(json));
	}

	public boolean isConnected() {
		// An unbound service and a failed call both count as not connected.
		IRemoteService service = remoteService;
		try {
			return service != null && service.isConnected();
		} catch (RemoteException e) {
			return false;
		}
	}
}
