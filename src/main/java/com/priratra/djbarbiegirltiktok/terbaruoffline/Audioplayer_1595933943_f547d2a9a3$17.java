package com.priratra.djbarbiegirltiktok.terbaruoffline;

final class Audioplayer_1595933943_f547d2a9a3$17 implements TrackInfoListener {
    final Audioplayer_1595933943_f547d2a9a3 activity;
    final AudioItem item;

    Audioplayer_1595933943_f547d2a9a3$17(Audioplayer_1595933943_f547d2a9a3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audioplayer_1595933943_f547d2a9a3.access$5300(activity);
        activity.infoTitle = item.title;
        // A null trackInfo still opens the info dialog, with artist, album and genre left empty.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment field is always cleared; no comment is ever filled in here.
        activity.infoComment = "";
        activity.infoLocation = item.location;
        Audioplayer_1595933943_f547d2a9a3.access$5100(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1595933943_f547d2a9a3.access$5500(activity);
        activity.showDialog(2);
    }
}
