/*
 * Fills in a shared title bar, found by fixed view ids, from either an Activity or a parent View.
 * The right side shows either an image resource or a text. Each overload sets the centre title
 * only when it is non-empty and shows the left back image unless told to hide it. The Activity
 * overloads also make the back area call finish(). The View overloads attach no click handler, so
 * the caller must handle taps on the back area. A hidden right side is set INVISIBLE, so it keeps
 * its space in the row.
 */
package com.syvafen.wx.family.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvafen.wx.family.R;

public class CommonTitleUtil {

    /**
     * 初始化标题栏（右边为图片布局）
     *
     * @param activity      页面
     * @param pTitleName    标题名称
     * @param pRightRes     右边图片
     * @param pIsHiddenLeft 是否隐藏左边
     * @param pIsHiddenRight 是否隐藏右边
     */
    public static void initCommonTitle(final Activity activity, String pTitleName,
                                       int pRightRes, boolean pIsHiddenLeft, boolean pIsHiddenRight) {
        // Each id must exist in the activity's layout with the cast type; if it is missing,
        // findViewById returns null and the later calls fail.
        TextView titleTextView = (TextView) activity.findViewById(R.id.common_title_center_text);
        LinearLayout leftLayout = (LinearLayout) activity.findViewById(R.id.common_left_back);
        ImageView leftImageImageView = (ImageView) activity.findViewById(R.id.common_left_back_imageview);
        RelativeLayout rightLayout = (RelativeLayout) activity.findViewById(R.id.common_title_right);
        ImageView rightImageView = (ImageView) activity.findViewById(R.id.common_title_right_imageview);

        // A null or empty title leaves whatever text the layout already holds.
        if (!TextUtils.isEmpty(pTitleName)) {
            titleTextView.setText(pTitleName);
        }
        // When pIsHiddenLeft is true nothing is changed here: the image keeps its visibility from
        // the layout and no click listener is set.
        if (!pIsHiddenLeft) {
            leftImageImageView.setVisibility(View.VISIBLE);
            leftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the same activity whose title bar was set up.
                    activity.finish();
                }
            });
        }

        // INVISIBLE rather than GONE, so the right area still takes its space in the layout.
        if (pIsHiddenRight) {
            rightLayout.setVisibility(View.INVISIBLE);
        } else if (pRightRes != 0) {
            rightLayout.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
            rightImageView.setImageResource(pRightRes);
        }
    }


    /**
     * 初始化标题栏（右边为文本布局）
     *
     * @param activity      页面
     * @param pTitleName    标题名称
     * @param rightText		右边显示文字
     * @param pIsHiddenLeft 是否隐藏左边
     * @param pIsHiddenRight 是否隐藏右边
     */
    public static void initCommonTitle(final Activity activity, String pTitleName, 
    		String rightText, boolean pIsHiddenLeft, boolean pIsHiddenRight) {
        TextView titleTextView = (TextView) activity.findViewById(R.id.common_title_center_text);
        LinearLayout leftLayout = (LinearLayout) activity.findViewById(R.id.common_left_back);
        ImageView leftImageImageView = (ImageView) activity.findViewById(R.id.common_left_back_imageview);
        RelativeLayout rightLayout = (RelativeLayout) activity.findViewById(R.id.common_title_right);
        // The image view is fetched too, so this overload can hide it and show only the text.
        TextView rightTextView = (TextView) activity.findViewById(R.id.common_title_right_text);
        ImageView rightImageView = (ImageView) activity.findViewById(R.id.common_title_right_imageview);

        if (!TextUtils.isEmpty(pTitleName)) {
            titleTextView.setText(pTitleName);
        }
        if (!pIsHiddenLeft) {
            leftImageImageView.setVisibility(View.VISIBLE);
            leftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }

        if (pIsHiddenRight) {
            rightLayout.setVisibility(View.INVISIBLE);
        } else if (!TextUtils.isEmpty(rightText)) {
            rightLayout.setVisibility(View.VISIBLE);
            rightTextView.setVisibility(View.VISIBLE);
            // GONE so the image takes no space beside the text.
            rightImageView.setVisibility(View.GONE);
            rightTextView.setText(rightText);
        } else {
        	rightLayout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * 初始化标题栏 (右边为图片)
     *
     * @param parentView    父容器
     * @param pTitleName    标题名称
     * @param pRightRes     右边图片
     * @param pIsHiddenLeft 是否隐藏左边
     * @param pIsHiddenRight 是否隐藏右边
     */
    public static void initCommonTitle(View parentView, String pTitleName,
                                       int pRightRes, boolean pIsHiddenLeft,
                                       boolean pIsHiddenRight) {
        TextView titleTextView = (TextView) parentView.findViewById(R.id.common_title_center_text);
        LinearLayout leftLayout = (LinearLayout) parentView.findViewById(R.id.common_left_back);
        ImageView leftImageImageView = (ImageView) parentView.findViewById(R.id.common_left_back_imageview);
        RelativeLayout rightLayout = (RelativeLayout) parentView.findViewById(R.id.common_title_right);
        ImageView rightImageView = (ImageView) parentView.findViewById(R.id.common_title_right_imageview);

        if (!TextUtils.isEmpty(pTitleName)) {
            titleTextView.setText(pTitleName);
        }
        // No click listener here, so a tap on the back area does nothing unless the caller
        // attaches one.
        if (!pIsHiddenLeft) {
            leftImageImageView.setVisibility(View.VISIBLE);
        }

        // Same rules as the Activity image overload: hidden means INVISIBLE, a 0 resource leaves
        // the right side untouched.
        if (pIsHiddenRight) {
            rightLayout.setVisibility(View.INVISIBLE);
        } else if (pRightRes != 0) {
            rightLayout.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
            rightImageView.setImageResource(pRightRes);
        }
    }

    /**
     * 初始化标题栏 (右边为文本)
     *
     * @param parentView    父容器
     * @param pTitleName    标题名称
     * @param rightText	    右边文本
     * @param pIsHiddenLeft 是否隐藏左边
     * @param pIsHiddenRight 是否隐藏右边
     */
    public static void initCommonTitle(View parentView, String pTitleName,
    		String rightText, boolean pIsHiddenLeft, boolean pIsHiddenRight) {
        TextView titleTextView = (TextView) parentView.findViewById(R.id.common_title_center_text);
        LinearLayout leftLayout = (LinearLayout) parentView.findViewById(R.id.common_left_back);
        ImageView leftImageImageView = (ImageView) parentView.findViewById(R.id.common_left_back_imageview);
        RelativeLayout rightLayout = (RelativeLayout) parentView.findViewById(R.id.common_title_right);
        TextView rightTextView = (TextView) parentView.findViewById(R.id.common_title_right_text);
        ImageView rightImageView = (ImageView) parentView.findViewById(R.id.common_title_right_imageview);

        if (!TextUtils.isEmpty(pTitleName)) {
            titleTextView.setText(pTitleName);
        }
        if (!pIsHiddenLeft) {
            leftImageImageView.setVisibility(View.VISIBLE);
        }

        // Same rules as the Activity text overload: text shows it with the image GONE, and a null
        // or empty text leaves it INVISIBLE.
        if (pIsHiddenRight) {
            rightLayout.setVisibility(View.INVISIBLE);
        } else if (!TextUtils.isEmpty(rightText)) {
            rightLayout.setVisibility(View.VISIBLE);
            rightTextView.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.GONE);
            rightTextView.setText(rightText);
        } else {
        	rightLayout.setVisibility(View.INVISIBLE);
        }
    }
}
