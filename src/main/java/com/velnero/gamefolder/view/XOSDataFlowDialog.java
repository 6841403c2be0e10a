/*
 * The XOS variant of the two-button dialog, with its own layout and view ids, sharing
 * DataFlowDialog.OnBtnClickListener. Unlike DataFlowDialog, it always pins itself to the bottom
 * with 8 dp margins by calling setDialogWindowGravity in onCreate. As there, the texts must be set
 * before show. Back presses and outside touches cannot close it, so closing is left to the
 * listener.
 */
package com.velnero.gamefolder.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnero.gamefolder.R;
import com.transsion.core.utils.ScreenUtil;

/**
 * 移动流量弹窗（XOS）
 */
public class XOSDataFlowDialog extends AlertDialog implements View.OnClickListener {
    private Context mContext;
    private TextView mTvContinue, mTvCancel, mTvDesc;
    private CheckBox mCbNoNotificationToday;
    private String mPositiveBtnText;
    private String mNegativeBtnText;
    private String mMessage;

    private DataFlowDialog.OnBtnClickListener mOnBtnClickListener;

    public XOSDataFlowDialog(Context context, DataFlowDialog.OnBtnClickListener onBtnClickListener) {
        super(context, R.style.dialog);
        mContext = context;
        mOnBtnClickListener = onBtnClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window attributes are applied before the content view is set.
        setDialogWindowGravity();
        setContentView(R.layout.xos_dataflow_dialog_layout);

        setCanceledOnTouchOutside(false); // 点击外部不能dismiss
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {//按返回键行为
                    return true;
                }
                return false;
            }
        });

        initView();
    }

    private void initView() {
        mTvContinue = findViewById(R.id.tv_xos_continue);
        mTvCancel = findViewById(R.id.tv_xos_cancel);
        mTvDesc = findViewById(R.id.tv_xos_content);
        mCbNoNotificationToday = findViewById(R.id.cb_xos_check);

        mTvCancel.setOnClickListener(this);
        mTvContinue.setOnClickListener(this);

        // Empty or unset texts leave the layout's own strings in place.
        if (!TextUtils.isEmpty(mPositiveBtnText)) mTvContinue.setText(mPositiveBtnText);
        if (!TextUtils.isEmpty(mNegativeBtnText)) mTvCancel.setText(mNegativeBtnText);
        if (!TextUtils.isEmpty(mMessage)) mTvDesc.setText(mMessage);
    }

    /**
     * Only effective before the first show, since initView copies the value once.
     */
    public XOSDataFlowDialog setPositiveBtnText(String positiveBtnText) {
        this.mPositiveBtnText = positiveBtnText;
        return this;
    }

    public XOSDataFlowDialog setNegativeBtnText(String negativeBtnText) {
        this.mNegativeBtnText = negativeBtnText;
        return this;
    }

    public XOSDataFlowDialog setMessage(String message) {
        this.mMessage = message;
        return this;
    }

    /**
     * With a 1080 px screen where dip2px(8) returns 24, the width becomes 1032 and the window sits
     * 24 px above the bottom edge.
     */
    public void setDialogWindowGravity() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        lp.width = w - (ScreenUtil.dip2px(8) * 2);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.y = ScreenUtil.dip2px(8);
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        // Continue reports true and cancel reports false, each with the checkbox state; without a
        // listener, clicks do nothing.
        int id = view.getId();
        if (id == R.id.tv_xos_continue) {
            if (mOnBtnClickListener != null)
                mOnBtnClickListener.onClick(this, mCbNoNotificationToday.isChecked(), true);
        } else if (id == R.id.tv_xos_cancel) {
            if (mOnBtnClickListener != null)
                mOnBtnClickListener.onClick(this, mCbNoNotificationToday.isChecked(), false);
        }
    }

}
