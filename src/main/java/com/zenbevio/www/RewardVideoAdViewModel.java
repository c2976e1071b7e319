package com.zenbevio.www;

public class RewardVideoAdViewModel {

    /** True while a reward video shows. */
    public static boolean showSuc = false;
}
