/*
 * Checks the attachment download screen, the image pager and the video preview under Robolectric.
 * Each test builds its activity from an Intent carrying the extras the screen reads. Downloads and
 * playback finish asynchronously, so the tests poll with TestUtil.await. The last test installs
 * the Unreachable shadow so that prepare fails, records the player the screen creates, and checks
 * that the player is released once the screen is destroyed.
 */
package com.syvafen.wx.family.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.logic.model.ResourceItem;
import com.syvafen.wx.family.ui.message.AttachmentActivity;
import com.syvafen.wx.family.ui.photo.ImagesActivity;
import com.syvafen.wx.family.ui.video.FFmpegPreviewActivity;
import com.syvafen.wx.family.util.SecurityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/** Attachments, the image viewer and the video preview that a notice opens. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * attachment() appends the file name to this base; the tests expect one name to download and
	 * the other to fail.
	 */
	private static final String FILES = "http://pic.school-app.example/files/attach/";

	/**
	 * Returns an AttachmentActivity after setup(), which runs create, start and resume, so the
	 * screen is already handling the item when this returns.
	 */
	private static AttachmentActivity attachment(String name) {
		ResourceItem item = new ResourceItem();
		item.fileName = name;
		item.fileSize = "1";
		item.unit = "KB";
		item.resourcePath = FILES + name;
		// Clears any file at the download path, named by the MD5 of the resource path, before the
		// activity is built, so a leftover file cannot pass for this run's download; the fixed
		// .txt suffix only fits the text names used here.
		new File("/mnt/sdcard/WXFamily/DownLoad/" + SecurityUtil.MD5(item.resourcePath) + ".txt").delete();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AttachmentActivity.class).putExtra("item", item);
		return Robolectric.buildActivity(AttachmentActivity.class, i).setup().get();
	}

	@Test
	public void attachmentDownloadsThenOpensWithItsType() {
		StubServer.ensureStarted();
		AttachmentActivity a = attachment("chunyou.txt");
		TextView done = (TextView) a.findViewById(R.id.attachment_download_finish_text);
		TestUtil.await(() -> done.isShown());
		assertEquals("下载完成", done.getText().toString());
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.attachment_download_progressbar)).getProgress());
		a.findViewById(R.id.attachment_open_text).performClick();
		// The open click starts a view intent whose type matches the .txt name, and nextStarted
		// returns that intent rather than launching it.
		Intent open = TestUtil.nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		// with no app for the type, opening tells of the failure
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.findViewById(R.id.attachment_open_text).performClick();
		assertEquals("抱歉，打开文件失败", ShadowToast.getTextOfLatestToast());

		AttachmentActivity missing = attachment("missing.txt");
		TextView failed = (TextView) missing.findViewById(R.id.attachment_download_finish_text);
		TestUtil.await(() -> failed.isShown());
		assertEquals("下载失败!", failed.getText().toString());
	}

	@Test
	public void imagesOpenAtTheGivenIndexAndSwipe() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ImagesActivity.class)
				.putStringArrayListExtra("imageUrlList", new ArrayList<>(Arrays.asList("http://a.example/1.png", "/tmp/2.png", "http://a.example/3.png")))
				.putExtra("index", 2);
		ImagesActivity a = Robolectric.buildActivity(ImagesActivity.class, i).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.images_viewpager);
		TextView title = (TextView) a.findViewById(R.id.common_title_center_text);
		assertEquals(2, pager.getCurrentItem());
		// The title reads the index plus one over the list size: index 2 of 3 shows 3/3, and index
		// 1 shows 2/3.
		assertEquals("图片预览 3/3", title.getText().toString());
		pager.setCurrentItem(1);
		assertEquals("图片预览 2/3", title.getText().toString());
	}

	@Test
	public void videoPreviewPlaysAndBackCloses() {
		String url = "http://pic.school-app.example/files/video/v1.mp4";
		// Registers a 7000 ms duration with no preparation delay, so the shadow player can prepare
		// this URL; 7000 ms is shown as 00:07.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(7000, 0));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FFmpegPreviewActivity.class).putExtra("path", url).putExtra("finish", true);
		FFmpegPreviewActivity a = Robolectric.buildActivity(FFmpegPreviewActivity.class, i).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.preview_title_view).getVisibility());
		assertTrue(a.findViewById(R.id.preview_back_text).isShown());
		// Robolectric provides no real surface, so the test passes one in, and this call is what
		// starts playback.
		a.onSurfaceTextureAvailable(new SurfaceTexture(0), 4, 3);
		TextView time = (TextView) a.findViewById(R.id.preview_time_text);
		TestUtil.await(() -> "00:07".equals(time.getText().toString()));
		a.findViewById(R.id.preview_back_text).performClick();
		assertTrue(a.isFinishing());
	}

	/** A stream that cannot be reached: prepare fails as a real player's does. */
	@Implements(MediaPlayer.class)
	public static class Unreachable extends ShadowMediaPlayer {
		@Implementation
		protected void prepare() {
			// prepare() here declares no checked exception, so fail() is bound to RuntimeException
			// in order to throw the IOException anyway.
			Unreachable.<RuntimeException>fail(new IOException("Prepare failed."));
		}

		@SuppressWarnings("unchecked")
		private static <E extends Exception> void fail(Exception e) throws E {
			// The cast is erased at run time, so the IOException leaves unchanged while the
			// compiler sees only an unchecked type.
			throw (E) e;
		}
	}

	@Test
	@Config(shadows = Unreachable.class)
	public void videoPreviewReportsFailedStreamAndFreesItsPlayer() {
		String url = "http://pic.school-app.example/files/video/none.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(7000, 0));
		// A one-slot array lets the lambda store the shadow, since a captured local must be
		// effectively final; the listener overwrites it for each player created.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FFmpegPreviewActivity.class).putExtra("path", url).putExtra("finish", true);
		ActivityController<FFmpegPreviewActivity> c = Robolectric.buildActivity(FFmpegPreviewActivity.class, i).setup();
		c.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 4, 3);
		TestUtil.await(() -> "抱歉，播放失败".equals(ShadowToast.getTextOfLatestToast()));
		c.get().findViewById(R.id.preview_back_text).performClick();
		// A player reaches END only through release(), so the assertion shows that destroying the
		// screen frees it.
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
	}
}
