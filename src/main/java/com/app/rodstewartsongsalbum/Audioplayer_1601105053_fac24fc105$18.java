package com.app.rodstewartsongsalbum;

/**
 * Shows dialog 2 with only the title and URL of audioItem. All other track fields are blanked.
 */
final class Audioplayer_1601105053_fac24fc105$18 implements Runnable
{
    final Audioplayer_1601105053_fac24fc105 owner;
    final AudioItem val$audioItem;
    
    Audioplayer_1601105053_fac24fc105$18(final Audioplayer_1601105053_fac24fc105 owner, final AudioItem val$audioItem) {
        this.owner = owner;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.stopTrackLoading();
        this.owner.cancelTrackLoadTimer();
        this.owner.trackTitle = this.val$audioItem.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackUrl = this.val$audioItem.location;
        this.owner.removeInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
