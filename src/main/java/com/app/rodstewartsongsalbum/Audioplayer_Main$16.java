package com.app.rodstewartsongsalbum;

final class Audioplayer_Main$16
        implements TrackLoader.LoadListener
{
    final AudioItem audioItem;
    final Audioplayer_Main  owner;

    Audioplayer_Main$16(final Audioplayer_Main audioplayerMain, final AudioItem audioitem)
    {
        owner = audioplayerMain;
        audioItem = audioitem;
    }
    
    @Override
    public final void onLoaded(final LoadResult result)
    {
        // Forwards the result to the owner together with the item captured when this listener was
        // created.
        owner.handleLoadResult(audioItem, result);
    }

    @Override
    public final void onError(final String warning, final int code) {
        // Only these two codes set the owner's errorMessage. Any other warning is dropped.
        if (code == -3 || code == -1) {
            owner.errorMessage = warning;
        }
    }
}
