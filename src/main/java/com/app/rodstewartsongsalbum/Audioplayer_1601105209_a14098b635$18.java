package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105209_a14098b635$18 implements Runnable {
    Audioplayer_1601105209_a14098b635$18(Audioplayer_1601105209_a14098b635 audioplayer_1601105209_a14098b635, AudioItem audioItem) {
        this.this$0 = audioplayer_1601105209_a14098b635;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the null-info path in $17. Here the timer is cancelled before the
        // fields are set rather than after showingTrackInfo.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackLoading();
        this.this$0.cancelTrackLoadTimer();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        this.this$0.removeInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
    
    final Audioplayer_1601105209_a14098b635 this$0;
    final AudioItem val$item;
}
