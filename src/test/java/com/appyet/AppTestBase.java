package com.appyet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric; background tasks finish on the main looper, which tests idle. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @After
    public void shutDownFresco() {
        Fresco.shutDown();
    }

    /** Idles the main looper until the condition holds (background work included), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
