package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.widget.Toast;

final class Audioplayer_1595938951_85332abc74$19 implements Runnable {
   final Audioplayer_1595938951_85332abc74 outer;

   Audioplayer_1595938951_85332abc74$19(Audioplayer_1595938951_85332abc74 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open behind the
      // message.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
