package com.quavotec.iFast;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.quavotec.iFast.utils.Settings;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests. Robolectric makes a new application for each test, so the app-wide
 * Settings instance is dropped after each one, before the next application is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void dropSettingsInstance() throws Exception {
        Field instance = Settings.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets loaders, AsyncTasks and posted work on the main thread run to their end. */
    protected static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the fragments off and puts them back, as a return from the back stack does: their
     * views are made again and their loaders hand the same cursors over again.
     */
    protected static void reattach(FragmentManager fm) {
        for (Fragment f : new ArrayList<Fragment>(fm.getFragments())) {
            fm.beginTransaction().detach(f).commitNow();
            fm.beginTransaction().attach(f).commitNow();
        }
        settle();
    }
}
