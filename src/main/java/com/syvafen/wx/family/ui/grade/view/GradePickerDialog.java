/*
 * Shows a list of strings on a wheel picker, hides the up or down arrow when the first or last
 * entry is selected, and on confirm shows the chosen entry in a toast. The constructor stores the
 * list, initViews looks up the views, and bindLinsenter configures the wheel and buttons using the
 * fields initViews sets.
 */
package com.syvafen.wx.family.ui.grade.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.widget.BaseDialog;
import com.syvafen.wx.family.widget.WheelView;

import java.util.ArrayList;
import java.util.Arrays;

public class GradePickerDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Default entries, used only when the constructor receives a null list.
     */
    private static final String[] PLANETS = new String[] { "Mercury", "Venus",
            "Earth", "Mars", "Jupiter", "Uranus", "Neptune", "Pluto" };

    private WheelView mWheelView;
    
    private ImageView mArrowUpImage;
    private ImageView mArrowDownImage;

    private TextView mCancelText;
    private TextView mConfirmText;
    
    private ArrayList<String> mList;

    public GradePickerDialog(Context context, ArrayList<String> list) {
        super(context, R.layout.wx_grade_picker_dialog);
        if(null == list) {
            mList = new ArrayList<String>();
            mList.addAll(Arrays.asList(PLANETS));
        } else {
            // The caller's list is kept by reference, so later changes to it affect the lookup
            // made on confirm.
            mList = list;
        }
    }

    @Override
    protected void initViews() {
        mWheelView = (WheelView) findViewById(R.id.grade_picker_dialog_wheelview);
        
        mArrowUpImage = (ImageView) findViewById(R.id.grade_picker_dialog_arrow_up);
        mArrowDownImage = (ImageView) findViewById(R.id.grade_picker_dialog_arrow_down);
        
        mCancelText = (TextView) findViewById(R.id.grade_picker_dialog_cancel);
        mConfirmText = (TextView) findViewById(R.id.grade_picker_dialog_confirm);
    }

    @Override
    protected void bindLinsenter() {
        mWheelView.setOffset(1);
        mWheelView.setItems(mList);
        mWheelView.setOnWheelPickerListener(new WheelView.OnWheelPickerListener() {
            public void wheelSelect(int position, String content) {
                mArrowUpImage.setVisibility(View.VISIBLE);
                mArrowDownImage.setVisibility(View.VISIBLE);
                // Both arrows are shown first, then at most one is hidden; because of the else-if,
                // a one-entry list hides only the up arrow. With the eight default entries,
                // position 7 hides the down arrow.
                if(position == 0) {
                	mArrowUpImage.setVisibility(View.INVISIBLE);
                }
                else if(position == mList.size() - 1) {
                	mArrowDownImage.setVisibility(View.INVISIBLE);
                }
            }
        });
        
        mWheelView.setSelection(0);
        
        mCancelText.setOnClickListener(this);
        mConfirmText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog; only confirm does more.
        dismiss();
        switch (v.getId()) {
            case R.id.grade_picker_dialog_confirm:
                // The wheel's selected index is read back into mList, so with the default list,
                // selection 2 shows "====Earth====".
                Toast.makeText(getContext(), "====" + mList.get(mWheelView.getSelection()) + "====", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
