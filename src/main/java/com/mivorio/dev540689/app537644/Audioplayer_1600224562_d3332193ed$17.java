package com.mivorio.dev540689.app537644;

final class Audioplayer_1600224562_d3332193ed$17 implements InfoListener {
    final Audioplayer_1600224562_d3332193ed this$0;
    final AudioItem val$item;

    Audioplayer_1600224562_d3332193ed$17(Audioplayer_1600224562_d3332193ed this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens with the track details.
        this.this$0.removeDialog(3);
        Audioplayer_1600224562_d3332193ed.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // With null trackInfo, artist, album and year are blanked. Title and description always
        // come from the item, and shoutcast is always cleared.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1600224562_d3332193ed.access$5100(this.this$0);
        // The flag is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        Audioplayer_1600224562_d3332193ed.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
