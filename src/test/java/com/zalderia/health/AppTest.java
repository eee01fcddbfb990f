/*
 * Checks that the app runs as MyApplication and tests Tools' filter after initHeart(250). A first
 * constant 100000 passes within 2000, the output falls to within 100 of zero after 1250 such
 * samples, and a 5 Hz sine still peaks above 9000.
 */
package com.zalderia.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsAsMyApplicationWithTheNativeFilterBound() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Tools.initHeart(250);
        assertEquals(100000, Tools.makeValue(100000), 2000);
    }

    @Test
    public void filterRemovesTheBaselineAndPassesAFewHertz() {
        Tools.initHeart(250);
        int out = 0;
        for (int i = 0; i < 1250; i++) {
            out = Tools.makeValue(100000);
        }
        assertEquals(0, out, 100);
        int peak = 0;
        for (int i = 0; i < 750; i++) {
            // At 250 samples a second, i/250 is in seconds, making a 5 Hz sine; peaks count only
            // from sample 500 on.
            out = Tools.makeValue(100000 + (int) (10000 * Math.sin(2 * Math.PI * 5 * i / 250.0)));
            peak = i >= 500 ? Math.max(peak, out) : peak;
        }
        assertTrue("5 Hz peak " + peak, peak > 9000);
    }
}
