package com.zenbevio.www;

public class FullScreenInterstitialViewModel {

    /** True while an interstitial ad shows. */
    public static boolean showSuc = false;
}
