package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105209_a14098b635$17
implements TrackInfoCallback {
    Audioplayer_1601105209_a14098b635$17(Audioplayer_1601105209_a14098b635 audioplayer_1601105209_a14098b635, AudioItem audioItem) {
        this.this$0 = audioplayer_1601105209_a14098b635;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(ItemInfo info) {
        // Title and location always come from the captured item. info supplies only artist, album
        // and year.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackLoading();
        this.this$0.infoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            // A null info gives empty strings, not nulls.
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        this.this$0.removeInfoDialog();
        // Set before the dialog is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.cancelTrackLoadTimer();
        this.this$0.showDialog(2);
    }
    
    final Audioplayer_1601105209_a14098b635 this$0;
    final AudioItem val$item;
}
