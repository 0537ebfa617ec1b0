package com.app.rodstewartsongsalbum;

final class Audioplayer_1601105439_670cbbc845$16 implements com.app.rodstewartsongsalbum.TrackLoader.LoadListener {

	final Audioplayer_1601105439_670cbbc845 this$0;
	Audioplayer_1601105439_670cbbc845$16(Audioplayer_1601105439_670cbbc845 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void onLoaded(LoadResult loadresult) {
		// Passes back the item this listener was created for along with the result.
		this$0.handleLoadResult(item, loadresult);
	}

	@Override
	public final void onError(String s, int status) {
		// Keep the message for the statuses -1 and -3
		if (status == (-1) || status == (-3)) {
			// For any other status the previous message is left unchanged.
			this$0.statusMessage = s;
		}
	}
}
