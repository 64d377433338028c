/*
 * Declares a BroadcastReceiver whose onReceive ignores both the context and the intent given.
 */
package com.mivorio.dev540689.app537644;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives broadcasts without acting on them.
public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
