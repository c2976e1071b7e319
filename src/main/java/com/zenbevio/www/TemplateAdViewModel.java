/*
 * Shows a template ad from the mediation SDK in a centred overlay window over
 * MainActivity.activity, bringing back BannerActivity's banner in landscape when no template ad is
 * showing and destroying it once one is on screen. Init must run first: it builds the hidden
 * container, adds it to the window manager and creates the MMAdTemplate that requestAd and Destroy
 * use. showAd checks static flags, including those of the interstitial and reward-video classes.
 * If they allow it, requestAd loads on the UI thread and show displays the first returned ad.
 * Display callbacks update showSuc, and a dismissal blocks new shows for 30 seconds through bShow.
 */
package com.zenbevio.www;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.lifecycle.MutableLiveData;

import com.zenbevio.www.util.UiHelper;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

public class TemplateAdViewModel extends Activity {

    private static String TAG         = "test native";

    /**
     * Set by Init; requestAd and Destroy throw NullPointerException if Init has not run.
     */
    private static MMAdTemplate mAdTemplate;

    /**
     * Added to the window once by Init and left GONE until show makes it visible.
     */
    private static FrameLayout mAdContainer;
    private static ViewManager mWindowManager;
    private static int AD_PADDING_SIZE_BIG    = 0;
    private static int AD_PADDING_SIZE_MIDDLE = 50;
    private static int AD_PADDING_SIZE_SMALL  = 100;
    /**
     * Padding applied on all four sides before each load; Init sets it to AD_PADDING_SIZE_BIG,
     * which is 0.
     */
    private static int mSize;
    private static MutableLiveData<MMTemplateAd> mAd      = new MutableLiveData<>();
    private static MutableLiveData<MMAdError>    mAdError = new MutableLiveData<>();
    /**
     * False for 30 seconds after a dismissal, during which showAd skips loading.
     */
    private static boolean bShow = true;
    /**
     * True from onAdShow until a render failure, error or dismissal.
     */
    public static boolean showSuc = false;



    public static void Init(){

        // container params
        ViewGroup.LayoutParams adContainerParams = new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mAdContainer = new FrameLayout(MainActivity.activity);
        mAdContainer.setLayoutParams(adContainerParams);
        mAdContainer.setVisibility(View.GONE);

        // window params
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        // Both orientations keep FLAG_NOT_FOCUSABLE so the overlay does not take key focus;
        // landscape adds fullscreen, portrait translucent navigation.
        if (UiHelper.isLandscape(MainActivity.activity)) {
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        // wm
        mWindowManager = (WindowManager) MainActivity.activity.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mAdContainer, params);

        // init ad
        mAdTemplate = new MMAdTemplate(MainActivity.activity, PayConstants.Native_ID);
        // onCreate is called right after construction, before any load.
        mAdTemplate.onCreate();
        mSize = AD_PADDING_SIZE_BIG;

    }

    /**
     * Undoes Init when the activity it was made for is destroyed: the container leaves the window
     * and the template is destroyed, so neither keeps the activity.
     */
    public static void Destroy(){
        mWindowManager.removeView(mAdContainer);
        mAdTemplate.onDestroy();
    }

    public static void showAd(){

            // Another ad on screen, or the post-dismissal cooldown, stops a new load; in landscape
            // the banner is shown in its place.
            if(!bShow || FullScreenInterstitialViewModel.showSuc || RewardVideoAdViewModel.showSuc) {
                if(UiHelper.isLandscape(MainActivity.activity)) {
                    BannerActivity.showAd();
                }
                return;
            }

            // The load is posted to the UI thread because requestAd changes the container view's
            // padding.
            MainActivity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestAd();
                }
            });
    }

    private static void requestAd() {
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.imageWidth = 1080;
        adConfig.imageHeight = 1920;
        mAdContainer.setPadding(mSize, mSize, mSize, mSize);

        adConfig.setTemplateContainer(mAdContainer);
        mAdTemplate.load(adConfig, new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> ads) {
                Log.e(TAG, "onTemplateAdLoaded");
                // Only the first ad is used; a null or empty list is reported as error code -100.
                if(ads!=null && !ads.isEmpty()){
                    mAd.setValue(ads.get(0));
                    show();
                }else{
                    mAdError.setValue(new MMAdError(-100));
                }

            }

            @Override
            public void onTemplateAdLoadError(MMAdError error) {
                Log.e(TAG, "onTemplateAdLoadError:"+error.errorCode+"msg = "+error.errorMessage);
                mAdError.setValue(error);
            }
        });
    }

    private static void show(){
            // The other ad types' flags are checked again because they may have changed since
            // showAd checked them before the load; if one is set, the loaded ad is not shown.
            if(FullScreenInterstitialViewModel.showSuc)
                return;

            if(RewardVideoAdViewModel.showSuc)
                return ;

            mAdContainer.setVisibility(View.VISIBLE);
            mAd.getValue().showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                @Override
                public void onAdLoaded() {
                    Log.e(TAG, "onAdLoaded");
                }

                @Override
                public void onAdRenderFailed() {
                    Log.e(TAG, "onAdRenderFailed");
                    showSuc = false;

                    if(UiHelper.isLandscape(MainActivity.activity)) {
                        BannerActivity.showAd();
                    }
                }

                @Override
                public void onError(MMAdError error) {
                    Log.e(TAG, "onError:"+error.errorCode+"msg = "+error.errorMessage);
                    showSuc = false;

                    if(UiHelper.isLandscape(MainActivity.activity)) {
                        BannerActivity.showAd();
                    }
                }

                @Override
                public void onAdShow() {
                    Log.e(TAG, "onAdShow");
                    // In landscape the banner is destroyed while this ad is visible, and the
                    // failure, error and dismissal callbacks bring it back.
                    showSuc = true;

                    if(UiHelper.isLandscape(MainActivity.activity)) {
                        BannerActivity.destroyAd();
                    }
                }

                @Override
                public void onAdClicked() {
                    Log.e(TAG, "onAdClicked");
                }

                @Override
                public void onAdDismissed() {
                    Log.e(TAG, "onAdDismissed");
                    showSuc = false;
                    bShow = false;

                    // The no-argument Handler binds to the looper of the thread running this
                    // callback; after 30000 ms bShow is restored so showAd may load again.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            bShow = true;
                        }
                    }, 30000);

                    if(UiHelper.isLandscape(MainActivity.activity)) {
                        BannerActivity.showAd();
                    }
                }
            });
    }




}
