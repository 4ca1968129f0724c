// Stand-in for Google Play services ads' banner AdView: it keeps the request it is given, which no
// ad server ever answers. Like the real banner before an ad comes, it is an empty view group, 0 high.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdRequest adRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public boolean isLoading() {
        return adRequest != null;
    }
}
