/*
 * A two-button dialog with a checkbox, whose checked state is reported together with the chosen
 * button. Callers set the texts through the chained setters before show, because onCreate reads
 * them once in initView; texts left empty keep the layout's defaults. Back presses and outside
 * touches are swallowed, so the dialog closes only if the OnBtnClickListener dismisses the Dialog
 * it receives.
 */
package com.velnero.gamefolder.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnero.gamefolder.R;
import com.transsion.core.utils.ScreenUtil;

public class DataFlowDialog extends AlertDialog implements View.OnClickListener {

    private TextView mTvCancel, mTvContinue, mTvDesc;
    private CheckBox mCbNoNotificationToday;

    private Context mContext;
    private OnBtnClickListener onBtnClickListener;
    private String mPositiveBtnText;
    private String mNegativeBtnText;
    private String mMessage;

    public DataFlowDialog(Context context, OnBtnClickListener onBtnClickListener) {
        super(context, R.style.dialog);
        mContext = context;
        this.onBtnClickListener = onBtnClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The width is widened to match the parent and the window is centered before the content
        // is set.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attributes);
        getWindow().setGravity(Gravity.CENTER);

        setContentView(R.layout.dataflow_default_dialog);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for both the down and up events of back consumes the key, so back
                // never dismisses the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        initView();
    }


    /**
     * Takes effect only if called before the first show, since the value is copied into the view
     * in onCreate.
     */
    public DataFlowDialog setPositiveBtnText(String positiveBtnText) {
        this.mPositiveBtnText = positiveBtnText;
        return this;
    }

    public DataFlowDialog setNegativeBtnText(String negativeBtnText) {
        this.mNegativeBtnText = negativeBtnText;
        return this;
    }

    public DataFlowDialog setMessage(String message) {
        this.mMessage = message;
        return this;
    }

    /**
     * Not called from onCreate here; calling it replaces the full-width centered layout with one
     * pinned to the bottom with 7 dp margins. For a 1080 px wide screen where dip2px(7) returns
     * 21, the width becomes 1038 and the window sits 21 px above the bottom.
     */
    public void setDialogWindowGravity() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        lp.width = w - (ScreenUtil.dip2px(7) * 2);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.y = ScreenUtil.dip2px(7);
        window.setAttributes(lp);
    }

    private void initView() {
        mCbNoNotificationToday = findViewById(R.id.cb_dialog_check);
        mTvContinue = findViewById(R.id.tv_dialog_continue);
        mTvCancel = findViewById(R.id.tv_dialog_cancel);
        mTvDesc = findViewById(R.id.tv_desc);

        mTvContinue.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);

        if (!TextUtils.isEmpty(mPositiveBtnText)) mTvContinue.setText(mPositiveBtnText);
        if (!TextUtils.isEmpty(mNegativeBtnText)) mTvCancel.setText(mNegativeBtnText);
        if (!TextUtils.isEmpty(mMessage)) mTvDesc.setText(mMessage);
    }

    @Override
    public void onClick(View view) {
        // Clicks from other views are ignored, and with a null listener neither button does
        // anything.
        int id = view.getId();
        if (id == R.id.tv_dialog_continue) {
            if (onBtnClickListener != null)
                onBtnClickListener.onClick(this, mCbNoNotificationToday.isChecked(), true);
        } else if (id == R.id.tv_dialog_cancel) {
            if (onBtnClickListener != null)
                onBtnClickListener.onClick(this, mCbNoNotificationToday.isChecked(), false);
        }
    }

    /**
     * isPositiveBtn is true for continue and false for cancel, and isChecked is the checkbox state
     * at the moment of the click.
     */
    public interface OnBtnClickListener {
        void onClick(Dialog dialog, boolean isChecked, boolean isPositiveBtn);
    }
}
