/*
 * Turns a TrackInfo lookup result for one AudioItem into the state Audio278132 reads for
 * TRACK_INFO_DIALOG. The item always supplies the title and description.
 */
package com.solvivel.laguromantis.rockterkeren;

final class Audio278132_TrackInfoListener implements TrackInfoListener
{
  final Audio278132 audio;
  final AudioItem item;

  Audio278132_TrackInfoListener(Audio278132 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Fills the info fields from the looked-up track; a null result leaves artist, album and year
   * empty. The stream section is always cleared, and the track info dialog is shown last.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio278132.FETCH_DIALOG);
    // Both lookup references are dropped first, so the activity no longer treats this item as
    // pending once the dialog opens.
    this.audio.metadataTask = null; this.audio.pendingItem = null;
    this.audio.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoYear = trackInfo.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.item.description;
    // Resetting the scroll makes the new text start at the top of the dialog.
    this.audio.infoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio278132.TRACK_INFO_DIALOG);
  }
}
