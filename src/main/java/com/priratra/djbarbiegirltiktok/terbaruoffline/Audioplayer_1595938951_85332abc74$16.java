package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * Forwards track load results to the activity. Failures only record a message.
 */
final class Audioplayer_1595938951_85332abc74$16 implements TrackLoader.TrackLoadListener {
   final Audioplayer_1595938951_85332abc74 outer;
   final AudioItem item;

   Audioplayer_1595938951_85332abc74$16(Audioplayer_1595938951_85332abc74 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(TrackResult result) {
      Audioplayer_1595938951_85332abc74.access$3300(this.outer, this.item, result);
   }

   @Override
   public final void onTrackLoadFailed(String message, int code) {
      // Only codes -3 and -1 store the message. Every other failure code is ignored.
      if (code == -3 || code == -1) {
         this.outer.trackLoadError = message;
      }

   }
}
