package com.belvolix.blasttools.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import host.StartApp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A user's hands on the screens: starts what the app starts, finds texts and ids on dialogs, taps. */
final class Screens {
    private Screens() {
    }

    /** Starts a screen the way its caller does (actionStart from an activity). */
    static <T extends Activity> T open(Class<T> type, Consumer<Activity> start) {
        try {
            StartApp.resetClickGuard();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(caller);
        return next(caller, type);
    }

    /** The next activity this one started, created as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets time pass (the app ignores taps closer than 500 ms) and runs the main looper. */
    static void pause() {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** The view showing this text on the newest dialog that has one, else on the activity. */
    static View text(Activity activity, String text) {
        View v = shown(activity, text);
        assertNotNull("no " + text, v);
        return v;
    }

    /** As text(), null when nothing shows it. */
    static View shown(Activity activity, String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (v != null) return v;
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The view with this id on the newest showing dialog that has one. */
    @SuppressWarnings("unchecked")
    static <T extends View> T id(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (v != null) return (T) v;
        }
        throw new AssertionError("no dialog view " + id);
    }

    /** A list laid out (the screens' lists are not measured until drawn), its rows as children. */
    static RecyclerView laidOut(RecyclerView rows) {
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        return rows;
    }

    static void click(Activity activity, String text) {
        pause();
        text(activity, text).performClick();
        pause();
    }

    static void click(View view) {
        pause();
        view.performClick();
        pause();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
