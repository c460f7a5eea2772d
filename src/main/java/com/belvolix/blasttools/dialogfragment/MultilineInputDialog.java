/*
 * Builds a dialog with an optional title and up to four labelled text inputs, configured by
 * chained setters after Builder(). Each full setInputN overload records that slot's label, default
 * text, hint, input type and filters and marks the slot as shown. onCreateView then applies the
 * recorded values and hides any slot that was never set. OK collects all four texts, hides the
 * soft keyboard and passes null for hidden slots. The cancel button appears only when a cancel
 * listener is set. Builder and all setters must run before show(), because the view reads the
 * fields only once, at creation.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.utils.HideSoftInputUtils;

/**
 * Neither button dismisses the dialog here; both listeners receive the dialog and decide whether
 * to close it.
 */
public class MultilineInputDialog extends DialogFragment implements View.OnClickListener {
    private DialogClickListener mListener;
    private DialogCancelClickListener mCancelListener;

    private Activity mActivity;
    /**
     * Builder is the only place mActivity is assigned, and show() and the OK handler both
     * dereference it, so instances must come from here rather than from new.
     */
    public static MultilineInputDialog Builder(Activity mActivity) {
        MultilineInputDialog dialog = new MultilineInputDialog();
        dialog.mActivity = mActivity;
        return dialog;
    }

    /**
     * An empty title hides the title view; non-empty strings here and in the label, default and
     * hint fields are parsed as HTML before display.
     */
    private String mTitle = "";
    private String mInputLabel_1 = "";
    private String mInputDefault_1 = "";
    private String mHint_1 = "";
    /**
     * A value of -1 keeps the input type from the layout; onCreateView applies only values of zero
     * or more.
     */
    private int mInputType_1 = -1;
    private InputFilter[] mFilters_1;

    private String mInputLabel_2 = "";
    private String mInputDefault_2 = "";
    private String mHint_2 = "";
    private int mInputType_2 = -1;
    private InputFilter[] mFilters_2;

    private String mInputLabel_3 = "";
    private String mInputDefault_3 = "";
    private String mHint_3 = "";
    private int mInputType_3 = -1;
    private InputFilter[] mFilters_3;

    private String mInputLabel_4 = "";
    private String mInputDefault_4 = "";
    private String mHint_4 = "";
    private int mInputType_4 = -1;
    private InputFilter[] mFilters_4;

    private TextView titleView, inputLabelView_1, inputLabelView_2, inputLabelView_3, inputLabelView_4;
    private EditText inputView_1, inputView_2, inputView_3, inputView_4;

    /**
     * Set only by the full setInputN overloads. A slot left false is hidden from view and reported
     * as null on OK.
     */
    private boolean showInput_1 = false, showInput_2 = false, showInput_3 = false, showInput_4 = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_multiline_input, container);
        titleView = view.findViewById(R.id.title);
        // isEmpty treats both null and "" as empty, so a null title also hides the view.
        if (StringUtils.isEmpty(mTitle)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(Html.fromHtml(mTitle));
        }

        inputLabelView_1 = view.findViewById(R.id.inputLabel_1);
        inputView_1 = view.findViewById(R.id.input_1);
        // Empty strings skip their setter, so the layout's own label, text and hint stay in place
        // for those parts.
        if (showInput_1) {
            if (!StringUtils.isEmpty(mInputLabel_1)) {
                inputLabelView_1.setText(Html.fromHtml(mInputLabel_1));
            }
            if (!StringUtils.isEmpty(mInputDefault_1)) {
                inputView_1.setText(Html.fromHtml(mInputDefault_1));
                // Moves the cursor after the default text; for example, a default of "12" leaves
                // the cursor at index 2, ready for appending.
                inputView_1.setSelection(inputView_1.length());
            }
            if (!StringUtils.isEmpty(mHint_1)) {
                inputView_1.setHint(Html.fromHtml(mHint_1));
            }
            if (mFilters_1 != null) {
                inputView_1.setFilters(mFilters_1);
            }
            if (mInputType_1 >= 0) {
                inputView_1.setInputType(mInputType_1);
            }
        } else {
            // Hides the whole container so the label and the field disappear together; the view
            // fields above are still assigned, so onClick can read them without a null check.
            view.findViewById(R.id.layout_input_1).setVisibility(View.GONE);
        }

        // Slots 2 to 4 repeat slot 1's steps against their own fields and view ids.
        inputLabelView_2 = view.findViewById(R.id.inputLabel_2);
        inputView_2 = view.findViewById(R.id.input_2);
        if (showInput_2) {
            if (!StringUtils.isEmpty(mInputLabel_2)) {
                inputLabelView_2.setText(Html.fromHtml(mInputLabel_2));
            }
            if (!StringUtils.isEmpty(mInputDefault_2)) {
                inputView_2.setText(Html.fromHtml(mInputDefault_2));
                inputView_2.setSelection(inputView_2.length());
            }
            if (!StringUtils.isEmpty(mHint_2)) {
                inputView_2.setHint(Html.fromHtml(mHint_2));
            }
            if (mFilters_2 != null) {
                inputView_2.setFilters(mFilters_2);
            }
            if (mInputType_2 >= 0) {
                inputView_2.setInputType(mInputType_2);
            }
        } else {
            view.findViewById(R.id.layout_input_2).setVisibility(View.GONE);
        }

        inputLabelView_3 = view.findViewById(R.id.inputLabel_3);
        inputView_3 = view.findViewById(R.id.input_3);
        if (showInput_3) {
            if (!StringUtils.isEmpty(mInputLabel_3)) {
                inputLabelView_3.setText(Html.fromHtml(mInputLabel_3));
            }
            if (!StringUtils.isEmpty(mInputDefault_3)) {
                inputView_3.setText(Html.fromHtml(mInputDefault_3));
                inputView_3.setSelection(inputView_3.length());
            }
            if (!StringUtils.isEmpty(mHint_3)) {
                inputView_3.setHint(Html.fromHtml(mHint_3));
            }
            if (mFilters_3 != null) {
                inputView_3.setFilters(mFilters_3);
            }
            if (mInputType_3 >= 0) {
                inputView_3.setInputType(mInputType_3);
            }
        } else {
            view.findViewById(R.id.layout_input_3).setVisibility(View.GONE);
        }

        inputLabelView_4 = view.findViewById(R.id.inputLabel_4);
        inputView_4 = view.findViewById(R.id.input_4);
        if (showInput_4) {
            if (!StringUtils.isEmpty(mInputLabel_4)) {
                inputLabelView_4.setText(Html.fromHtml(mInputLabel_4));
            }
            if (!StringUtils.isEmpty(mInputDefault_4)) {
                inputView_4.setText(Html.fromHtml(mInputDefault_4));
                inputView_4.setSelection(inputView_4.length());
            }
            if (!StringUtils.isEmpty(mHint_4)) {
                inputView_4.setHint(Html.fromHtml(mHint_4));
            }
            if (mFilters_4 != null) {
                inputView_4.setFilters(mFilters_4);
            }
            if (mInputType_4 >= 0) {
                inputView_4.setInputType(mInputType_4);
            }
        } else {
            view.findViewById(R.id.layout_input_4).setVisibility(View.GONE);
        }
        // Without a cancel listener the button is hidden, so a tap on it can never reach onClick.
        if (mCancelListener == null) {
            view.findViewById(R.id.cancel).setVisibility(View.GONE);
        }

        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                if (mCancelListener != null) {
                    // The dialog itself is passed so the caller can dismiss it.
                    mCancelListener.onDialogClick(MultilineInputDialog.this);
                }
                break;
            case R.id.ok:
                // All four fields are read even for hidden slots, because the views exist in the
                // layout whether shown or not.
                String value_1 = inputView_1.getText().toString();
                String value_2 = inputView_2.getText().toString();
                String value_3 = inputView_3.getText().toString();
                String value_4 = inputView_4.getText().toString();
                // The keyboard is hidden before the callback, so it is already closed by the time
                // the caller acts on the values.
                HideSoftInputUtils.hide(mActivity);
                // Null marks a slot that was never configured, which lets the caller tell it apart
                // from a shown field left empty, reported as "".
                value_1 = showInput_1 ? value_1 : null;
                value_2 = showInput_2 ? value_2 : null;
                value_3 = showInput_3 ? value_3 : null;
                value_4 = showInput_4 ? value_4 : null;
                if (mListener != null) {
                    mListener.onDialogClick(MultilineInputDialog.this, value_1, value_2, value_3, value_4);
                }
                break;
        }
    }

    /**
     * The title may contain HTML markup, since it goes through Html.fromHtml.
     */
    public MultilineInputDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Shorter overloads fill in "" for missing strings, -1 for the input type and null for
     * filters. Those values leave the layout defaults untouched but still enable the slot.
     */
    public MultilineInputDialog setInput1(String inputLabel) {
        return setInput1(inputLabel, "", "", -1, null);
    }

    public MultilineInputDialog setInput1(InputFilter[] filters) {
        return setInput1("", "", "", -1, filters);
    }

    public MultilineInputDialog setInput1(String inputLabel, InputFilter[] filters) {
        return setInput1(inputLabel, "", "", -1, filters);
    }

    public MultilineInputDialog setInput1(String inputLabel, String inputDefault, String hint) {
        return setInput1(inputLabel, inputDefault, hint, -1, null);
    }

    public MultilineInputDialog setInput1(String inputLabel, String inputDefault, String hint, InputFilter[] filters) {
        return setInput1(inputLabel, inputDefault, hint, -1, filters);
    }

    /**
     * Calling this again overwrites every value for slot 1, so the last call wins. Any call, even
     * with all values empty, makes the slot visible.
     */
    public MultilineInputDialog setInput1(String inputLabel, String inputDefault, String hint, int inputType, InputFilter[] filters) {
        mInputLabel_1 = inputLabel;
        mInputDefault_1 = inputDefault;
        mHint_1 = hint;
        mInputType_1 = inputType;
        mFilters_1 = filters;
        this.showInput_1 = true;
        return this;
    }

    /**
     * Same overload set as setInput1, applied to input 2.
     */
    public MultilineInputDialog setInput2(String inputLabel) {
        return setInput2(inputLabel, "", "", -1, null);
    }
    public MultilineInputDialog setInput2(InputFilter[] filters) {
        return setInput2("", "", "", -1, filters);
    }
    public MultilineInputDialog setInput2(String inputLabel, InputFilter[] filters) {
        return setInput2(inputLabel, "", "", -1, filters);
    }
    public MultilineInputDialog setInput2(String inputLabel, String inputDefault, String hint) {
        return setInput2(inputLabel, inputDefault, hint, -1, null);
    }
    public MultilineInputDialog setInput2(String inputLabel, String inputDefault, String hint, InputFilter[] filters) {
        return setInput2(inputLabel, inputDefault, hint, -1, filters);
    }
    /**
     * Same behaviour as setInput1, but stores into the slot-2 fields and enables slot 2.
     */
    public MultilineInputDialog setInput2(String inputLabel, String inputDefault, String hint, int inputType, InputFilter[] filters) {
        mInputLabel_2 = inputLabel;
        mInputDefault_2 = inputDefault;
        mHint_2 = hint;
        mInputType_2 = inputType;
        mFilters_2 = filters;
        this.showInput_2 = true;
        return this;
    }

    public MultilineInputDialog setInput3(String inputLabel) {
        return setInput3(inputLabel, "", "", -1, null);
    }
    public MultilineInputDialog setInput3(InputFilter[] filters) {
        return setInput3("", "", "", -1, filters);
    }
    public MultilineInputDialog setInput3(String inputLabel, InputFilter[] filters) {
        return setInput3(inputLabel, "", "", -1, filters);
    }
    public MultilineInputDialog setInput3(String inputLabel, String inputDefault, String hint) {
        return setInput3(inputLabel, inputDefault, hint, -1, null);
    }
    public MultilineInputDialog setInput3(String inputLabel, String inputDefault, String hint, InputFilter[] filters) {
        return setInput3(inputLabel, inputDefault, hint, -1, filters);
    }
    /**
     * Same behaviour as setInput1, but stores into the slot-3 fields and enables slot 3.
     */
    public MultilineInputDialog setInput3(String inputLabel, String inputDefault, String hint, int inputType, InputFilter[] filters) {
        mInputLabel_3 = inputLabel;
        mInputDefault_3 = inputDefault;
        mHint_3 = hint;
        mInputType_3 = inputType;
        mFilters_3 = filters;
        this.showInput_3 = true;
        return this;
    }

    public MultilineInputDialog setInput4(String inputLabel) {
        return setInput4(inputLabel, "", "", -1, null);
    }
    public MultilineInputDialog setInput4(InputFilter[] filters) {
        return setInput4("", "", "", -1, filters);
    }
    public MultilineInputDialog setInput4(String inputLabel, InputFilter[] filters) {
        return setInput4(inputLabel, "", "", -1, filters);
    }
    public MultilineInputDialog setInput4(String inputLabel, String inputDefault, String hint) {
        return setInput4(inputLabel, inputDefault, hint, -1, null);
    }
    public MultilineInputDialog setInput4(String inputLabel, String inputDefault, String hint, InputFilter[] filters) {
        return setInput4(inputLabel, inputDefault, hint, -1, filters);
    }
    /**
     * Same behaviour as setInput1, but stores into the slot-4 fields and enables slot 4.
     */
    public MultilineInputDialog setInput4(String inputLabel, String inputDefault, String hint, int inputType, InputFilter[] filters) {
        mInputLabel_4 = inputLabel;
        mInputDefault_4 = inputDefault;
        mHint_4 = hint;
        mInputType_4 = inputType;
        mFilters_4 = filters;
        this.showInput_4 = true;
        return this;
    }

    /**
     * Receives the OK result. If no listener is set, OK only hides the keyboard.
     */
    public MultilineInputDialog setOnClickListener(DialogClickListener listener) {
        this.mListener = listener;
        return this;
    }
    /**
     * Setting this also decides whether the cancel button is shown, so it must be called before
     * show().
     */
    public MultilineInputDialog setOnClickCancelListener(DialogCancelClickListener listener) {
        this.mCancelListener = listener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();

        // For example, a screen 1080 px wide gives a dialog width of 1026 px.
        int width = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.95); //设置宽度(屏幕%)

        // This runs in onStart because the dialog's window exists by then; the sizing is applied
        // again each time the dialog starts.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = width;
        getDialog().getWindow().setAttributes(params); //重设params覆盖之前的 否则无效
    }


    /**
     * setCancelable is called before showing, so back presses and outside touches follow the flag
     * from the start.
     */
    public DialogFragment show(boolean cancelable) {
        setCancelable(cancelable);
        super.show(mActivity.getFragmentManager(), "");
        return this;
    }

    /**
     * Leaves cancelability at the DialogFragment default.
     */
    public DialogFragment show() {
        super.show(mActivity.getFragmentManager(), "");
        return this;
    }

    /**
     * Called for a cancel-button tap only; it is not tied to back-press or outside-touch
     * cancellation.
     */
    public interface DialogCancelClickListener {
        /**
         * 取消响应事件
         * @param dialog 窗口对象
         */
        void onDialogClick(DialogFragment dialog);
    }

    /**
     * Each value is the text of the matching input, or null when that slot was never configured.
     */
    public interface DialogClickListener {
        /**
         * 确定响应事件
         * @param dialog 窗口对象
         */
        void onDialogClick(DialogFragment dialog, String value_1, String value_2, String value_3, String value_4);
    }

}
