package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105399_23ca61a334$17 implements TrackInfoCallback {

    final Audioplayer_1601105399_23ca61a334 outer;
    final AudioItem item;
    
    Audioplayer_1601105399_23ca61a334$17(Audioplayer_1601105399_23ca61a334 playlistView, AudioItem item) {
    	outer = playlistView;
    	this.item = item;
    }
    
    @Override
	public final void onTrackInfo(ItemInfo itemInfo) {
        
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.stopTrackLoading();

        outer.infoTitle = item.title;
        // A null itemInfo still shows the dialog, with empty fields, so values from a previous
        // track do not remain.
        if ( itemInfo != null ) {
            outer.infoArtist = itemInfo.artist;
            outer.infoAlbum = itemInfo.album;
            outer.infoYear = itemInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment is always cleared, even when itemInfo is present.
        outer.infoComment = "";
        outer.infoLocation = item.location;
    
        outer.removeInfoDialog();
        
        outer.showingTrackInfo = true;
        outer.cancelTrackLoadTimer();
        outer.showDialog(2);
    }

}
