package com.mivorio.dev540689.app537644;

import android.widget.Toast;

final class Audioplayer_1600224562_d3332193ed$19 implements Runnable {
    final Audioplayer_1600224562_d3332193ed this$0;

    Audioplayer_1600224562_d3332193ed$19(Audioplayer_1600224562_d3332193ed this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // On failure, dialog 3 is removed and a long toast is shown instead of dialog 2.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
