/*
 * Gives every activity shared UI helpers. It forces portrait orientation, collects RxJava
 * subscriptions in one CompositeDisposable that is cleared in onDestroy, and keeps at most one
 * progress dialog and one alert dialog. Every show or close method can be called from any thread.
 * On the main thread it acts directly; otherwise it posts a Runnable with runOnUiThread and spins
 * on the volatile mWaitRunOnUiThread flag until that Runnable clears it. Showing any dialog first
 * goes through closeDialog, so a spinner, a horizontal bar and an alert never stack. The text,
 * input and bottom-menu helpers all build a dialog and pass it to showAlert(Object).
 */
package com.belvolix.blasttools.activity;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.ZHDialog.ZHDialog;
import com.belvolix.blasttools.utils.ClickUtils;
import com.belvolix.blasttools.utils.Utils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Method;
import java.util.List;

import sakura.bottommenulibrary.bottompopfragmentmenu.BottomMenuFragment;
import sakura.bottommenulibrary.bottompopfragmentmenu.MenuItem;

public class BaseActivity extends AppCompatActivity {
    /**
     * Activity Rxjava笔记，在onDestroy的时候释放全部资源
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();//CompositeDisposable()实例

    /**
     * 增加一个Disposable对象
     *
     * @param disposable
     */
    public void addCompositeDisposable(Disposable disposable) {
        mCompositeDisposable.add(disposable);
    }

    /**
     * 清除所有Disposable
     */
    public void clearCompositeDisposable() {
        // clear() disposes every added Disposable and empties the set but keeps the container
        // open, so addCompositeDisposable still accepts new subscriptions afterwards.
        mCompositeDisposable.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs for every subclass on creation, so no screen of the app is laid out in landscape.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//禁止横屏显示
    }

    /**
     * 设置标题
     */
    public void setActionBar(CharSequence title) {
        // The theme must supply an action bar, because the result is used without a null check;
        // the same holds for the other action bar setters below.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false); // Disable the button
        actionBar.setDisplayHomeAsUpEnabled(false); // Remove the left caret
        actionBar.setTitle(title);
    }

    /**
     * 设置带返回按钮的标题
     */
    public void setActionBar(CharSequence title, int id) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false); // Disable the button
        actionBar.setDisplayHomeAsUpEnabled(true); // Show the left caret
        // id is a drawable resource used in place of the default up caret.
        actionBar.setHomeAsUpIndicator(id);
        actionBar.setTitle(title);
    }

    /**
     * 设置actionbar的title
     */
    public void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
    }

    /**
     * 设置副标题
     */
    public void setActionBarSubTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(title);
    }

    /**
     * super is not called, so no view or fragment state is written into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        /*禁止界面销毁重造的参数*/
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed and subscriptions disposed after super.onDestroy, so no RxJava
        // callback can reopen a dialog on the destroyed screen.
        this.closeDialog();
        clearCompositeDisposable();//释放rxjava资源
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            // Only the exact MenuBuilder class is handled. Reflection calls its non-public
            // setOptionalIconsVisible(true) so overflow items show their icons. Any failure, such
            // as a missing method, is swallowed and the menu appears without icons.
            if (menu.getClass() == MenuBuilder.class) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);

                } catch (Exception e) {

                }
            }
        }

        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * Last dialog shown through showAlert(Object); dismissAlertDialog dismisses it but leaves the
     * reference set.
     */
    private DialogFragment mDialog;
    /**
     * True when mProgressDialog is the horizontal bar from showProgress and false for the spinner
     * from showLoading. It decides whether an open dialog can be reused or must be replaced.
     */
    private boolean mProgressHorizontalStyle = false;
    private ProgressDialog mProgressDialog = null;

    public static boolean isMainThread() {
        // A thread with no Looper gets null here, which never equals the main looper, so such a
        // thread counts as a background thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Handshake flag between a background caller and its posted Runnable; volatile so the spinning
     * thread sees the main thread's write.
     */
    private volatile boolean mWaitRunOnUiThread = true;

    /**
     * 关闭提示框
     */
    public void closeDialog() {
        if (isMainThread()) {
            dismissProgress();
            dismissAlertDialog();
        } else {
            // The flag is set before posting so the loop cannot see a false left over from an
            // earlier call and return before this dismissal has run.
            mWaitRunOnUiThread = true;//防止线程结束回调还没有被执行就返回，采用一个布尔标志进行限制
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    dismissAlertDialog();

                    mWaitRunOnUiThread = false;
                }
            });
            // Polls every 1 ms, so a background caller blocks until the main thread has executed
            // the Runnable.
            while (mWaitRunOnUiThread) {
                Utils.sleep(1);
            }
        }
    }

    private void dismissProgress() {
        // Exceptions from dismiss are ignored. The fields are reset either way, so the next show
        // builds a new dialog.
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
            }

            mProgressDialog = null;
            mProgressHorizontalStyle = false;
        }
    }

    /**
     * 显示进度提示框
     *
     * @param str
     */
    public void showLoading(final String str) {
        if (isMainThread()) {
            showLoadingOnMainThread(str);
        } else {
            mWaitRunOnUiThread = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadingOnMainThread(str);
                    mWaitRunOnUiThread = false;
                }
            });
            while (mWaitRunOnUiThread) {
                Utils.sleep(1);
            }
        }
    }

    /**
     * 显示进度提示框
     */
    private void showLoadingOnMainThread(String str) {
        // A dialog is reused only if it is a showing spinner, and then only its message changes.
        // For example, after showProgress("copy", 100) the flag is true, so showLoading replaces
        // the bar with a new spinner.
        if (mProgressDialog == null || !mProgressDialog.isShowing()
                || mProgressHorizontalStyle) {
            // Already on the main thread, so closeDialog takes its direct branch without waiting.
            // It also dismisses any alert in mDialog.
            closeDialog();

            mProgressHorizontalStyle = false;
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(str);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else {
            mProgressDialog.setMessage(str);
        }
    }

    /**
     * 显示进度提示框
     *
     * @param str
     */
    public void showProgress(final String str, final int max) {
        if (isMainThread()) {
           showProgressOnMainThread(str, max);
        } else {
            mWaitRunOnUiThread = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressOnMainThread(str, max);
                    mWaitRunOnUiThread = false;
                }
            });
            while (mWaitRunOnUiThread) {
                Utils.sleep(1);
            }
        }
    }

    /**
     * 显示进度框
     */
    private void showProgressOnMainThread(String str, int max) {
        // Mirror of the spinner rule: only a showing horizontal bar is reused. Reuse still resets
        // progress to 0 and applies the new max, so calling showProgress("copy", 50) twice
        // restarts the bar at 0 of 50.
        if (mProgressDialog == null || !mProgressDialog.isShowing()
                || !mProgressHorizontalStyle) {
            closeDialog();

            mProgressHorizontalStyle = true;
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgress(0);
            mProgressDialog.setMax(max);
            mProgressDialog.setMessage(str);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else {
            mProgressDialog.setProgress(0);
            mProgressDialog.setMax(max);
            mProgressDialog.setMessage(str);
        }
    }

    public void showProgress(final int progress) {
        if (isMainThread()) {
            // The update is dropped when no horizontal dialog exists, for example while a spinner
            // shows. A background caller still waits for the posted no-op.
            if (mProgressDialog != null && mProgressHorizontalStyle) {
                mProgressDialog.setProgress(progress);
            }
        } else {
            mWaitRunOnUiThread = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null && mProgressHorizontalStyle) {
                        mProgressDialog.setProgress(progress);
                    }
                    mWaitRunOnUiThread = false;
                }
            });
            while (mWaitRunOnUiThread) {
                Utils.sleep(1);
            }
        }

    }

    /**
     * Same as showProgress(int), but also replaces max; max is set first, so progress is not
     * clamped to the old max.
     */
    public void showProgress(final int progress, final int max) {
        if (isMainThread()) {
            if (mProgressDialog != null && mProgressHorizontalStyle) {
                mProgressDialog.setMax(max);
                mProgressDialog.setProgress(progress);
            }
        } else {
            mWaitRunOnUiThread = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null && mProgressHorizontalStyle) {
                        mProgressDialog.setMax(max);
                        mProgressDialog.setProgress(progress);
                    }
                    mWaitRunOnUiThread = false;
                }
            });
            while (mWaitRunOnUiThread) {
                Utils.sleep(1);
            }
        }

    }

    boolean isShowProgress() {
        // True for a horizontal dialog even if the user can no longer see it, since only the
        // fields are checked.
        return mProgressDialog != null && mProgressHorizontalStyle;
    }

    private void dismissAlertDialog() {
        try {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 显示提示框(自定义)，支持ZHDialog.Builder和DialogFragment
     */
    public void showAlert(Object object) {
        // Closing happens before the thread check, so the old progress or alert is gone before the
        // new one appears. An object that is neither a ZHDialog.Builder nor a DialogFragment shows
        // nothing, though the old dialogs are still closed.
        this.closeDialog();

        if (isMainThread()) {
            if (object instanceof ZHDialog.Builder) {
                mDialog = ((ZHDialog.Builder) object).show();
            } else {
                if (object instanceof DialogFragment) {
                    mDialog = (DialogFragment) object;
                    // Shown with an empty fragment tag, so it cannot be looked up later by tag.
                    mDialog.show(getFragmentManager(), "");
                }
            }

        } else {
            mWaitRunOnUiThread = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (object instanceof ZHDialog.Builder) {
                        mDialog = ((ZHDialog.Builder) object).show();
                    } else if (object instanceof DialogFragment) {
                        mDialog = (DialogFragment) object;
                        mDialog.show(getFragmentManager(), "");
                    }
                    mWaitRunOnUiThread = false;
                }
            });
            while (mWaitRunOnUiThread) {
                Utils.sleep(1);
            }
        }

    }

    /**
     * 显示提示框 twoButton
     */
    public void showAlert(String title, String message, String leftButtonLabel,
                          IDialog.OnClickListener leftButtonCallback, String rightButtonLabel,
                          IDialog.OnClickListener rightButtonCallback) {
        ZHDialog.Builder builder = new ZHDialog.Builder(BaseActivity.this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setContent(message);
        // The caller's callback is used as given when it is non-null or the label is empty. A
        // non-empty label with a null callback gets a listener that only dismisses. For example,
        // showAlert(msg, "OK", null) gives a right "OK" button that closes the dialog.
        if (StringUtils.isEmpty(leftButtonLabel) || leftButtonCallback != null) {
            builder.setButtonLeft(leftButtonLabel, leftButtonCallback);
        } else {
            builder.setButtonLeft(leftButtonLabel, new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                    dialog.dismiss();
                }
            });
        }
        if (StringUtils.isEmpty(rightButtonLabel) || rightButtonCallback != null) {
            builder.setButtonRight(rightButtonLabel, rightButtonCallback);
        } else {
            builder.setButtonRight(rightButtonLabel, new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                    dialog.dismiss();
                }
            });
        }
        this.showAlert(builder);
    }


    /**
     * 显示提示框 twoButton
     */
    public void showAlert(String message, String leftButtonLabel,
                          IDialog.OnClickListener leftButtonCallback, String rightButtonLabel,
                          IDialog.OnClickListener rightButtonCallback) {
        this.showAlert(null, message, leftButtonLabel, leftButtonCallback,
                rightButtonLabel, rightButtonCallback);
    }

    /**
     * 显示提示框 oneButton
     */
    public void showAlert(String title, String message, String buttonLabel,
                          IDialog.OnClickListener rightButtonCallback) {
        // One-button forms place the single button on the right and pass a null label and callback
        // for the left.
        this.showAlert(title, message, null, null, buttonLabel, rightButtonCallback);
    }

    /**
     * 显示提示框 oneButton
     */
    public void showAlert(String message, String buttonLabel, IDialog.OnClickListener rightButtonCallback) {
        this.showAlert(null, message, null, null, buttonLabel, rightButtonCallback);
    }

    /**
     * Unlike showAlert, no default dismiss listener is added, so each callback must close the
     * dialog itself. editText becomes the dialog body, and callers read its text in their
     * callbacks.
     */
    public void showAlertInput(String title, EditText editText, String leftButtonLabel,
                               IDialog.OnClickListener leftButtonCallback, String rightButtonLabel,
                               IDialog.OnClickListener rightButtonCallback) {
        ZHDialog.Builder builder = new ZHDialog.Builder(BaseActivity.this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setDialogView(editText);
        builder.setButtonLeft(leftButtonLabel, leftButtonCallback);
        builder.setButtonRight(rightButtonLabel, rightButtonCallback);
        this.showAlert(builder);
    }

    /**
     * 显示下部菜单栏
     */
    public void showBottomMenu(List<String> items, BottomMenuFragment.OnItemClickListener listener) {
        BottomMenuFragment bottomMenuFragment = new BottomMenuFragment(BaseActivity.this);
        // Menu entries are added in list order.
        for (String item : items) {
            bottomMenuFragment.addMenuItems(new MenuItem(item));
        }
        bottomMenuFragment.setOnItemClickListener(listener);
        // Goes through showAlert(Object), so any open progress or alert dialog is closed first.
        this.showAlert(bottomMenuFragment);
    }

    public boolean isFastClick() {
        // Debounce check; callers return early when it reports a click that came too soon after
        // the previous one.
        return ClickUtils.isFast(this);
    }
}
