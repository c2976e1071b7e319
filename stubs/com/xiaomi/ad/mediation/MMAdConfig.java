// Stand-in for the ad SDK's MMAdConfig: the ad service is not rebuilt here.
package com.xiaomi.ad.mediation;

import android.view.ViewGroup;

public class MMAdConfig {
    public int imageWidth;
    public int imageHeight;
    private ViewGroup mTemplateContainer;

    public void setTemplateContainer(ViewGroup container) {
        mTemplateContainer = container;
    }

    public ViewGroup getTemplateContainer() {
        return mTemplateContainer;
    }
}
