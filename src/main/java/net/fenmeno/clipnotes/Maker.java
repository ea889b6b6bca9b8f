package net.fenmeno.clipnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Turns a source video into a card: reads frames from the selected range, relays them
 * into an adaptive-palette GIF, and keeps the chosen still.
 * <p>
 * The worker {@link #make} is synchronous and meant to be called from a background
 * thread; progress is reported through a callback and cancellation through a flag the
 * caller flips from elsewhere.
 */
final class Maker {
    /** Longest span of the source that goes into one GIF. */
    static final long MAX_SPAN_MS = 15_000;

    /** Frame count is capped no matter what rate/span combination was asked for. */
    static final int MAX_FRAMES = 150;

    static final class Cancelled extends Exception {
        Cancelled() {
            super("cancelled");
        }
    }

    /** Reports percent-complete (0-100) and a short status line. */
    interface Progress {
        void at(int percent, String note);
    }

    private Maker() {
    }

    /** Rough GIF size estimate: a quarter byte per pixel per frame, at least 1 KB. */
    static long estimateBytes(int w, int h, int frames) {
        return Math.max(1024, (long) w * h * frames / 4);
    }

    static String kb(long bytes) {
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Encode {@code card} from {@code source}. The card's id names the files; {@code card}'s
     * fps may be lowered in place to respect the frame cap.
     */
    static void make(Context ctx, Uri source, Cards.Card card, Progress progress, AtomicBoolean cancelled)
            throws Exception {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(ctx, source);
            int codedW = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int codedH = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rot = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            boolean turned = "90".equals(rot) || "270".equals(rot);
            int vw = turned ? codedH : codedW, vh = turned ? codedW : codedH;

            File dir = Cards.dir(ctx, card.id);
            dir.mkdirs();

            // The stored still, a JPEG from the chosen instant.
            Bitmap still = mmr.getFrameAtTime(card.stillMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            if (still == null) throw new IllegalStateException("Couldn't read a frame at " + Cards.time(card.stillMs));
            try (FileOutputStream fos = new FileOutputStream(new File(dir, "still.jpg"))) {
                still.compress(Bitmap.CompressFormat.JPEG, 92, fos);
            }
            still.recycle();

            encode(ctx, source, mmr, vw, vh, card, new File(dir, "clip.gif"), progress, cancelled);
            Cards.save(ctx, card);
            progress.at(100, "Saved");
        } finally {
            mmr.release();
        }
    }

    /**
     * Encode one part of a stack from {@code source}. Unlike {@link #make} this writes no
     * card record and no cover still. Part size and frame rate follow the stack's card.
     */
    static void makePart(Context ctx, Uri source, Cards.Card card, Cards.Part part, Progress progress,
            AtomicBoolean cancelled) throws Exception {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(ctx, source);
            int codedW = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int codedH = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rot = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            boolean turned = "90".equals(rot) || "270".equals(rot);
            int vw = turned ? codedH : codedW, vh = turned ? codedW : codedH;

            // encode() reads width, fps and the span off the record, so present the part in
            // card terms: the part's own range, the card's size and rate.
            Cards.Card span = new Cards.Card();
            span.startMs = part.startMs;
            span.endMs = part.endMs;
            span.width = card.width;
            span.fps = card.fps > 0 ? card.fps : 10;
            encode(ctx, source, mmr, vw, vh, span, new File(Cards.dir(ctx, card.id), part.file), progress, cancelled);
            progress.at(100, "Saved");
        } finally {
            mmr.release();
        }
    }

    private static void encode(Context ctx, Uri source, MediaMetadataRetriever mmr, int vw, int vh, Cards.Card card,
            File target, Progress progress, AtomicBoolean cancelled) throws Exception {
        int w = Math.min(card.width, vw) & ~1;               // even dimensions
        int h = Math.max(2, Math.round((float) (w * vh) / vw)) & ~1;
        long spanMs = Math.min(MAX_SPAN_MS, Math.max(200, card.endMs - card.startMs));
        // Lower the rate if the requested one would blow past the frame cap.
        if (card.fps * spanMs / 1000 > MAX_FRAMES) {
            card.fps = Math.max(5, (int) (MAX_FRAMES * 1000 / spanMs));
        }
        long startUs = card.startMs * 1000L, endUs = (card.startMs + spanMs) * 1000L;

        // Frame times. If the source's own samples are readable, schedule the nearest
        // genuine frame to each grid tick and carry its real spacing as the GIF delay;
        // if not, fall back to a plain time grid.
        Pts.Plan plan = Pts.plan(Pts.read(ctx, source, startUs, endUs), startUs, endUs, card.fps, MAX_FRAMES);
        final int frames = plan != null ? plan.timesUs.length
                : Math.max(2, Math.min(MAX_FRAMES, (int) (spanMs * card.fps / 1000)));
        int[][] rgb = new int[frames][];

        // Size check before spending the effort: if frames won't fit here, fail in words.
        long projected = estimateBytes(w, h, frames);
        File parent = target.getParentFile();
        long freeHere = parent != null ? parent.getUsableSpace() : Long.MAX_VALUE;
        if (!Cards.roomFor(freeHere, projected)) {
            throw new IllegalStateException("Not enough free space for this GIF (about " + kb(projected)
                    + " needed, " + kb(freeHere) + " free). Free some space or pick a smaller size.");
        }

        // ---- pass 1: pull the frames out of the container ----
        for (int i = 0; i < frames; i++) {
            long usec = plan != null ? plan.timesUs[i] : (card.startMs + i * 1000L / card.fps) * 1000L;
            Bitmap f = mmr.getScaledFrameAtTime(usec, MediaMetadataRetriever.OPTION_CLOSEST, w, h);
            if (f == null) f = mmr.getScaledFrameAtTime(usec, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, w, h);
            if (f == null && i > 0) { rgb[i] = rgb[i - 1].clone(); if (cancelled.get()) throw new Cancelled(); continue; }
            if (f == null) throw new IllegalStateException("Couldn't read frame " + (i + 1));
            if (f.getWidth() != w || f.getHeight() != h) {
                Bitmap scaled = Bitmap.createScaledBitmap(f, w, h, true);
                f.recycle();
                f = scaled;
            }
            int[] px = new int[w * h];
            f.getPixels(px, 0, w, 0, 0, w, h);
            f.recycle();
            rgb[i] = px;
            if (cancelled.get()) throw new Cancelled();
            progress.at(5 + (i + 1) * 70 / frames,
                    "Reading frame " + (i + 1) + " of " + frames + "  \u00B7  GIF about " + kb(projected));
        }

        // ---- pass 2: palette + LZW + file, streamed straight to disk ----
        File tmp = new File(target.getPath() + ".tmp");
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmp), 65536)) {
            Gif gif = new Gif(bos, w, h, card.fps);
            gif.palette(rgb);
            for (int i = 0; i < frames; i++) {
                if (cancelled.get()) throw new Cancelled();
                if (plan != null) gif.frame(rgb[i], plan.delaysCs[i]);
                else gif.frame(rgb[i]);
                rgb[i] = null;                       // let the GC have the memory back
                bos.flush();
                progress.at(75 + (i + 1) * 24 / frames,
                        "Making the GIF: frame " + (i + 1) + " of " + frames + "  \u00B7  " + kb(tmp.length()));
            }
            gif.finish();
        }
        // Only a finished GIF replaces the target.
        if (!tmp.renameTo(target)) throw new IllegalStateException("Couldn't save the GIF");
    }
}
