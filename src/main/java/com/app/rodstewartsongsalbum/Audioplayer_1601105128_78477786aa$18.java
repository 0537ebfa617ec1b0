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
        com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.dismissLoadingDialog(this.activity);
        // Unlike the callback, playback is reset before the fields are filled.
        com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.resetPlayback(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa.updateTrackDisplay(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
