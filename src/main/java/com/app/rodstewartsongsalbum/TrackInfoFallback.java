/*
 * A Runnable that fills the owner activity's info fields from the item alone: title and location
 * are kept while artist, album, genre and comment are blanked. It stops the track load and its
 * timer first, then marks the info ready and shows dialog 2.
 */
package com.app.rodstewartsongsalbum;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audioplayer_1601105090_cd3b1cf58b owner;

    TrackInfoFallback(final Audioplayer_1601105090_cd3b1cf58b activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackLoading();
        owner.cancelTrackLoadTimer();
        owner.itemTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.itemUrl = item.location;
        owner.removeInfoDialog();
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
