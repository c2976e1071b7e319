// Stand-in for the ad SDK's MMTemplateAd: the ad service is not rebuilt here. Showing adds a
// placeholder, a blue box marked AD with a close button marked X, to the container.
package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdError;

/**
 * Only a container attached to a window gets the placeholder, else onAdRenderFailed fires;
 * otherwise onAdLoaded then onAdShow fire inside showAd, a tap reports onAdClicked, and close
 * removes the view before onAdDismissed; onError is never raised here.
 */
public class MMTemplateAd {

    public interface TemplateAdInteractionListener {
        void onAdLoaded();

        void onAdRenderFailed();

        void onError(MMAdError error);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }

    private final ViewGroup mContainer;

    MMTemplateAd(ViewGroup container) {
        mContainer = container;
    }

    public void showAd(final TemplateAdInteractionListener listener) {
        if (!mContainer.isAttachedToWindow()) {
            listener.onAdRenderFailed();
            return;
        }
        Context context = mContainer.getContext();
        final FrameLayout adView = new FrameLayout(context);
        adView.setBackgroundColor(Color.rgb(21, 101, 192));
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });

        TextView label = new TextView(context);
        label.setText("AD");
        label.setTextColor(Color.WHITE);
        label.setTextSize(32);
        label.setGravity(Gravity.CENTER);
        label.setPadding(48, 48, 48, 48);
        adView.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button close = new Button(context);
        close.setText("X");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContainer.removeView(adView);
                listener.onAdDismissed();
            }
        });
        adView.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        mContainer.addView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listener.onAdLoaded();
        listener.onAdShow();
    }
}
