package com.priratra.djbarbiegirltiktok.terbaruoffline;

final class Audioplayer_1595933943_f547d2a9a3$16 implements TrackLoader.TrackLoadListener {
    final Audioplayer_1595933943_f547d2a9a3 activity;
    final AudioItem item;

    Audioplayer_1595933943_f547d2a9a3$16(Audioplayer_1595933943_f547d2a9a3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult) {
        Audioplayer_1595933943_f547d2a9a3.access$3300(activity, item, trackResult);
    }

    @Override
    public final void onTrackLoadFailed(String s, int code) {
        // Only codes -3 and -1 record the message; every other failure code is ignored.
        if (code == -3 || code == -1) {
            activity.trackLoadError = s;
        }
    }
}
