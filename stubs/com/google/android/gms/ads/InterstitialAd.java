// Stand-in for Google Play services ads' InterstitialAd: it keeps the request it is given, which
// no ad server ever answers.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdRequest adRequest;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public boolean isLoading() {
        return adRequest != null;
    }
}
