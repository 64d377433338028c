package com.mivorio.dev540689.app537644;

final class Audioplayer_1600224562_d3332193ed$18 implements Runnable {
    final Audioplayer_1600224562_d3332193ed this$0;
    final AudioItem val$item;

    Audioplayer_1600224562_d3332193ed$18(Audioplayer_1600224562_d3332193ed this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback: dialog 2 shows only the item's title and description, with artist, album, year
        // and shoutcast left blank.
        this.this$0.removeDialog(3);
        Audioplayer_1600224562_d3332193ed.access$5300(this.this$0);
        Audioplayer_1600224562_d3332193ed.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1600224562_d3332193ed.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
