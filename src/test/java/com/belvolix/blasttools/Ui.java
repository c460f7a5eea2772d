package com.belvolix.blasttools;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belvolix.blasttools.ZHDialog.ZHDialog;
import com.blankj.utilcode.util.SPUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import host.StartApp;
import host.device.BleStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user's hands on the screens, for every screen test: opens screens as the system would (close() ends them),
 * taps past the app's 500 ms double-tap guard, types, finds texts on dialogs and screens, and waits for the work
 * of other threads (servers, BLE) while the main looper runs.
 */
public final class Ui {
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    private Ui() {
    }

    /**
     * Statics outlive a test while Robolectric gives each test a new app and clock: blankj's SPUtils keeps
     * the last test's preferences, ClickUtils the last test's click time.
     */
    public static void fresh() throws Exception {
        SPUtils.getInstance().clear();
        StartApp.resetClickGuard();
    }

    public static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (work on other threads). */
    public static void await(BooleanSupplier condition) {
        await("", condition);
    }

    public static void await(String message, BooleanSupplier condition) {
        assertTrue(message, BleStandIn.pump(condition));
    }

    /** The screen created and resumed as the system would; close() ends it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(screen);
        return screen.get();
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, (Intent) null);
    }

    /** The screen the intent names, opened. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            return (T) open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts a screen the way its caller does (actionStart from an activity). */
    public static <T extends Activity> T open(Class<T> type, Consumer<Activity> start) {
        try {
            StartApp.resetClickGuard();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        start.accept(open(Activity.class));
        return next(type);
    }

    /** The next screen the app started (waiting for one started from another thread), opened. */
    public static <T extends Activity> T next(Class<T> type) {
        await("no " + type.getSimpleName() + " started; toast: " + toast(),
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Ends the screens opened (their EventBus registrations and BLE links go with them). */
    public static void close() {
        for (ActivityController<?> screen : SCREENS) {
            screen.pause().stop().destroy();
        }
        SCREENS.clear();
    }

    /** Ends this screen (the user goes back). */
    public static void close(Activity activity) {
        for (ActivityController<?> screen : SCREENS) {
            if (screen.get() == activity) {
                SCREENS.remove(screen);
                screen.pause().stop().destroy();
                return;
            }
        }
    }

    /** A tap that something takes: a listener, or a check box or radio button toggling. */
    public static void click(View view) {
        idle(600);
        assertTrue(view.performClick() || view instanceof CompoundButton);
        idle(0);
    }

    public static void menu(Activity activity, int id) {
        idle(600);
        assertTrue(shadowOf(activity).clickMenuItem(id));
        idle(0);
    }

    /** Waits for the text on the newest dialog that shows it, else on the screen, and taps it (or the clickable view holding it). */
    public static void click(Activity activity, String text) {
        await(text, () -> shown(activity, text) != null);
        tap(shown(activity, text));
    }

    /** Taps the text (or the clickable view holding it) on the dialog shown last. */
    public static void clickInDialog(String text) {
        View view = text(dialog().getWindow().getDecorView(), text);
        assertNotNull(text, view);
        tap(view);
    }

    private static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** The view showing this text on the newest dialog that has one, else on the activity; null when none does. */
    public static TextView shown(Activity activity, String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            TextView v = dialogs.get(i).isShowing() ? text(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (v != null) return v;
        }
        return text(activity.getWindow().getDecorView(), text);
    }

    /** The shown view under root that shows this text, or null. */
    public static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view with this id on the newest showing dialog that has one. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T id(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (v != null) return (T) v;
        }
        throw new AssertionError("no dialog view " + id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    public static void type(Activity activity, int id, String value) {
        type(activity.getWindow().getDecorView(), id, value);
    }

    public static void type(Dialog dialog, int id, String value) {
        type(dialog.getWindow().getDecorView(), id, value);
    }

    /** The dialog shown last. */
    public static Dialog dialog() {
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog fragment on top of the screen, or null. */
    public static DialogFragment dialog(Activity activity) {
        idle(0);
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /** Waits for the app's alert (ZHDialog) on top of the screen and gives its view. */
    public static View alert(Activity activity) {
        await("no alert", () -> dialog(activity) instanceof ZHDialog);
        return dialog(activity).getView();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the grid entry with this label (the screens dispatch on the label). */
    public static void clickGrid(Activity activity, String label) {
        int i = grid(activity).indexOf(label);
        assertTrue("no grid entry " + label, i >= 0);
        GridView grid = activity.findViewById(R.id.gview);
        ListAdapter adapter = grid.getAdapter();
        idle(600);
        grid.performItemClick(adapter.getView(i, null, grid), i, adapter.getItemId(i));
        idle(0);
    }

    /** The labels of the grid R.id.gview, in order. */
    public static List<String> grid(Activity activity) {
        GridView grid = activity.findViewById(R.id.gview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(text(grid.getAdapter().getView(i, null, grid), R.id.text));
        }
        return labels;
    }

    /** A list laid out (the screens' lists are not measured until drawn), its rows as children. */
    public static RecyclerView laidOut(RecyclerView rows) {
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        return rows;
    }

    /** The row at this adapter position of the list laid out. */
    public static View row(RecyclerView rows, int position) {
        return laidOut(rows).findViewHolderForAdapterPosition(position).itemView;
    }
}
