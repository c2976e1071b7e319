/*
 * Shows one template banner ad in a full-width, non-focusable layer pinned to the bottom of
 * MainActivity.activity's window. showAd and destroyAd post their work to the UI thread. requestAd
 * builds the container and ad template lazily through init, then loads an ad into that container;
 * a loaded ad replaces the banner shown before and makes the container visible. destroyAd only
 * empties and hides the container, while release, called from MainActivity.onDestroy, detaches it
 * from the window so the next showAd rebuilds everything for the current activity.
 */
package com.zenbevio.www;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

/**
 * The banner slot at the bottom of the window. Like TemplateAdViewModel all state is static; the
 * container is attached to the current activity's window on its first showAd.
 */
public class BannerActivity {

    private static String TAG = "test banner";

    private static MMAdTemplate mAdTemplate;
    /**
     * Null until the first request and again after release; its context records which activity's
     * window it belongs to.
     */
    private static FrameLayout mAdContainer;

    public static void showAd() {
        // View and window-manager work must run on the UI thread, so this can be called from any
        // thread.
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        });
    }

    public static void destroyAd() {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before any showAd the container is null and this does nothing.
                if (mAdContainer != null) {
                    mAdContainer.removeAllViews();
                    mAdContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Takes the banner off the window of the activity being destroyed; the next showAd attaches a
     * new one.
     */
    static void release() {
        if (mAdContainer != null) {
            // The container was added through the window manager, not into the content view, so it
            // is removed the same way.
            MainActivity.activity.getWindowManager().removeView(mAdContainer);
            mAdTemplate.onDestroy();
            // Nulling the container makes the next requestAd call init again.
            mAdContainer = null;
        }
    }

    private static void init() {
        mAdContainer = new FrameLayout(MainActivity.activity);

        // Full width, natural height, at the bottom; FLAG_NOT_FOCUSABLE keeps key input and focus
        // with the activity's own window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        MainActivity.activity.getWindowManager().addView(mAdContainer, params);

        // A new template goes with each new container and is built against the same activity.
        mAdTemplate = new MMAdTemplate(MainActivity.activity, PayConstants.Banner_ID);
        mAdTemplate.onCreate();
    }

    private static void requestAd() {
        // Rebuilds when nothing is attached yet or when the activity has changed since the
        // container was made, so no ad is loaded into an earlier activity's container.
        if (mAdContainer == null || mAdContainer.getContext() != MainActivity.activity) {
            init();
        }
        MMAdConfig adConfig = new MMAdConfig();
        // Asks for a 640 by 100 image, a 6.4 to 1 banner shape.
        adConfig.imageWidth = 640;
        adConfig.imageHeight = 100;
        // The ad renders into this container, which is how it ends up at the bottom of the window.
        adConfig.setTemplateContainer(mAdContainer);
        mAdTemplate.load(adConfig, new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> ads) {
                Log.e(TAG, "onTemplateAdLoaded");
                // A null or empty result leaves any current banner as it is.
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                // One banner at a time: the one shown before gives way to the new one.
                mAdContainer.removeAllViews();
                mAdContainer.setVisibility(View.VISIBLE);
                // Only the first ad of the list is shown.
                ads.get(0).showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.e(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdRenderFailed() {
                        Log.e(TAG, "onAdRenderFailed");
                    }

                    @Override
                    public void onError(MMAdError error) {
                        Log.e(TAG, "onError:" + error.errorCode + "msg = " + error.errorMessage);
                    }

                    @Override
                    public void onAdShow() {
                        Log.e(TAG, "onAdShow");
                    }

                    @Override
                    public void onAdClicked() {
                        Log.e(TAG, "onAdClicked");
                    }

                    @Override
                    public void onAdDismissed() {
                        Log.e(TAG, "onAdDismissed");
                    }
                });
            }

            @Override
            public void onTemplateAdLoadError(MMAdError error) {
                // A failed load leaves the container as it was, visible or hidden.
                Log.e(TAG, "onTemplateAdLoadError:" + error.errorCode + "msg = " + error.errorMessage);
            }
        });
    }
}
