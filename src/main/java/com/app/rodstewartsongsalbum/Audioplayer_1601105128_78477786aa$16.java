package com.app.rodstewartsongsalbum;

/**
 * Forwards load results to the activity and keeps the message text for some message codes.
 */
final class Audioplayer_1601105128_78477786aa$16 implements TrackLoader.LoadListener {
    final com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa activity;
    final com.app.rodstewartsongsalbum.AudioItem item;

    Audioplayer_1601105128_78477786aa$16(final com.app.rodstewartsongsalbum.Audioplayer_1601105128_78477786aa activity, final com.app.rodstewartsongsalbum.AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final com.app.rodstewartsongsalbum.LoadResult result) {
        this.activity.handleLoadResult(item, result);
    }

    @Override
    public final void onError(final java.lang.String s, final int n) {
        // Only codes -3 and -1 store the text; every other code is dropped.
        if (n == -3 || n == -1) {
            this.activity.loadErrorMessage = s;
        }
    }
}
