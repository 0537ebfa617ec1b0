package com.app.rodstewartsongsalbum;

/**
 * A load listener bound to one item, so the result is handled for that item.
 */
final class Audioplayer_1601105166_07553a994f$16
    implements TrackLoader.LoadListener
{

    final Audioplayer_1601105166_07553a994f this$0;
    final AudioItem val$item;

    Audioplayer_1601105166_07553a994f$16(Audioplayer_1601105166_07553a994f activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        this$0.handleLoadResult(val$item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only the messages for error codes -3 and -1 are kept.
        if (errorCode == -3 || errorCode == -1)
        {
            // Replaces any earlier message. For other codes, the previous message is left
            // unchanged.
            this$0.trackErrorMessage = message;
        }
    }
}
