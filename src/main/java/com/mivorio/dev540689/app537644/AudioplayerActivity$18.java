package com.mivorio.dev540689.app537644;

/**
 * Used when no track info is available. Opens dialog 2 with only the item's title and description,
 * every other field blank.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        AudioplayerActivity.access$5300(this.owner);
        AudioplayerActivity.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        AudioplayerActivity.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
