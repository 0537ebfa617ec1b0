package com.app.rodstewartsongsalbum;

/**
 * Fills the activity's track-info fields for one item and shows dialog 2.
 */
final class Audioplayer_1601105128_78477786aa$17 implements com.app.rodstewartsongsalbum.TrackInfoCallback {
    final com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa activity;
    final com.app.rodstewartsongsalbum.AudioItem item;

    Audioplayer_1601105128_78477786aa$17(final com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa activity, final com.app.rodstewartsongsalbum.AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final com.app.rodstewartsongsalbum.ItemInfo info) {
        // Dialog 3 is closed and the load stopped before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.stopTrackLoading();
        this.activity.trackInfoTitle = this.item.title;
        // With null info, artist, album and genre become "" rather than null. Title and
        // description always come from the item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoGenre = info.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.removeInfoDialog();
        // Set only after the old info dialog is dropped, so that dialog 2 is built from the
        // fields set.
        this.activity.trackInfoLoaded = true;
        this.activity.cancelTrackLoadTimer();
        this.activity.showDialog(2);
    }
}
