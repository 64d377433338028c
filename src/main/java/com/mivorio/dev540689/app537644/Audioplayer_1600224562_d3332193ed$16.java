package com.mivorio.dev540689.app537644;

/**
 * Receives results of a stream info request made for val$item.
 */
final class Audioplayer_1600224562_d3332193ed$16 implements StreamInfoTask.Listener {
    final Audioplayer_1600224562_d3332193ed this$0;
    final AudioItem val$item;

    Audioplayer_1600224562_d3332193ed$16(Audioplayer_1600224562_d3332193ed this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onPlaylistLoaded(StreamInfo playlist) {
        Audioplayer_1600224562_d3332193ed.access$3300(this.this$0, this.val$item, playlist);
    }

    @Override
    public final void onLoadError(String errorDetail, int errorType) {
        // Only error types -3 and -1 keep their detail, in lastBadHtml. All other errors are
        // ignored.
        if (errorType == -3 || errorType == -1) {
            this.this$0.lastBadHtml = errorDetail;
        }
    }
}
