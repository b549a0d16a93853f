/*
 * Stand-in for Chartboost's ad SDK: no ad can be fetched here, so nothing is cached or shown.
 */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
    private static Chartboost shared;

    public static Chartboost sharedChartboost() {
        if (shared == null) {
            shared = new Chartboost();
        }
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    // true when an ad was open and is closed by back
    public boolean onBackPressed() {
        return false;
    }

    public void startSession() {
    }

    public void showInterstitial() {
    }

    public void showInterstitial(String location) {
    }

    public void cacheInterstitial() {
    }

    public void cacheInterstitial(String location) {
    }

    public boolean hasCachedInterstitial() {
        return false;
    }

    public boolean hasCachedInterstitial(String location) {
        return false;
    }

    public void showMoreApps() {
    }
}
