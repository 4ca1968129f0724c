// Stand-in for Google Play services ads' AdRequest. No ad server can be had.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
