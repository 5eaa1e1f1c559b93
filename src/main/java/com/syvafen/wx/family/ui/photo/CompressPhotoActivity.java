/*
 * Makes a smaller JPEG copy of a picture the caller chose and returns its path. onCreate runs
 * compress once, after the views exist. compress picks the source from the path extra, falling
 * back to the uri extra. It decodes the source twice, first for size only and then with a
 * power-of-two sample size, and writes the result. The path is kept in mPicPath, which the title's
 * right button checks before returning it.
 */
package com.syvafen.wx.family.ui.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 图片压缩: reads the picture from the extra path (camera) or uri (gallery), scales it down to at
 * most MAX_SIDE pixels a side, writes it as JPEG under WXFamily/Image and shows it; "确定" returns
 * RESULT_OK with picPath.
 */
public class CompressPhotoActivity extends BaseActivity {
	/**
	 * Upper bound on the longer side of the decoded bitmap; sampling only moves in powers of two,
	 * so the result can fall well below it.
	 */
	private static final int MAX_SIDE = 1280;
	private ImageView mImageView;
	private String mPicPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		initViews();
		bindListener();
		compress();
	}

	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(this, "图片预览", "确定", false, false);
		mImageView = (ImageView) findViewById(R.id.compress_image);
	}

	@Override
	public void bindListener() {
		findViewById(R.id.common_title_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mPicPath stays null if compression failed, so the button then does nothing and
				// the screen stays open.
				if (TextUtils.isEmpty(mPicPath)) {
					return;
				}
				setResult(RESULT_OK, new Intent().putExtra("picPath", mPicPath));
				finish();
			}
		});
	}

	private void compress() {
		String path = getIntent().getStringExtra("path");
		String uri = getIntent().getStringExtra("uri");
		// A non-empty path wins over uri; both become a Uri, so the same ContentResolver call
		// reads file and content sources alike.
		Uri source = !TextUtils.isEmpty(path) ? Uri.fromFile(new File(path)) : Uri.parse(uri);
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first decode only fills outWidth and outHeight, without allocating pixels.
			opts.inJustDecodeBounds = true;
			decode(source, opts);
			opts.inSampleSize = 1;
			// Doubles the sample size until the longer side divided by it fits. For 4000x3000 the
			// check runs with 4000/1, then 4000/2 = 2000, then 4000/4 = 1000, which fits, so
			// inSampleSize ends at 4 and the bitmap is about 1000x750.
			while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = decode(source, opts);
			FileHelper.makeDir(FileHelper.ROOT + "Image/");
			// The millisecond timestamp in the name keeps each run from overwriting an earlier
			// copy.
			File out = new File(FileHelper.ROOT + "Image/", "compress_" + System.currentTimeMillis() + ".jpg");
			FileOutputStream fos = new FileOutputStream(out);
			try {
				// Quality 80 on the 0 to 100 scale; the stream is closed in finally even if
				// compress throws.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} finally {
				fos.close();
			}
			mPicPath = out.getAbsolutePath();
			mImageView.setImageBitmap(bitmap);
		} catch (Exception e) {
			// Any failure, whether an unreadable source or a failed write, only shows a toast and
			// leaves mPicPath unset.
			showToast("图片读取失败");
		}
	}

	/**
	 * Opens a fresh stream for every decode, because the bounds pass has already consumed the
	 * first one; the stream is closed in finally.
	 */
	private Bitmap decode(Uri source, BitmapFactory.Options opts) throws Exception {
		InputStream in = getContentResolver().openInputStream(source);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	@Override
	public int getActivityLayout() {
		return R.layout.ysh_compress_photo;
	}
}
