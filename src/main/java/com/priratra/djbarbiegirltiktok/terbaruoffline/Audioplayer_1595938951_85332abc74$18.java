package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * Fallback that opens dialog 2 with only title and url, leaving all other info fields blank.
 */
final class Audioplayer_1595938951_85332abc74$18 implements Runnable {
   final Audioplayer_1595938951_85332abc74 outer;
   final AudioItem item;

   Audioplayer_1595938951_85332abc74$18(Audioplayer_1595938951_85332abc74 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1595938951_85332abc74.access$5300(this.outer);
      // Here access$5500 runs before the fields and trackInfoReady are set, unlike the listener
      // path.
      Audioplayer_1595938951_85332abc74.access$5500(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoComment = "";
      this.outer.infoUrl = this.item.location;
      Audioplayer_1595938951_85332abc74.access$5100(this.outer);
      this.outer.trackInfoReady = true;
      this.outer.showDialog(2);
   }
}
