/*
 * Passes load results from the track loader to the owner's handleLoadResult, tagged with the item
 * given at construction.
 */
package com.app.rodstewartsongsalbum;

final class TrackLoadListener implements TrackLoader.LoadListener {
    final AudioItem item;
    final Audioplayer_1601105090_cd3b1cf58b owner;

    TrackLoadListener(Audioplayer_1601105090_cd3b1cf58b activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        owner.handleLoadResult(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 keep the message in lastErrorMessage; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastErrorMessage = error;
        }
    }
}
