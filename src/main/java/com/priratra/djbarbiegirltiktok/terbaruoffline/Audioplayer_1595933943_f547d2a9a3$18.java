package com.priratra.djbarbiegirltiktok.terbaruoffline;

final class Audioplayer_1595933943_f547d2a9a3$18 implements Runnable {
    final Audioplayer_1595933943_f547d2a9a3 activity;
    final AudioItem item;

    Audioplayer_1595933943_f547d2a9a3$18(Audioplayer_1595933943_f547d2a9a3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available: the same dialog opens with only title and location
        // filled in.
        activity.removeDialog(3);
        Audioplayer_1595933943_f547d2a9a3.access$5300(activity);
        Audioplayer_1595933943_f547d2a9a3.access$5500(activity);
        activity.infoTitle = item.title;
        // These are cleared so values from a previously shown track do not remain.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        Audioplayer_1595933943_f547d2a9a3.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
