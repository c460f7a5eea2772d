/*
 * Shows a list of text options as radio buttons and reports the checked option's text and index to
 * a listener when OK is pressed. Callers configure it through the static Builder and the chained
 * setters, then call show, which uses the activity stored by Builder. The options are read in
 * onCreateView, so setMenus must be called before the dialog is shown.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;

public class SingleSelectDialog extends DialogFragment implements View.OnClickListener {
	private DialogClickListener mListener;
	private String mTitle = "";
	private TextView titleView;
	/**
	 * A value of -1 leaves every option unchecked at start.
	 */
	private int mIndexDefault = -1;
	private Activity mActivity;
	private View mView;

	/**
	 * Stores the activity that show later uses for its fragment manager.
	 */
	public static SingleSelectDialog Builder(Activity activity) {
		SingleSelectDialog menuDialog = new SingleSelectDialog();
		menuDialog.mActivity = activity;
		return menuDialog;
	}

	private String[] mMenus;
	private RadioGroup mRadioGroup;

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {


		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.dialog_single_select, container);

		titleView = view.findViewById(R.id.title);
		mRadioGroup = view.findViewById(R.id.radiogroup);

		// A non-empty title is rendered as HTML; an empty title hides the view.
		if (StringUtils.isEmpty(mTitle)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(Html.fromHtml(mTitle));
		}

		// 超级简单添加radiobutton
		for (int i = 0; i < mMenus.length; i++) {
			RadioButton groupButton = new RadioButton(getActivity());
			// Each button's id is its index in the menu array, so the checked id that is reported
			// equals the position of the chosen item.
			groupButton.setId(i);
			groupButton.setTextSize(25);
			groupButton.setPadding(0, 10, 0, 10);

			groupButton.setText(mMenus[i]);

			if (i == mIndexDefault) {
				groupButton.setChecked(true);
			}
			mRadioGroup.addView(groupButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}


		view.findViewById(R.id.ok).setOnClickListener(this);
		mView = view;
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			int checkId = mRadioGroup.getCheckedRadioButtonId();
			// When nothing is checked the group returns -1, the lookup finds no view, and the
			// listener receives null and -1.
			RadioButton selectedRadioButton = mView.findViewById(checkId);
			// Only reports the choice; the dialog itself is not dismissed here.
			if (mListener != null) {
				if (selectedRadioButton == null) {
					mListener.onDialogClick(this, null, -1);
				} else {
					mListener.onDialogClick(this, selectedRadioButton.getText().toString(), checkId);
				}
			}
		}
	}

	public SingleSelectDialog setTitle(String title) {
		mTitle = title;
		return this;
	}

	public SingleSelectDialog setIndexDefault(int indexDefault) {
		mIndexDefault = indexDefault;
		return this;
	}

	public SingleSelectDialog setMenus(String[] menus) {
		this.mMenus = menus;

		return this;
	}

	public SingleSelectDialog setOnClickListener(DialogClickListener listener) {

		mListener = listener;
		return this;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Gives the window 95 percent of the screen width, centred.
		int parentLayoutWidth = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.95);
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = parentLayoutWidth;
		getDialog().getWindow().setAttributes(params);
	}

	public DialogFragment show() {
		super.show(mActivity.getFragmentManager(), "");
		return this;
	}

	public interface DialogClickListener {
		void onDialogClick(DialogFragment fragment, String result, int checkedId);
	}

}
