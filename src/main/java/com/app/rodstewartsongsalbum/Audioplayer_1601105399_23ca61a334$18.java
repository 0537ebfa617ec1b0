package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105399_23ca61a334$18 implements Runnable {

    final Audioplayer_1601105399_23ca61a334 outer;
    final AudioItem item;
    
    Audioplayer_1601105399_23ca61a334$18(Audioplayer_1601105399_23ca61a334 playlistView, AudioItem item) {
    	outer = playlistView;
    	this.item = item;
    }
    
    @Override
	public final void run() {
        
        // Used when no track info is available. Only the title and location come from the item,
        // and the other fields are emptied.
        outer.removeDialog(3);
        outer.stopTrackLoading();
        outer.cancelTrackLoadTimer();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        
        outer.removeInfoDialog();
        
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
