/*
 * A DialogFragment showing an optional HTML title and content, an optional caller-supplied view
 * and up to two buttons, all configured through its Builder. Builder.show creates the fragment,
 * hands it the builder and shows it; onCreateView then reads the builder's fields, hiding any text
 * part or button whose text is null or empty. A button with a listener calls it with this dialog
 * and leaves dismissal to it, while a button without one just dismisses. onStart sizes the window
 * to 85% of the screen width.
 */
package com.belvolix.blasttools.ZHDialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvolix.blasttools.R;

/**
 * 提示框：标题、HTML内容或自定义View、左右两个按钮。由Builder设置后show()显示。
 * 按钮不会自动关闭提示框，由回调调用dialog.dismiss()；没有回调的按钮点击后关闭提示框。
 */
public class ZHDialog extends DialogFragment implements IDialog {
    /**
     * All display settings; set by Builder.show before showing and read in onCreateView.
     */
    private Builder mBuilder;

    public ZHDialog() {
        // Required empty public constructor
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity as the context, which is null before the fragment is
        // attached.
        return getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, and the fragment
        // sets that content only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.zh_dialog, container);
        setText((TextView) view.findViewById(R.id.zh_title), mBuilder.title);
        setText((TextView) view.findViewById(R.id.zh_content), mBuilder.content);
        if (mBuilder.dialogView != null) {
            // A view can have only one parent, so a view still attached elsewhere, for example in
            // an earlier dialog, is detached first; addView would throw otherwise.
            if (mBuilder.dialogView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mBuilder.dialogView.getParent()).removeView(mBuilder.dialogView);
            }
            ((FrameLayout) view.findViewById(R.id.zh_view)).addView(mBuilder.dialogView);
        }
        setButton((Button) view.findViewById(R.id.zh_left), mBuilder.leftLabel, mBuilder.leftListener);
        setButton((Button) view.findViewById(R.id.zh_right), mBuilder.rightLabel, mBuilder.rightListener);
        return view;
    }

    /**
     * 文字为空时隐藏，否则按HTML显示
     */
    private static void setText(TextView textView, String text) {
        // Null and empty both hide the view; any other text is parsed as HTML, so markup such as
        // bold tags is rendered.
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(Html.fromHtml(text));
        }
    }

    /**
     * 文字为空时隐藏按钮
     */
    private void setButton(Button button, String label, final OnClickListener listener) {
        if (label == null || label.isEmpty()) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener the dialog stays open until the listener dismisses it, so it
                // can, for example, keep the dialog open after a failed check.
                if (listener != null) {
                    listener.onClick(ZHDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // 宽度为屏幕的85%
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // e.g. a 1080 px wide screen gives a width of (int)918.0 = 918 px; the height is left
        // unchanged.
        params.width = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.85);
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Collects the settings; cancelable defaults to true and every title, content, view and button
     * stays hidden unless set.
     */
    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private String title;
        private String content;
        private View dialogView;
        private String leftLabel;
        private OnClickListener leftListener;
        private String rightLabel;
        private OnClickListener rightListener;

        /**
         * @param context 用于显示的Activity
         */
        public Builder(Context context) {
            // Must be an Activity, because show casts it to get the fragment manager.
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * @param content HTML格式的内容
         */
        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setDialogView(View view) {
            this.dialogView = view;
            return this;
        }

        public Builder setButtonLeft(String label, OnClickListener listener) {
            this.leftLabel = label;
            this.leftListener = listener;
            return this;
        }

        public Builder setButtonRight(String label, OnClickListener listener) {
            this.rightLabel = label;
            this.rightListener = listener;
            return this;
        }

        /**
         * 通过Activity的FragmentManager显示，在主线程调用
         */
        public ZHDialog show() {
            ZHDialog dialog = new ZHDialog();
            // The builder is shared by reference, so changes made to it before onCreateView runs
            // still appear.
            dialog.mBuilder = this;
            dialog.setCancelable(cancelable);
            dialog.show(((Activity) context).getFragmentManager(), "");
            return dialog;
        }
    }
}
