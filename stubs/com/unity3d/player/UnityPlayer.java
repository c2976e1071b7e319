// Stand-in for the Unity engine's player: the engine is not rebuilt here. It is a plain view that
// records what the soft keyboard hands over instead of passing it to native code.
package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    String inputString;
    boolean softInputClosed;
    boolean softInputReset;

    public UnityPlayer(Context context) {
        super(context);
    }

    /** A task run on the main thread against this player. */
    abstract class d implements Runnable {
        @Override
        public final void run() {
            a();
        }

        public abstract void a();
    }

    /** The soft keyboard reports its text, its status (1: closed) and whether to reset. */
    public void reportSoftInputStr(String text, int status, boolean reset) {
        new Handler(Looper.getMainLooper()).post(new UnityPlayerClosure11(this, reset, text, status));
    }

    void nativeSetInputString(String text) {
        inputString = text;
    }

    void nativeSoftInputClosed() {
        softInputClosed = true;
    }

    static void access$28400(UnityPlayer player) {
        player.softInputReset = true;
    }
}
