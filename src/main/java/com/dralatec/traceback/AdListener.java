package com.dralatec.traceback;

import com.dralatec.traceback.internal.AdEvent;

/** The app's listener for ads (set with DralatecTraceback.setAdListener); every callback does nothing until overridden. */
public class AdListener {
    public void onAdEvent(AdEvent event) {
    }

    public void adDisplayed(String placement, Advertising.AdType adType) {
    }

    public void adClosed(String placement, Advertising.AdType adType) {
    }
}
