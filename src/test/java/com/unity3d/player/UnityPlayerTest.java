/*
 * Checks that UnityPlayer.reportSoftInputStr hands soft-keyboard reports to the player on the main
 * thread, using the player MainActivity puts in its content view.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.zenbevio.www.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerTest {

    @Test
    public void softInputReportReachesThePlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        player.reportSoftInputStr("abc", 0, false);
        // The report is posted to the main looper, so the looper must run before the fields are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", player.inputString);
        assertFalse(player.softInputClosed);

        // Status 1 with reset is expected to set the reset flag and record closing while keeping
        // the earlier text.
        player.reportSoftInputStr("x", 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.softInputReset);
        assertEquals("abc", player.inputString);
        assertTrue(player.softInputClosed);

        // Cleared by hand so the next step shows whether status 0 sets it again.
        player.softInputClosed = false;
        // A null text is expected to leave the last string in place.
        player.reportSoftInputStr(null, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", player.inputString);
        assertFalse(player.softInputClosed);
    }
}
