package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * Fills the activity's info fields from the result, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1595938951_85332abc74$17 implements TrackInfoListener {
   final Audioplayer_1595938951_85332abc74 outer;
   final AudioItem item;

   Audioplayer_1595938951_85332abc74$17(Audioplayer_1595938951_85332abc74 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audioplayer_1595938951_85332abc74.access$5300(this.outer);
      this.outer.infoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year blank.
      if (info != null) {
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
         this.outer.infoYear = info.year;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }

      // The comment field is always cleared, whatever info holds.
      this.outer.infoComment = "";
      this.outer.infoUrl = this.item.location;
      Audioplayer_1595938951_85332abc74.access$5100(this.outer);
      // Set before showDialog(2), after every info field is filled.
      this.outer.trackInfoReady = true;
      Audioplayer_1595938951_85332abc74.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
