package com.ixlerel.dev5495.app636482;

import android.content.Context;
import android.content.Intent;

/**
 * An activity intent held back until the interstitial step hands it over.
 */
final class DeferredIntent {

    private final Context context;
    private final Intent intent;

    DeferredIntent(final Context context, final Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    void start() {
        context.startActivity(intent);
    }
}
