package com.mivorio.dev540689.app537644;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast instead of opening the track info
 * dialog.
 */
final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity owner;

    AudioplayerActivity$19(AudioplayerActivity activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
