package com.app.rodstewartsongsalbum;

/**
 * Listener for a track load started for one AudioItem. The item is kept so the result can
 * be matched to it.
 */
final class Audioplayer_1601105399_23ca61a334$16 implements TrackLoader.LoadListener {

    final Audioplayer_1601105399_23ca61a334 outer;
    final AudioItem item;
    
    Audioplayer_1601105399_23ca61a334$16(Audioplayer_1601105399_23ca61a334 playlistView, AudioItem item) {
    	outer = playlistView;
    	this.item = item;
    }
    
	@Override
	public final void onLoaded(LoadResult playlistResult) {
        outer.handleLoadResult(item, playlistResult);
	}

	@Override
	public final void onError(String localizedMessageId, int stateOrError) {
		
		// Only the codes -3 and -1 record the message. Other values leave lastErrorMessage
		// unchanged.
		if ( -3 == stateOrError || -1 == stateOrError ) {
			outer.lastErrorMessage = localizedMessageId;
		}
	}

}
