/*
 * Base for the app's dialog fragments. It gives them the host activity as a BaseActivity, an
 * optional click listener, a fast-click check, and a container for RxJava subscriptions that is
 * cleared on destroy. Because onAttach casts the host, every subclass must be shown from a
 * BaseActivity.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.app.DialogFragment;

import com.belvolix.blasttools.activity.BaseActivity;
import com.belvolix.blasttools.utils.ClickUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 对话框基类。子类用静态show(...)显示：先dismiss(上一个实例)，再new、setOnDialogClick、show。
 * 对话框不会自己关闭，由监听器调用dialog.dismiss()。
 */
public class BaseDialogFragment extends DialogFragment {
    /**
     * 所在的Activity，在onAttach中设置
     */
    protected BaseActivity mActivity;
    /**
     * 点击监听，可能为null
     */
    protected DialogClickListener mListener;
    /**
     * Rxjava订阅，在onDestroy的时候释放
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    public interface DialogClickListener {
        /**
         * @param dialog 对话框
         * @param data   各对话框自己的结果数据
         */
        void onDialogClick(BaseDialogFragment dialog, Object data);
    }

    public BaseDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a BaseActivity.
        mActivity = (BaseActivity) activity;
    }

    public void setOnDialogClick(DialogClickListener listener) {
        mListener = listener;
    }

    /**
     * 关闭上一个对话框；为null、已经关闭或者所在的Activity已经不在时什么也不做
     */
    protected static void dismiss(BaseDialogFragment dialog) {
        if (dialog == null) {
            return;
        }
        // dismissAllowingStateLoss also works after the activity has saved its state, where plain
        // dismiss would throw; any other exception from dismissing is ignored.
        try {
            dialog.dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    public boolean isFastClick() {
        return ClickUtils.isFast(this);
    }

    public void addCompositeDisposable(Disposable disposable) {
        mCompositeDisposable.add(disposable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear disposes the current subscriptions but, unlike dispose, leaves the container
        // usable for later additions.
        mCompositeDisposable.clear();//释放rxjava资源
    }
}
