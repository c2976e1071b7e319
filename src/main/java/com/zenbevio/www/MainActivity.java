package com.zenbevio.www;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The launcher activity: shows the Unity player and sets up the template-ad slot.
 */
public class MainActivity extends Activity {

    /** The running activity, the context the ad slots use. */
    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        setContentView(new UnityPlayer(this));

        TemplateAdViewModel.Init();
    }

    @Override
    protected void onDestroy() {
        TemplateAdViewModel.Destroy();
        BannerActivity.release();
        super.onDestroy();
    }
}
