/*
 * Keeps one socket connection to the push server and exchanges single-line JSON messages over it.
 * connect runs doConnect, which builds the MINA connector and the message Queue once, opens the
 * session and falls back to a reconnection thread on failure. MinaHandler sends the login line
 * when the session opens, starts the heartbeat and offline timers on the login reply, and restarts
 * reconnection when the session closes. needConnect, the stored SP_KICKOUT flag and the current
 * session are shared by all these paths, and disconnect, kickout and reconnect change them in a
 * fixed order.
 */
package com.syvafen.wx.family.mina;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.HttpAddressProperties;
import com.syvafen.wx.family.logic.model.SocketMsgItem;
import com.syvafen.wx.family.mina.listener.ServiceReceiver;
import com.syvafen.wx.family.mina.service.HeartBeatService;
import com.syvafen.wx.family.mina.service.MinaReconnectionThread;
import com.syvafen.wx.family.mina.task.OfflineTimerTask;
import com.syvafen.wx.family.mina.task.Queue;
import com.syvafen.wx.family.service.database.ChildrenDBHelper;
import com.syvafen.wx.family.ui.WXMainFragmentActivity;
import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Push connection: one JSON object per UTF-8 line to MINA_URL:MINA_PORT. Replies to login, ack and
 * heartbeart go to ServiceReceiver; biz, im and img go to the Queue; kickout and chatStatus are
 * handled here.
 */
public class MinaManager {

	private static final String TAG = "===MinaManager===";

	/** Broadcast after a class group's chat status changed (extras groupId, chatStatus). */
	public static final String CHAT_STATUS_ACTION = "com.syvafen.wx.family.mina.chat.status";

	/**
	 * Both timers first fire one period after login: heartbeats every 90 s and offline checks
	 * every 60 s.
	 */
	private static final long HEARTBEAT_PERIOD = 90 * 1000;
	private static final long OFFLINE_PERIOD = 60 * 1000;

	/** msgid of the last pushed message; cleared when an offline request goes out. */
	public static String offlineId;

	/** Pushed messages since the last offline request. */
	public static int pushedCount;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * One worker thread, so connects started from the main thread run one after another.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private NioSocketConnector connector;
	/**
	 * Volatile because connect, close and the MinaHandler callbacks write it from different
	 * threads.
	 */
	private volatile IoSession session;
	private volatile boolean needConnect;
	private volatile Queue queue;
	private MinaReconnectionThread reconnection;
	private TimerTask heartBeatTask;
	private TimerTask offlineTask;
	private final Object reconnectLock = new Object();
	private final Object taskLock = new Object();

	public MinaManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public boolean isConnected() {
		IoSession s = session;
		return s != null && s.isConnected();
	}

	public boolean isNeedConnect() {
		return needConnect;
	}

	public void setNeedConnect(boolean needConnect) {
		this.needConnect = needConnect;
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Connects unless not wanted (needConnect), logged out, connected or kicked out. On the main
	 * thread the work moves to a worker; elsewhere (the reconnection thread) it finishes before
	 * returning.
	 */
	public void connect() {
		// doConnect can block for up to the 10 s connect timeout, which must not happen on the
		// main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mExecutor.execute(new Runnable() {
				public void run() {
					doConnect();
				}
			});
		} else {
			doConnect();
		}
	}

	private synchronized void doConnect() {
		// The kickout flag survives restarts and is cleared only by disconnect or reconnect.
		if (!needConnect || TextUtils.isEmpty(LoginUtil.getUserId(mContext)) || isConnected()
				|| SharedPreferencesUtil.getSharedPreferences(mContext, "SP_KICKOUT", false)) {
			return;
		}
		try {
			// The connector, its line codec (up to 1,048,576 characters per line each way) and its
			// handler are built once and reused by every later attempt.
			if (connector == null) {
				connector = new NioSocketConnector();
				connector.setConnectTimeoutMillis(10000);
				TextLineCodecFactory codec = new TextLineCodecFactory(Charset.forName("UTF-8"));
				codec.setDecoderMaxLineLength(1024 * 1024);
				codec.setEncoderMaxLineLength(1024 * 1024);
				connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
				connector.setHandler(new MinaHandler());
			}
			// The Queue and its thread outlive reconnects; only disconnect destroys them.
			if (queue == null) {
				queue = new Queue(mContext);
				new Thread(queue).start();
			}
			ConnectFuture future = connector.connect(new InetSocketAddress(HttpAddressProperties.MINA_URL,
					HttpAddressProperties.MINA_PORT));
			future.awaitUninterruptibly();
			if (future.isConnected()) {
				// sendLogin writes on the opened session directly, so the login can go out before
				// this field is set.
				session = future.getSession();
				if (!needConnect) {
					// disconnect() came while connecting.
					close();
				}
				return;
			}
		} catch (Exception e) {
			LogX.getInstance().e(TAG, String.valueOf(e));
		}
		// Reached after a failed connect or a thrown exception.
		startReconnection();
	}

	private void startReconnection() {
		synchronized (reconnectLock) {
			// The lock and the isAlive check keep at most one reconnection thread, and none starts
			// once connecting is no longer wanted.
			if (needConnect && (reconnection == null || !reconnection.isAlive())) {
				reconnection = new MinaReconnectionThread(this);
				reconnection.start();
			}
		}
	}

	/**
	 * Stops connecting (logout, or before a deliberate connect).
	 */
	public void disconnect() {
		// needConnect goes false before close, so the sessionClosed callback that close causes
		// does not start reconnection.
		needConnect = false;
		close();
		Queue q = queue;
		queue = null;
		if (q != null) {
			q.destroy();
		}
		// Clearing the kickout flag lets a later login connect again.
		SharedPreferencesUtil.saveSharedPreferences(mContext, "SP_KICKOUT", false);
	}

	public void reconnect() {
		SharedPreferencesUtil.saveSharedPreferences(mContext, "SP_KICKOUT", false);
		needConnect = true;
		// Dropping the old session first lets doConnect's isConnected guard pass.
		close();
		connect();
	}

	private void close() {
		IoSession s = session;
		// Cleared before closing, so onLost (called from sessionClosed) sees a different session
		// and skips the cleanup already done here.
		session = null;
		WXApplication.getInstance().lastHeartBeat = 0;
		cancelTasks();
		if (s != null) {
			s.closeNow();
		}
	}

	private void cancelTasks() {
		synchronized (taskLock) {
			cancelTasksLocked();
		}
	}

	/**
	 * The caller must hold taskLock. A cancelled TimerTask cannot be scheduled again, so onLogin
	 * always builds new ones.
	 */
	private void cancelTasksLocked() {
		if (heartBeatTask != null) {
			heartBeatTask.cancel();
			heartBeatTask = null;
		}
		if (offlineTask != null) {
			offlineTask.cancel();
			offlineTask = null;
		}
	}

	/**
	 * Writes one JSON line; dropped when not connected (the chat timer then marks it failed).
	 */
	public void sendMessage(String json) {
		IoSession s = session;
		// Lines are dropped silently when there is no open session or the JSON is null.
		if (s != null && s.isConnected() && json != null) {
			s.write(json);
		}
	}

	/**
	 * Asks the server for offline messages after offlineId.
	 */
	public void sendOfflineMessage() {
		SocketMsgItem item = new SocketMsgItem();
		item.funcid = "offline";
		item.from = LoginUtil.getUserId(mContext);
		// A null offlineId is sent as is. Clearing it means the next request carries a msgid only
		// if another message is pushed in between.
		item.msgid = offlineId;
		offlineId = null;
		sendMessage(new Gson().toJson(item));
	}

	public void sendHeartBeat() {
		SocketMsgItem item = new SocketMsgItem();
		item.funcid = "heartbeart";
		item.from = LoginUtil.getUserId(mContext);
		// Sent in server time: with a local time of 1,000,000 ms and a timeDifference of 5,000 ms,
		// the value is 1,005,000.
		item.sendtime = String.valueOf(System.currentTimeMillis() + WXApplication.getInstance().timeDifference);
		sendMessage(new Gson().toJson(item));
	}

	private void sendLogin(IoSession s) {
		SocketMsgItem item = new SocketMsgItem();
		item.funcid = "login";
		item.msgid = UUID.randomUUID().toString();
		item.from = LoginUtil.getUserId(mContext);
		item.studentId = LoginUtil.getStudentId(mContext);
		item.groupId = LoginUtil.getGroupId(mContext);
		item.code = "1";
		// The session cookie recorded by WXApplication.addCookie; with no JSESSIONID it is null,
		// and Gson by default leaves it out of the JSON.
		item.sessionId = WXApplication.getInstance().cookieContiner.get("JSESSIONID");
		item.sendtime = String.valueOf(System.currentTimeMillis());
		s.write(new Gson().toJson(item));
	}

	private void sendAppBroadcast(Intent intent) {
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	private void onLogin(SocketMsgItem item) {
		pushedCount = 0;
		// Cancelling and scheduling under one lock means repeated login replies never leave two
		// sets of timers running.
		synchronized (taskLock) {
			cancelTasksLocked();
			heartBeatTask = new TimerTask() {
				public void run() {
					sendHeartBeat();
				}
			};
			offlineTask = new OfflineTimerTask(this);
			WXApplication.getInstance().getTimerInstance().schedule(heartBeatTask, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD);
			WXApplication.getInstance().getTimerInstance().schedule(offlineTask, OFFLINE_PERIOD, OFFLINE_PERIOD);
		}
		// A positive msgCount asks for stored messages at once instead of waiting for the offline
		// timer.
		if (item.msgCount > 0) {
			sendOfflineMessage();
		}
	}

	private void onKickout(SocketMsgItem item) {
		// needConnect and the stored flag are set before close, so neither onLost nor a later
		// connect reconnects this kicked-out client.
		needConnect = false;
		SharedPreferencesUtil.saveSharedPreferences(mContext, "SP_KICKOUT", true);
		close();
		Intent intent = new Intent(mContext, WXMainFragmentActivity.class);
		// NEW_TASK is required because mContext is the application context, not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("kickout", true);
		intent.putExtra("content", item.content);
		mContext.startActivity(intent);
	}

	private class MinaHandler extends IoHandlerAdapter {

		@Override
		public void sessionOpened(IoSession s) {
			sendLogin(s);
		}

		@Override
		public void messageReceived(IoSession s, Object message) {
			String line = (String) message;
			SocketMsgItem item;
			try {
				item = new Gson().fromJson(line, SocketMsgItem.class);
			} catch (Exception e) {
				LogX.getInstance().e(TAG, String.valueOf(e));
				return;
			}
			// Unparsable lines and lines without a funcid are ignored, as is any unknown funcid.
			if (item == null || item.funcid == null) {
				return;
			}
			String funcid = item.funcid;
			if ("login".equals(funcid) || "ack".equals(funcid) || "heartbeart".equals(funcid)) {
				Intent intent = new Intent(ServiceReceiver.COMMUNICATE_ACTION);
				intent.putExtra("cmd", funcid);
				intent.putExtra("item", item);
				sendAppBroadcast(intent);
				// Login and heartbeat replies also go to HeartBeatService as a liveness signal;
				// acks do not.
				if (!"ack".equals(funcid)) {
					sendAppBroadcast(new Intent(HeartBeatService.HEARTBEAT_RECEIVER_ACTION));
				}
				if ("login".equals(funcid)) {
					onLogin(item);
				}
			} else if ("biz".equals(funcid) || "im".equals(funcid) || "img".equals(funcid)) {
				// The counter and offlineId update even when the queue is gone after disconnect
				// and the line is dropped.
				pushedCount++;
				offlineId = item.msgid;
				Queue q = queue;
				if (q != null) {
					q.putEvent(line);
				}
			} else if ("kickout".equals(funcid)) {
				onKickout(item);
			} else if ("chatStatus".equals(funcid)) {
				// The database is updated before the broadcast so that receivers read the new
				// status.
				new ChildrenDBHelper(mContext, LoginUtil.getUserId(mContext)).updateChatStatusByGroupId(item.groupId,
						item.chatStatus);
				Intent intent = new Intent(CHAT_STATUS_ACTION);
				intent.putExtra("groupId", item.groupId);
				intent.putExtra("chatStatus", item.chatStatus);
				sendAppBroadcast(intent);
			}
		}

		@Override
		public void sessionClosed(IoSession s) {
			onLost(s);
		}

		@Override
		public void exceptionCaught(IoSession s, Throwable cause) {
			LogX.getInstance().e(TAG, String.valueOf(cause));
			// Closing leads to sessionClosed, and from there to onLost and a reconnection attempt.
			s.closeNow();
		}

		private void onLost(IoSession s) {
			// Only the loss of the current session clears shared state; reconnection is still
			// tried, gated by needConnect.
			if (session == s) {
				session = null;
				WXApplication.getInstance().lastHeartBeat = 0;
				cancelTasks();
			}
			startReconnection();
		}
	}
}
