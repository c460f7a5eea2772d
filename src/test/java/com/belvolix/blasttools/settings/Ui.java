package com.belvolix.blasttools.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.utils.ClickUtils;
import com.blankj.utilcode.util.SPUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import host.StartApp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A user's hands on the screens of these tests: taps (past the app's 500 ms double-tap guard), typing, dialogs. */
final class Ui {
    private Ui() {
    }

    /**
     * Statics outlive a test while Robolectric gives each test a new app and clock: blankj's SPUtils keeps
     * the last test's preferences, ClickUtils the last test's click time.
     */
    static void fresh() throws Exception {
        SPUtils.getInstance().clear();
        StartApp.resetClickGuard();
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(View view) {
        idle(600);
        assertTrue(view.performClick());
        idle(0);
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /** The view under root that shows this text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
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

    static void clickInDialog(String text) {
        click(text(dialog().getWindow().getDecorView(), text));
    }

    static void type(Dialog dialog, int id, String value) {
        ((TextView) dialog.findViewById(id)).setText(value);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the grid entry with this label (the screens dispatch on the label). */
    static void clickGrid(Activity activity, String label) {
        GridView grid = activity.findViewById(R.id.gview);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, grid);
            if (text(item, label) != null) {
                idle(600);
                grid.performItemClick(item, i, adapter.getItemId(i));
                idle(0);
                return;
            }
        }
        fail("no grid entry " + label);
    }

    /** The labels of the grid R.id.gview, in order. */
    static List<String> grid(Activity activity) {
        GridView grid = activity.findViewById(R.id.gview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text)).getText().toString());
        }
        return labels;
    }

    /** The screen the activity started, created as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (work on other threads), at most 10 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
