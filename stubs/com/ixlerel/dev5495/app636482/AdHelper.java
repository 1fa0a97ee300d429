/*
 * Stand-in for the ad service, which is not rebuilt here: banners show nothing and the
 * interstitial step hands straight on to the deferred intent.
 */
package com.ixlerel.dev5495.app636482;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    static void loadAd(final Activity activity, final LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void refreshAds() {
    }

    static void showInterstitial(final Context context, final DeferredIntent next) {
        next.start();
    }
}
