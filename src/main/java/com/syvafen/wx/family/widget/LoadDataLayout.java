/*
 * Shows one of three views depending on load state: a loading view, a failure view, or a main
 * content view supplied by the caller. Both constructors inflate the layout into this
 * LinearLayout, look up the child views and bind the click listener, so state changes can be made
 * right after construction. showLayoutByLoadDataState toggles visibility among the three views. A
 * click on the failure view is forwarded to the registered refresh listener. setMainLayout is
 * optional; without it, only the loading and failure views change.
 */
package com.syvafen.wx.family.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.util.Util;

/**
 *  Description：加载数据中的，失败，无内容界面
 */
public class LoadDataLayout extends LinearLayout implements View.OnClickListener{
	/**
	 * Only the success state shows the main view; no content, failed and net error all show the
	 * same failure view.
	 */
	public static final int STATE_LOAD_DATA = 0;
	public static final int STATE_LOAD_DATA_SUCCESS = 1;
	public static final int STATE_LOAD_DATA_NO_CONTENT = 2;
	public static final int STATE_LOAD_DATA_FAILED = 3;
	
    public static final int STATE_NET_ERROR = 4;
	private Context mContext = null;
	private View loadingLayout;
	private View loadFailedLayout;
	private View mainLayout;
	private OnLoadFailedRefreshClickListener onLoadFailedRefreshClickListener;
	
	private ImageView mImageView;
	
	private TextView  mTextView;
	
	public LoadDataLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		createView();
	}
	
	public LoadDataLayout(Context context) {
		super(context);
		this.mContext = context;
		createView();
		
	}

	/**
	 * @Description: 创建界面
	 * @return: void
	 */
	private void  createView() {
		// Inflating with this as the root adds the children to this layout, so initViews can find
		// them by id; this must come before initViews and bindListener.
		inflate(this.mContext, R.layout.common_loading_data_layout, this);
		initViews();
		bindListener();
	}
	
	/**
	 * 界面按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		// Only the failure view is bound to this listener, so other ids never arrive here in
		// practice.
		if(v.getId() == R.id.layout_load_data_failed) {
			if(null != onLoadFailedRefreshClickListener) {
				this.onLoadFailedRefreshClickListener.onLoadFailedRefreshClickListener();
			}
		}
		
	}

	/**
	 * 根据不同的加载状态显示不同的界面
	 * @param loadDataState 状态值
	 */
	public void showLayoutByLoadDataState(int loadDataState) {
		// Values outside 0 to 4 match no case and leave visibility as it was; mainLayout is
		// null-checked because setMainLayout may never be called.
		switch (loadDataState) {
		case STATE_LOAD_DATA:
			this.loadingLayout.setVisibility(View.VISIBLE);
			if(null != this.mainLayout) this.mainLayout.setVisibility(View.GONE);
			this.loadFailedLayout.setVisibility(View.GONE);
			break;
		case STATE_LOAD_DATA_SUCCESS:
			this.loadingLayout.setVisibility(View.GONE);
			if(null != this.mainLayout) this.mainLayout.setVisibility(View.VISIBLE);
			this.loadFailedLayout.setVisibility(View.GONE);
			break;
		// These three states share one failure view, so callers tell them apart by calling
		// setImageAndText.
		case STATE_LOAD_DATA_NO_CONTENT:
		case STATE_LOAD_DATA_FAILED:
		case STATE_NET_ERROR:
			this.loadingLayout.setVisibility(View.GONE);
			if(null != this.mainLayout) this.mainLayout.setVisibility(View.GONE);
			this.loadFailedLayout.setVisibility(View.VISIBLE);
			break;
		}
	}
	/**
	 * 初始化页面组件
	 */
	protected void initViews() {
		this.loadingLayout = findViewById(R.id.layout_load_data);
		this.loadFailedLayout = findViewById(R.id.layout_load_data_failed);
		
		mImageView = (ImageView) findViewById(R.id.m00_load_data_failed_defailt_icon);
		
		mTextView = (TextView) findViewById(R.id.m00_txt_load_failed_next_operate);
	}
	
	/**
	 * 更换图片
	 */
	public void setImageAndText(int imgRes, String text){
		// An imgRes of 0 or less keeps the current image, while the text is set whenever the view
		// exists, after passing through Util.checkNull.
		if(mImageView != null  && imgRes > 0) {
			mImageView.setImageResource(imgRes);
		}
		if(mTextView != null) {
			mTextView.setText(Util.checkNull(text));
		}
	
		
	}
	
	/**
	 * 绑定组件事件
	 */
	protected void bindListener() {
		this.loadFailedLayout.setOnClickListener(this);
	}

	/**
	 * 失败时界面点击刷新事件
	 */
	public interface OnLoadFailedRefreshClickListener {
		/**
		 * 失败时界面点击刷新的事件
		 */
		public void onLoadFailedRefreshClickListener();
	}
	
	/**
	 * Passing null is allowed, because onClick checks for a listener before calling it.
	 */
	public void setOnLoadFailedRefreshClickListener(
			OnLoadFailedRefreshClickListener onLoadFailedRefreshClickListener) {
		this.onLoadFailedRefreshClickListener = onLoadFailedRefreshClickListener;
	}
	
	/**
	 * The main view is not inflated here; it should be a view elsewhere in the screen that the
	 * caller wants hidden while loading or on failure.
	 */
	public void setMainLayout(View view) {
		this.mainLayout = view;
	}
}
