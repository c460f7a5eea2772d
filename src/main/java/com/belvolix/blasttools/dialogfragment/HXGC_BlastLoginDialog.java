/*
 * Asks a blaster to pick an identity and enter a password; on a match it stores the user's names
 * through ConfigUtils and calls the listener with null. ConfigUtils.getNeedProjectStatus() chooses
 * the source in onCreate, onCreateView and onClick. When it is true, the users of the current
 * BlastTask are offered as "full name(auth name)" and checked against their stored auth password.
 * Otherwise only the saved login name is offered and checked against BlastChinaSimpleLoginRecorder
 * rows in the LitePal database. A wrong entry shows an error toast and leaves the dialog open.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.SpinnerArrayAdapter;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.BlastTaskUser;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.HideSoftInputUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class HXGC_BlastLoginDialog extends BaseDialogFragment implements View.OnClickListener {
    private static HXGC_BlastLoginDialog mDialog;

    String TAG="BlastLoginDialog";

    private Spinner blastUser;
    private EditText password;
    private Button sign_in_button;

    public HXGC_BlastLoginDialog() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_hxgc_blast_login, container);

        blastUser = view.findViewById(R.id.blastUser);
        password = view.findViewById(R.id.password);
        sign_in_button = view.findViewById(R.id.ok);
        view.findViewById(R.id.ok).setOnClickListener(this);

        List<String> list = new ArrayList<>();
        if (ConfigUtils.getNeedProjectStatus()){
            BlastTask blastTask = BlastTask.getBlastTask(ConfigUtils.getHXGCBlastTaskId());
            List<BlastTaskUser> blastUsers = blastTask.getBlastTaskUserList();
            for (BlastTaskUser user : blastUsers){
                // Builds labels such as "X(A01)" for full name X and auth name A01. onClick
                // rebuilds this exact string to find the chosen user, so both places must use the
                // same format.
                list.add(user.getUserFullName() + "(" + user.getUserAuthName() + ")");
            }
        } else {
            TextView textView = view.findViewById(R.id.blastUserView);
            // In simple-login mode the label text changes and the spinner's only entry is the
            // stored login name.
            textView.setText("用户名:");

            String name = ConfigUtils.getLoginName();
            list.add(name);
        }
        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(getActivity(), list);
        blastUser.setPrompt("请选择爆破员:");
        blastUser.setAdapter(adapter);
        return view;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            HideSoftInputUtils.hide(mActivity);

            // Null when the spinner has no entries, for example when the list built in
            // onCreateView is empty.
            if (blastUser.getSelectedItem() == null){
                ToastUtils.error("请选择爆破员!");
                return;
            }
            String userName = blastUser.getSelectedItem().toString();
            String pwd = password.getText().toString();

            // Only an empty string is rejected; whitespace counts as a password.
            if (pwd.equals("")){
                ToastUtils.error("密码不能为空!");
                return;
            }
            if (ConfigUtils.getNeedProjectStatus()){
                BlastTask blastTask = BlastTask.getBlastTask(ConfigUtils.getHXGCBlastTaskId());
                List<BlastTaskUser> blastUsers = blastTask.getBlastTaskUserList();
                // Checks every task user. A user passes only when the rebuilt label equals the
                // selection and the stored auth password equals the input. If two users share a
                // label, the first one whose password matches wins.
                for (BlastTaskUser user : blastUsers){
                    if ((user.getUserFullName() + "(" + user.getUserAuthName() + ")").equals(userName)){
                        if (user.getAuthPassword().equals(pwd)){
                            // The full name goes under the auth-name key and the auth name under
                            // the auth-id key; the simple-login branch below fills the same two
                            // keys.
                            ConfigUtils.setHXGCUserAuthName(user.getUserFullName());
                            ConfigUtils.setHXGCUserAuthId(user.getUserAuthName());
                            mListener.onDialogClick(this, null);
                            return;
                        }
                    }
                }
            } else {
                // Parameterized query that matches the spinner text as userName and the typed
                // password. On a hit, the stored display name comes from the current login
                // recorder, not from the matched row.
                if (DataSupport.isExist(BlastChinaSimpleLoginRecorder.class, "userName=? and password=?", userName, pwd)){
                    ConfigUtils.setHXGCUserAuthName(BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder().getName());
                    ConfigUtils.setHXGCUserAuthId(userName);
                    mListener.onDialogClick(this, null);
                    return;
                }
            }
            // Reached when no branch returned, which covers both an unknown user and a wrong
            // password.
            ToastUtils.error("密码错误!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view is created. When the current task lists no users there is nobody
        // who can log in, so the dialog shows an error and dismisses itself.
        if (ConfigUtils.getNeedProjectStatus()){
            BlastTask blastTask = BlastTask.getBlastTask(ConfigUtils.getHXGCBlastTaskId());
            List<BlastTaskUser> blastUsers = blastTask.getBlastTaskUserList();
            if (blastUsers.size()==0){
                ToastUtils.error("当前工程没有指定爆破员!");
                dismiss();
            }
        }
    }

    public static void show(Activity activity, BaseDialogFragment.DialogClickListener listener){
        dismiss(mDialog);
        mDialog = new HXGC_BlastLoginDialog();
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(),"");
    }
}
