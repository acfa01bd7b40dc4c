/*
 * Runnable that clears the pending metadata lookup on Audio278132 and fills its info fields from
 * the AudioItem alone. Artist, album, year and stream text become empty strings, and the fetch
 * dialog is swapped for TRACK_INFO_DIALOG.
 */
package com.solvivel.laguromantis.rockterkeren;

/**
 * Fallback that shows the info dialog with only title and description.
 */
final class Audio278132_ItemInfoFallback implements Runnable
{
  final Audio278132 audio;
  final AudioItem item;

  Audio278132_ItemInfoFallback(Audio278132 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio278132.FETCH_DIALOG);
    // Both references are cleared before any field changes, so the lookup counts as finished by
    // the time the dialog opens.
    this.audio.metadataTask = null; this.audio.pendingItem = null;
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.item.description;
    this.audio.infoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio278132.TRACK_INFO_DIALOG);
  }
}
