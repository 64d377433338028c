package com.mivorio.dev540689.app537644;

/**
 * Track info result for item. Fills the owner's track info fields and opens dialog 2.
 */
final class AudioplayerActivity$17 implements com.mivorio.dev540689.app537644.TrackInfoListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.mivorio.dev540689.app537644.TrackInfo info) {
        this.owner.removeDialog(3);
        AudioplayerActivity.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so an earlier track's values are never
        // shown. Title and description always come from item, and the Shoutcast field is always
        // cleared.
        if (info == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        } else {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        AudioplayerActivity.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        AudioplayerActivity.access$5500(this.owner);
        this.owner.showDialog(2);
        return;
    }
}
