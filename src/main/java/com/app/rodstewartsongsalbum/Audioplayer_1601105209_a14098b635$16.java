package com.app.rodstewartsongsalbum;

/**
 * Load listener tied to one item, captured when the listener is created.
 */
final class Audioplayer_1601105209_a14098b635$16
implements TrackLoader.LoadListener {
    Audioplayer_1601105209_a14098b635$16(Audioplayer_1601105209_a14098b635 audioplayer_1601105209_a14098b635, AudioItem audioItem) {
        this.this$0 = audioplayer_1601105209_a14098b635;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // Passes the captured item along with the result.
        this.this$0.handleLoadResult(this.val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message
        if (code != -3) {
            if (code != -1) {
                return;
            }
        }
        // This overwrites any earlier message. Other codes leave lastMessage unchanged.
        this.this$0.lastMessage = message;
    }
    
    final Audioplayer_1601105209_a14098b635 this$0;
    final AudioItem val$item;
}
