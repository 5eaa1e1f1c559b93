/*
 * Full-screen pager over the image addresses from the imageUrlList extra, starting at the index
 * extra. The adapter inflates one page per address and loads it through imageLoader. bindListener
 * keeps the title's counter in step with the selected page. onCreate sets the starting page only
 * after both are wired.
 */
package com.syvafen.wx.family.ui.photo;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;

import java.util.ArrayList;

/**
 * 图片浏览: extras imageUrlList (http URLs or local file paths) and index (the page shown first).
 * The title shows the page number.
 */
public class ImagesActivity extends BaseActivity {
	private ViewPager mViewPager;
	private ArrayList<String> mUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		mUrls = getIntent().getStringArrayListExtra("imageUrlList");
		// A missing extra becomes an empty list, so getCount and the title never see null.
		if (mUrls == null) {
			mUrls = new ArrayList<String>();
		}
		initViews();
		bindListener();
		// Clamps the requested index into range: 7 with three urls gives min(7, 2) = 2, and an
		// empty list gives max(0, -1) = 0.
		int index = Math.max(0, Math.min(getIntent().getIntExtra("index", 0), mUrls.size() - 1));
		mViewPager.setCurrentItem(index);
		// Sets the counter for the starting page; later pages update it through onPageSelected.
		showPosition(index);
	}

	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(this, getString(R.string.app_title_image_preview), null, false, true);
		mViewPager = (ViewPager) findViewById(R.id.images_viewpager);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mUrls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page view is its own key object, because instantiateItem returns the page
				// itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = getLayoutInflater().inflate(R.layout.ysh_photo_item, container, false);
				ImageView image = (ImageView) page.findViewById(R.id.poto_item_imageview);
				String url = mUrls.get(position);
				imageLoader.displayImage(url.startsWith("/") ? "file://" + url : url, image,
						WXApplication.getInstance().options);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes a page the pager no longer keeps, matching the addView in
				// instantiateItem.
				container.removeView((View) object);
			}
		});
	}

	@Override
	public void bindListener() {
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPosition(position);
			}
		});
	}

	private void showPosition(int position) {
		// The title reads the preview label, then for example 2/5 for the second of five pictures.
		CommonTitleUtil.initCommonTitle(this, getString(R.string.app_title_image_preview) + " "
				+ (position + 1) + "/" + mUrls.size(), null, false, true);
	}

	@Override
	public int getActivityLayout() {
		return R.layout.ysh_images;
	}
}
