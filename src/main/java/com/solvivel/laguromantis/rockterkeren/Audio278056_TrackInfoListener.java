package com.solvivel.laguromantis.rockterkeren;

final class Audio278056_TrackInfoListener implements TrackInfoListener
{
  final Audio278056 audio;
  final AudioItem item;

  Audio278056_TrackInfoListener(Audio278056 audio, AudioItem item)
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
    this.audio.removeDialog(Audio278056.FETCH_DIALOG);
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
    this.audio.infoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio278056.TRACK_INFO_DIALOG);
  }
}
