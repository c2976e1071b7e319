package com.zenbevio.www;

public class PayConstants {

    // Placeholder ad-unit ids; the real ones come from the ad platform.
    public static final String Native_ID = "template-ad-unit";
    public static final String Banner_ID = "banner-ad-unit";
}
