package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105439_670cbbc845$17 implements TrackInfoCallback {

	final Audioplayer_1601105439_670cbbc845 this$0;
	Audioplayer_1601105439_670cbbc845$17(Audioplayer_1601105439_670cbbc845 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(ItemInfo iteminfo) {
		// Dialog 3 shows the progress, dialog 2 the track info
		this$0.removeDialog(3);
		this$0.stopTrackLoading();
		
		this$0.infoTitle = item.title;
		// Without item info, artist, album and year become empty strings rather than null.
		if (iteminfo != null) {
			this$0.infoArtist = iteminfo.artist;
			this$0.infoAlbum = iteminfo.album;
			this$0.infoYear = iteminfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		this$0.removeInfoDialog();
		// Set only once every info field is set and the old info dialog dropped.
		this$0.trackInfoReady = true;
		this$0.cancelTrackLoadTimer();

		// The info dialog opens last, after all fields are set.
		this$0.showDialog(2);
	}
}
