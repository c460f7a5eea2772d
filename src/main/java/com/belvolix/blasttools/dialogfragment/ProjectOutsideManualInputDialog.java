/*
 * Collects a starting detonator code and a quantity, expands them into a list of consecutive shell
 * codes, and hands that list to the listener set through the static show method. The spinner
 * switches between two modes: box-code mode, which walks consecutive box numbers and gathers each
 * box's shell codes, and shell-code mode, which delegates the expansion to DetUtil using a per-box
 * size. Selecting a mode reconfigures the labels, length filters and visibility of the per-box
 * field. The OK handler validates the fields in order, shows the first failure as a toast, focuses
 * the offending field and keeps the dialog open.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.SpinnerArrayAdapter;
import com.belvolix.blasttools.protocol.DetBoxCode;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.DetUtil;
import com.belvolix.blasttools.utils.HideSoftInputUtils;
import com.belvolix.blasttools.utils.RegexpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProjectOutsideManualInputDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private static final String TAG = "DetCodeManualInputDialog";
	/**
	 * Holds the instance last opened through show, so that opening a new one can dismiss the old
	 * one first.
	 */
	private static ProjectOutsideManualInputDialog mDialog;


	private EditText mCode;
	private EditText mCount;
	private Spinner mCodeType;
	private TextView mCodeLable;
	private TextView mCountLable;
	private EditText mInBoxCount;
	private TextView mInBoxCountLable;

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

		// The title feature must be requested before the dialog's content is attached.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.dialog_project_outside_manual_input, container);

		mCodeType = view.findViewById(R.id.codeType);
		mCodeLable = view.findViewById(R.id.codeLable);
		mCode = view.findViewById(R.id.code);
		mCountLable = view.findViewById(R.id.countLable);
		mCount = view.findViewById(R.id.count);
		mInBoxCountLable = view.findViewById(R.id.inBoxCountLable);
		mInBoxCount = view.findViewById(R.id.inBoxCount);

		view.findViewById(R.id.ok).setOnClickListener(this);

		List<String> codeTypes = new ArrayList<>();
		codeTypes.add("盒条码");
		codeTypes.add("管壳码");
		SpinnerArrayAdapter spinnerArrayAdapter = new SpinnerArrayAdapter(getActivity(), codeTypes);
		mCodeType.setPrompt("请选择条码类型:");
		mCodeType.setAdapter(spinnerArrayAdapter);
		mCodeType.setOnItemSelectedListener(this);
		// Selecting position 1 fires onItemSelected, which sets the labels, filters and per-box
		// field visibility for shell-code mode.
		mCodeType.setSelection(1);//默认选择 管壳码


		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			String code = mCode.getText().toString();
			String countStr = mCount.getText().toString();
			String inBoxCountStr = mInBoxCount.getText().toString();
			if (mCodeType.getSelectedItem() == null) {
				ToastUtils.error("请选择条码类型!");
				return;
			}
			// The keyboard is hidden once a type is known, before any field is validated.
			HideSoftInputUtils.hide(mActivity);
			if (mCodeType.getSelectedItemPosition() == 0) {// 盒条码
				if (TextUtils.isEmpty(code)) {
					ToastUtils.error("请输入盒条码");
					mCode.requestFocus();
					return;
				} else if (code.length() != 18) {
					ToastUtils.error("盒条码长度错误");
					mCode.requestFocus();
					return;
				}
				// Any 18-character code is still parsed here, and a parse failure shows the
				// parser's own error text.
				DetBoxCode detBoxCode = new DetBoxCode(code);
				if (!detBoxCode.isSuccess()) {
					ToastUtils.error(detBoxCode.getErrorInfo());
					mCode.requestFocus();
					return;
				}

				if (TextUtils.isEmpty(countStr)) {
					ToastUtils.error("请输入盒数量");
					mCount.requestFocus();
					return;
				}

				int count = Integer.parseInt(countStr);
				if (count == 0) {
					ToastUtils.error("盒数量不能为0");
					mCount.requestFocus();
					return;
				}

				if (count > 1000) {
					ToastUtils.error("盒数量不能超过1000");
					mCount.requestFocus();
					return;
				}

				// The last box generated is start + count - 1, so start + count may be at most
				// 1000; for example start 997 with count 3 gives boxes 997 to 999, while start 998
				// with count 3 gives 1001 and is rejected.
				if (detBoxCode.getBoxNumber() + count > 1000) {
					ToastUtils.error("盒号超出范围");
					mCount.requestFocus();
					return;
				}

				int boxNumder = detBoxCode.getBoxNumber();
				// Keeps the first 15 characters, so each generated code is this prefix plus a
				// three-digit box number.
				String baseCode = code.substring(0, code.length() - 3);

				List<String> outsideList = new ArrayList<>();
				for (int i = 0; i < count; i++) {

					// With a start box of 5 and a count of 3, the suffixes are 005, 006 and 007.
					String boxCode = baseCode + String.format("%03d", boxNumder + i);
					DetBoxCode parsedBoxCode = new DetBoxCode(boxCode);
					if (!parsedBoxCode.isSuccess()) {
						ToastUtils.error(parsedBoxCode.getErrorInfo());
						mCode.requestFocus();
						return;
					}
					outsideList.addAll(parsedBoxCode.getOutsideList());
				}
				// The listener gets the flattened shell codes of every box, in box order.
				mListener.onDialogClick(this, outsideList);
			} else if (mCodeType.getSelectedItemPosition() == 1) {// 管壳码
				if (TextUtils.isEmpty(code)) {
					ToastUtils.error("请输入管壳码");
					mCode.requestFocus();
					return;
				} else if (code.length() != 13) {
					ToastUtils.error("壳码长度错误");
					mCode.requestFocus();
					return;
				}
				if (!RegexpUtil.isValidDetOutsideCode(code)) {
					ToastUtils.error("不是有效的管壳码");
					mCode.requestFocus();
					return;
				}

				if (TextUtils.isEmpty(countStr)) {
					ToastUtils.error("请输入雷管数量");
					mCount.requestFocus();
					return;
				}

				int count = Integer.parseInt(countStr);// 雷管数量
				// The last two digits give the code's slot inside its box; for a code ending in 07
				// the slot is 7.
				int inBoxPosition = Integer.parseInt(code.substring(code.length() - 2));// 当前码的位置

				if (count == 0) {
					ToastUtils.error("雷管数量不能为0");
					mCount.requestFocus();
					return;
				}

				if (count > 10000) {
					ToastUtils.error("雷管数量不能超过10000");
					mCount.requestFocus();
					return;
				}

				if (TextUtils.isEmpty(inBoxCountStr)) {
					ToastUtils.error("请输入装盒规格");
					mInBoxCount.requestFocus();
					return;
				}

				int inBoxCount = Integer.parseInt(inBoxCountStr);// 装盒规格
				if (inBoxCount == 0) {
					ToastUtils.error("盒内数量不能为0");
					mInBoxCount.requestFocus();
					return;
				}
				if (inBoxCount > 100) {
					ToastUtils.error("装盒规格不能超过100");
					mInBoxCount.requestFocus();
					return;
				}
				// The slot must be below the box size; slot 7 passes with a size of 10 but fails
				// with a size of 5.
				if (inBoxPosition >= inBoxCount) {
					ToastUtils.error("盒内流水号大于装盒规格");
					mInBoxCount.requestFocus();
					return;
				}

				// The returned map carries a Boolean success flag, an error message and the
				// generated code list under its three string keys.
				HashMap<String, Object> retMap = DetUtil.getDetOutsideList(code, count, inBoxCount);
				if (!(((Boolean) retMap.get("结果")))) {
					ToastUtils.error((String) retMap.get("错误信息"));
					mInBoxCount.requestFocus();
					return;
				}

				mListener.onDialogClick(this, retMap.get("管码列表"));
			} else {
				ToastUtils.error("请选择条码类型!");
				return;
			}
			// Reached only after one of the two modes has delivered its list; every validation
			// failure returns earlier and leaves the dialog open.
			dismiss();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {// 盒
			mCodeLable.setText("起始盒码");
			mCountLable.setText(Html.fromHtml("&#8195;盒数量"));
			// A new filter limits only later edits, so text that is already too long is cut down
			// by hand just below.
			mCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
			mCount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
			String codeStr = mCode.getText().toString();
			if (codeStr.length() > 18) {
				codeStr = codeStr.substring(0, 18);
				mCode.setText(codeStr);
			}
			// Box mode does not use the per-box size, so the field and its label are removed from
			// the layout.
			mInBoxCountLable.setVisibility(View.GONE);
			mInBoxCount.setVisibility(View.GONE);
		} else if (position == 1) {// 管壳
			mCodeLable.setText("起始管码");
			mCountLable.setText("雷管数量");
			mCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
			mCount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
			mInBoxCount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
			String codeStr = mCode.getText().toString();
			if (codeStr.length() > 13) {
				codeStr = codeStr.substring(0, 13);
				mCode.setText(codeStr);
			}
			mInBoxCountLable.setVisibility(View.VISIBLE);
			mInBoxCount.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onStart() {
		super.onStart();
		// Sizes the window to 95 percent of the screen width; on a 1080-pixel-wide screen that is
		// 1026 pixels.
		int parentLayoutWidth = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.95);
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = parentLayoutWidth;
		getDialog().getWindow().setAttributes(params);
	}

	/**
	 * Passes any earlier instance to the base class's dismiss helper, then creates and shows a new
	 * one wired to the given listener.
	 */
	public static void show(Activity activity, BaseDialogFragment.DialogClickListener clickListener) {
		dismiss(mDialog);
		mDialog = new ProjectOutsideManualInputDialog();
		mDialog.setOnDialogClick(clickListener);
		mDialog.show(activity.getFragmentManager(), "");
	}

}
