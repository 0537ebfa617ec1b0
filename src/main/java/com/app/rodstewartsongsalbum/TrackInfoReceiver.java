/*
 * Receives fetched track info and copies it onto the owner activity, then shows dialog 2 the same
 * way as the fallback, except that the load timer is cancelled only after the info is marked
 * ready.
 */
package com.app.rodstewartsongsalbum;

final class TrackInfoReceiver implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1601105090_cd3b1cf58b owner;

    TrackInfoReceiver(final Audioplayer_1601105090_cd3b1cf58b activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final ItemInfo itemInfo) {
        owner.removeDialog(3);
        owner.stopTrackLoading();
        owner.itemTitle = item.title;
        // A null ItemInfo still shows the dialog, with artist, album and genre empty; the comment
        // is emptied in every case.
        if (itemInfo != null) {
            owner.infoArtist = itemInfo.artist;
            owner.infoAlbum = itemInfo.album;
            owner.infoGenre = itemInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.itemUrl = item.location;
        owner.removeInfoDialog();
        owner.infoReady = true;
        owner.cancelTrackLoadTimer();
        owner.showDialog(2);
    }
}
