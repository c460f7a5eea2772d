package com.belvolix.blasttools.activity;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.hxgc.LoginActivity;
import com.belvolix.blasttools.utils.ConfigUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import host.StartApp;

import static org.junit.Assert.*;

/**
 * The app started from its launcher icon: the splash runs out and opens the screen of the mode.
 * Native graphics as in StartApp, which also gives these tests their own sandbox: the app's location
 * singletons keep the first Application they saw for as long as the sandbox lives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void defaultModeReachesMainScreen() throws Exception {
        StartApp.phone();
        screens = StartApp.launch(false);
        assertEquals(2, screens.size());
        assertTrue(screens.get(0).get() instanceof WelcomeActivity);
        assertTrue(screens.get(0).get().isFinishing());
        MainActivity main = (MainActivity) screens.get(1).get();
        assertEquals("爆破工具", main.getSupportActionBar().getTitle());
        assertEquals("位置:116.40000, 39.90000", main.getSupportActionBar().getSubtitle());
        assertTrue(main.findViewById(R.id.blastBt).isShown());
    }

    @Test
    public void hxgcConnectionReachesLoginScreen() throws Exception {
        StartApp.phone();
        ConfigUtils.setHXGCConnectStatus(true);
        screens = StartApp.launch(false);
        assertEquals(2, screens.size());
        Activity login = screens.get(1).get();
        assertTrue(login instanceof LoginActivity);
        assertEquals("爆破工具", ((AppCompatActivity) login).getSupportActionBar().getTitle());
        assertTrue(login.findViewById(R.id.name).isShown());
        assertTrue(login.findViewById(R.id.password).isShown());
        assertTrue(login.findViewById(R.id.ok).isShown());
    }
}
