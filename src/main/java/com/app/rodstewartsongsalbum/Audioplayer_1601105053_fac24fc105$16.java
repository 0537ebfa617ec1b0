package com.app.rodstewartsongsalbum;

/**
 * Listener for loading nextItem. The result goes back to the owner together with that item.
 */
final class Audioplayer_1601105053_fac24fc105$16 implements TrackLoader.LoadListener
{
    final Audioplayer_1601105053_fac24fc105 owner;
    final AudioItem val$nextItem;
    
    Audioplayer_1601105053_fac24fc105$16(final Audioplayer_1601105053_fac24fc105 owner, final AudioItem val$nextItem) {
        this.owner = owner;
        this.val$nextItem = val$nextItem;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 store the message in the owner. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.owner.errorMessage = s;
        }
    }
    
    @Override
    public final void onLoaded(final LoadResult loadResult) {
        this.owner.handleLoadResult(this.val$nextItem, loadResult);
    }
}
