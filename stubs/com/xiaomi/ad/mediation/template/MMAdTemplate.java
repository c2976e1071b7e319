// Stand-in for the ad SDK's MMAdTemplate: the ad service is not rebuilt here. A load answers on the
// main thread with one placeholder ad bound to the config's container.
package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

public class MMAdTemplate {

    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> ads);

        void onTemplateAdLoadError(MMAdError error);
    }

    private final String mAdUnitId;

    public MMAdTemplate(Context context, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void load(MMAdConfig config, final TemplateAdListener listener) {
        final ViewGroup container = config.getTemplateContainer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdUnitId == null || mAdUnitId.isEmpty() || container == null) {
                    MMAdError error = new MMAdError(-1);
                    error.errorMessage = "no ad unit id or no template container";
                    listener.onTemplateAdLoadError(error);
                } else {
                    listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(container)));
                }
            }
        });
    }
}
