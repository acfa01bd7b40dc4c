/*
 * Forwards loaded stream metadata, with its item, to the activity's showTrackInfo; for error codes
 * -1 and -3 it stores the error message in lastBadHtml, and it ignores all other errors.
 */
package com.solvivel.laguromantis.rockterkeren;

/**
 * Load callback that hands the metadata for this item to the activity.
 */
final class Audio278056_ShoutcastListener implements ShoutcastMetadataTask.Listener {
  final Audio278056 audio;
  final AudioItem item;

  Audio278056_ShoutcastListener(Audio278056 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String error_message, int error_code)
  {
    switch (error_code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = error_message;
  }
}
