/*
 * Runnable that ends an item lookup on Audio278151 by dropping infoLoadTask and trackInfoItem. It
 * then fills the track info fields from the AudioItem alone and swaps DIALOG_GETTING_TRACK_INFO
 * for DIALOG_TRACK_INFO.
 */
package com.solvivel.laguromantis.rockterkeren;

final class Audio278151_ItemInfoFallback implements Runnable
{
	final Audio278151 audio;
	final AudioItem item;
	Audio278151_ItemInfoFallback(Audio278151 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the item's own title and description with the other fields blank.
		audio.removeDialog(Audio278151.DIALOG_GETTING_TRACK_INFO);
		audio.infoLoadTask = null; audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll resets so the dialog opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio278151.DIALOG_TRACK_INFO);
	}
}
