package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105439_670cbbc845$18 implements java.lang.Runnable {

	final Audioplayer_1601105439_670cbbc845 this$0;
	Audioplayer_1601105439_670cbbc845$18(Audioplayer_1601105439_670cbbc845 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void run() {
		// Dialog 3 shows the progress, dialog 2 the track info
		this$0.removeDialog(3);
		this$0.stopTrackLoading();
		// Here the timer is cancelled before the info fields are filled.
		this$0.cancelTrackLoadTimer();

		this$0.infoTitle = item.title;
		// This path has no item info, so artist, album and year are cleared.
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		this$0.removeInfoDialog();
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
