// Stand-in for the ad SDK's AdView (com.google.android.gms.ads), which no registry here serves.
// It is a plain grey band that layouts inflate; it loads and shows no ad and uses no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBDBDBD);
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
