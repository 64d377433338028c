package com.mivorio.dev540689.app537644;

/**
 * Stream info callback for item. The info is handed to the owning activity along with the item.
 */
final class AudioplayerActivity$16 implements com.mivorio.dev540689.app537644.StreamInfoTask.Listener {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(com.mivorio.dev540689.app537644.StreamInfo info) {
        AudioplayerActivity.access$3300(this.owner, this.item, info);
    }

    @Override
    public final void onStatus(String html, int position) {
        // Only statuses -3 and -1 store the html in lastBadHtml. Other positions are ignored.
        if (position == -3 || position == -1)
            this.owner.lastBadHtml = html;
        return;
    }
}
