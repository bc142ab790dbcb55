/*
 * Base for Robolectric tests. After each test it unregisters all receivers and clears the static
 * instances of DatabaseManager, BroadcastRegistry and LocalBroadcastManager by reflection, then
 * destroys ImageLoader, so the next test's MyApplication sets everything up fresh.
 */
package com.priravo.preventfraud;

import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.priravo.preventfraud.broadcast.BroadcastRegistry;
import com.priravo.preventfraud.contentProvider.DatabaseManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the app's tests. Robolectric builds a new MyApplication for each test, but the app's
 * process-wide singletons outlive it, so each test leaves them as a new process would find them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void resetProcess() throws Exception {
        // Runs while the registry instance still exists, before the loop below clears its field.
        BroadcastRegistry.getInstance().unregisterAll();
        // The private field is reached by reflection because it can't be reset through
        // DatabaseManager's public API.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // LocalBroadcastManager would hand every later test's receivers the first test's application.
        for (Field single : new Field[]{BroadcastRegistry.class.getDeclaredField("instance"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            single.setAccessible(true);
            single.set(null, null);
        }
        // Destroying the loader lets the next test's init apply its configuration; otherwise the
        // first test's configuration would be kept.
        ImageLoader.getInstance().destroy();
    }
}
