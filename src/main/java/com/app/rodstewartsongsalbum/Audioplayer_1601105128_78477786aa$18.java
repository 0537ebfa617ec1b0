package com.app.rodstewartsongsalbum;

/**
 * Same result as the callback with null info: empty artist, album and genre, item title and
 * description, then dialog 2.
 */
final class Audioplayer_1601105128_78477786aa$18 implements java.lang.Runnable {
    final com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa activity;
    final com.app.rodstewartsongsalbum.AudioItem item;

    Audioplayer_1601105128_78477786aa$18(final com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa activity, final com.app.rodstewartsongsalbum.AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackLoading();
        // Unlike the callback, the timer is cancelled before the fields are filled.
        this.activity.cancelTrackLoadTimer();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.removeInfoDialog();
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
