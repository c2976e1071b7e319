// Stand-in for the ad SDK's MMAdError: the ad service is not rebuilt here.
package com.xiaomi.ad.mediation;

public class MMAdError {
    public int errorCode;
    public String errorMessage;

    public MMAdError(int errorCode) {
        this.errorCode = errorCode;
    }
}
