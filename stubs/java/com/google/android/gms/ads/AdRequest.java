// Stand-in for the ad SDK's AdRequest (com.google.android.gms.ads), which no registry here serves.
// It carries nothing; AdView's stand-in loads no ad with it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
