/*
 * Collects a name and an 18-character ID number. It either creates a new Personnel record or edits
 * the one whose id is editId. onCreateView fills the fields from the stored record when editId is
 * zero or more. OK checks for a non-empty name, a non-empty ID, an ID length of 18 and an ID not
 * used by another record; it then saves and notifies the listener. The static show() dismisses the
 * previous instance before creating and showing a new one with its edit id and listener.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.toast.ToastUtils;

public class PersonnelInputDialog extends BaseDialogFragment implements View.OnClickListener {

    private EditText name, identityCard;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_personnel_input, container);

        name = view.findViewById(R.id.name);
        identityCard = view.findViewById(R.id.identityCard);
        // A negative editId means add mode. An unset editId is the int default 0, which counts as
        // edit mode, so show() always sets it.
        if (editId >= 0) {
            Personnel personnel = Personnel.getPersonnel(editId);
            name.setText(personnel.getName());
            identityCard.setText(personnel.getIdentityCard());
        }

        view.findViewById(R.id.ok).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            String name = this.name.getText().toString();
            String identityCard = this.identityCard.getText().toString();

            if (name.length() == 0) {
                ToastUtils.errorL("请输入爆破员姓名");
                return;
            }
            if (identityCard.length() == 0) {
                ToastUtils.errorL("请输入身份证号");
                return;
            }
            // Only the length is checked: 17 or 19 characters are rejected, while any 18
            // characters pass.
            if (identityCard.length() != 18) {
                ToastUtils.errorL("二代身份证号为18位");
                return;
            }
            if (editId >= 0) {
                Personnel personnel = Personnel.getPersonnel(editId);
                personnel.setName(name);
                personnel.setIdentityCard(identityCard);
                // Looks up the new ID. A match is allowed only when it is the record being edited,
                // so saving with an unchanged ID passes.
                Personnel existingPersonnel = Personnel.getPersonnel(identityCard);
                if (existingPersonnel != null && existingPersonnel.getId() != editId) {
                    ToastUtils.errorL("身份证号不能重复添加!");
                    return;
                }
                personnel.saveThrows();
            } else {
                // In add mode any existing record with this ID blocks the save.
                Personnel personnel = Personnel.getPersonnel(identityCard);
                if (personnel != null) {
                    ToastUtils.errorL("身份证号不能重复添加!");
                    return;
                }
                Personnel.savePersonnel(name, identityCard);
            }
            // The second argument is always null. The dialog is not dismissed here, so the
            // listener is expected to close it and reload.
            mListener.onDialogClick(this, null);
        }
    }

    private int editId;

    public void setEditId(int editId) {
        this.editId = editId;
    }

    /**
     * Holds the latest instance so the next show() can dismiss it before opening another.
     */
    private static PersonnelInputDialog mDialog;

    public static void show(Activity mActivity, int editId, DialogClickListener dialogClick) {
        dismiss(mDialog);
        mDialog = new PersonnelInputDialog();
        mDialog.setEditId(editId);
        mDialog.setOnDialogClick(dialogClick);//加载监听
        mDialog.show(mActivity.getFragmentManager(), "");
    }
}
