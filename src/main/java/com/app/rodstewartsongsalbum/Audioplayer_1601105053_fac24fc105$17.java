package com.app.rodstewartsongsalbum;

/**
 * Fills the owner's track fields from the result for audioItem, then shows dialog 2.
 */
final class Audioplayer_1601105053_fac24fc105$17 implements TrackInfoCallback
{
    final Audioplayer_1601105053_fac24fc105 owner;
    final AudioItem val$audioItem;
    
    Audioplayer_1601105053_fac24fc105$17(final Audioplayer_1601105053_fac24fc105 owner, final AudioItem val$audioItem) {
        this.owner = owner;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onTrackInfo(final ItemInfo itemInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.stopTrackLoading();
        this.owner.trackTitle = this.val$audioItem.title;
        // With no info, artist, album and year are blanked so nothing from a previous track
        // remains shown.
        if (itemInfo != null) {
            this.owner.trackArtist = itemInfo.artist;
            this.owner.trackAlbum = itemInfo.album;
            this.owner.trackYear = itemInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackUrl = this.val$audioItem.location;
        this.owner.removeInfoDialog();
        // Set before showDialog(2).
        this.owner.showingTrackInfo = true;
        this.owner.cancelTrackLoadTimer();
        this.owner.showDialog(2);
    }
}
