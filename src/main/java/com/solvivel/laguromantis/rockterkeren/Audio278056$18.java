package com.solvivel.laguromantis.rockterkeren;

/**
 * Fallback that shows the info dialog with only title and description. Unlike the track-info
 * callback, state is saved before the fields are filled.
 */
final class Audio278056$18 implements Runnable
{
  final Audio278056 audio;
  final AudioItem item;

  Audio278056$18(Audio278056 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.causeBreak();
    this.audio.savePlaybackState();
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    this.audio.refreshTrackInfo();
    this.audio.infoDialogShown = true;
    this.audio.showDialog(2);
  }
}
