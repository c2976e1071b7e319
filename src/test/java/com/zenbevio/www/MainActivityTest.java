/*
 * Drives MainActivity under Robolectric and checks both ad slots through the private static
 * mAdContainer field of each, read by reflection. Each test starts an activity, runs the main
 * looper so posted work and ad loads finish, then inspects visibility, child count and window
 * attachment. The ad template answers every load with a single ad in the given container. All slot
 * state and flags are static, so they carry from test to test, and the flags are put back after
 * each one.
 */
package com.zenbevio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void putBackStaticState() {
        // Tests set these flags directly; one left true would suppress template ads in the next
        // test.
        FullScreenInterstitialViewModel.showSuc = false;
        RewardVideoAdViewModel.showSuc = false;
        TemplateAdViewModel.showSuc = false;
    }

    @Test
    public void startShowsUnityPlayerAndAddsHiddenAdContainer() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertSame(activity, MainActivity.activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        ViewGroup adContainer = container(TemplateAdViewModel.class);
        // Right after start the container is attached but hidden, before any ad is asked for.
        assertTrue(adContainer.isAttachedToWindow());
        assertEquals(View.GONE, adContainer.getVisibility());

        // Destroying the activity must take the container off the window.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adContainer.isAttachedToWindow());
    }

    @Test
    public void templateAdShowsThenWaitsOutTheCooldownAfterClose() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup adContainer = container(TemplateAdViewModel.class);

        showTemplateAd();
        assertEquals(1, adContainer.getChildCount());
        assertEquals(View.VISIBLE, adContainer.getVisibility());
        assertTrue(TemplateAdViewModel.showSuc);

        // Closing is done by clicking the view whose text is X inside the container.
        close(adContainer);
        assertEquals(0, adContainer.getChildCount());
        assertFalse(TemplateAdViewModel.showSuc);
        // A request right after closing shows nothing, because a cooldown is in force.
        showTemplateAd();
        assertEquals(0, adContainer.getChildCount());

        // Moving the main looper's clock 30 seconds ahead lets the cooldown run out, after which
        // an ad shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        showTemplateAd();
        assertEquals(1, adContainer.getChildCount());
    }

    @Test
    public void bannerShowsAtTheBottomAndGoes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // showAd posts to the UI thread and the load answers with another post, so idle() runs
        // both.
        BannerActivity.showAd();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup banner = container(BannerActivity.class);
        assertTrue(banner.isAttachedToWindow());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());

        // destroyAd empties and hides the banner but leaves it attached; only destroying the
        // activity detaches it.
        BannerActivity.destroyAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(banner.isAttachedToWindow());
    }

    /**
     * Runs in landscape, where the banner is expected to give way to the template ad.
     */
    @Test
    @Config(qualifiers = "land")
    public void fullScreenAdsSuppressTheTemplateAdAndTheBannerMakesWay() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup adContainer = container(TemplateAdViewModel.class);

        // While an interstitial is up the template ad is refused, yet the banner is loaded and
        // shown.
        FullScreenInterstitialViewModel.showSuc = true;
        showTemplateAd();
        assertEquals(0, adContainer.getChildCount());
        ViewGroup banner = container(BannerActivity.class);
        assertEquals(1, banner.getChildCount());
        FullScreenInterstitialViewModel.showSuc = false;

        RewardVideoAdViewModel.showSuc = true;
        showTemplateAd();
        assertEquals(0, adContainer.getChildCount());
        RewardVideoAdViewModel.showSuc = false;

        // With both flags clear the template ad shows and the banner is hidden.
        showTemplateAd();
        assertEquals(1, adContainer.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());

        // Closing the template ad brings the banner back with its ad.
        close(adContainer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private static void showTemplateAd() {
        TemplateAdViewModel.showAd();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void close(ViewGroup adContainer) {
        ArrayList<View> found = new ArrayList<>();
        adContainer.findViewsWithText(found, "X", View.FIND_VIEWS_WITH_TEXT);
        // Expects at least one such view; with none, get(0) throws and the test fails.
        found.get(0).performClick();
    }

    private static ViewGroup container(Class<?> slot) throws Exception {
        // Both slots keep their container in a private static field of this name, so one helper
        // serves both.
        java.lang.reflect.Field field = slot.getDeclaredField("mAdContainer");
        field.setAccessible(true);
        return (ViewGroup) field.get(null);
    }
}
