package net.fenmeno.clipnotes;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The source video's own frame times, read with {@link MediaExtractor} (samples only; the
 * decoder is never touched), and GIF frame-delay planning built on top of them.
 * <p>
 * The plan schedules the nearest genuine frame at each grid tick and carries the source
 * spacing as the GIF delay.
 */
final class Pts {
    private Pts() {
    }

    /**
     * Frame presentation times from the sync sample before startUs - 1s up to endUs + 1s,
     * sorted ascending; null if no video track could be read or fewer than two samples
     * were found. The read extends past the range so the nearest frame to either edge is
     * found.
     */
    static long[] read(Context ctx, Uri source, long startUs, long endUs) {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(ctx, source, null);
            int track = -1;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0) return null;
            ex.selectTrack(track);
            // Seek to the sync sample before the pre-roll point.
            ex.seekTo(Math.max(0, startUs - 1_000_000), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ArrayList<Long> ts = new ArrayList<>();
            while (true) {
                long t = ex.getSampleTime();
                if (t < 0 || t > endUs + 1_000_000) break;
                ts.add(t);
                if (ts.size() > 20_000 || !ex.advance()) break;   // ~10 min at 33 fps; plenty
            }
            if (ts.size() < 2) return null;
            long[] out = new long[ts.size()];
            for (int i = 0; i < out.length; i++) out[i] = ts.get(i);
            Arrays.sort(out);
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            ex.release();
        }
    }

    /** A GIF frame plan: source presentation times (us) and per-frame delays (hundredths). */
    static final class Plan {
        final long[] timesUs;
        final int[] delaysCs;

        Plan(long[] timesUs, int[] delaysCs) {
            this.timesUs = timesUs;
            this.delaysCs = delaysCs;
        }
    }

    /**
     * Pick the source frame nearest each target grid tick in [startUs, endUs), capped at
     * {@code maxFrames}, de-duplicated. Returns null to mean "use the plain time grid".
     */
    static Plan plan(long[] ptsUs, long startUs, long endUs, int fps, int maxFrames) {
        if (ptsUs == null || ptsUs.length < 2 || endUs <= startUs || fps <= 0) return null;
        ArrayList<Long> picked = new ArrayList<>();
        long stepUs = 1_000_000L / fps;
        for (long t = startUs; t < endUs && picked.size() < maxFrames; t += stepUs) {
            int i = Arrays.binarySearch(ptsUs, t);
            if (i < 0) {
                int ins = -i - 1;
                if (ins >= ptsUs.length) i = ptsUs.length - 1;
                else if (ins == 0) i = 0;
                else i = (t - ptsUs[ins - 1] <= ptsUs[ins] - t) ? ins - 1 : ins;
            }
            long pick = ptsUs[i];
            if (pick < startUs - stepUs / 2 || pick >= endUs) continue;
            if (!picked.isEmpty() && picked.get(picked.size() - 1) == pick) continue;
            picked.add(pick);
        }
        if (picked.size() < 2) return null;
        long[] times = new long[picked.size()];
        for (int i = 0; i < times.length; i++) times[i] = picked.get(i);
        // Each frame plays until the next source frame; delays are rounded against the
        // running total from the first frame, so rounding error doesn't accumulate.
        int[] delays = new int[times.length];
        long acc = 0, originUs = times[0];
        for (int i = 0; i < delays.length; i++) {
            long nextUs = i + 1 < times.length ? times[i + 1] : Math.max(times[i] + stepUs, endUs);
            int step = (int) Math.max(2, Math.min(65535, Math.round((nextUs - originUs) / 10_000.0) - acc));
            delays[i] = step;
            acc += step;
        }
        return new Plan(times, delays);
    }
}
