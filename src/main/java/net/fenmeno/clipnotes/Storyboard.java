/*
 * Draws a card as one PNG: a header with the title, the source and the clip count, then a grid
 * with one frame per clip, each captioned with its time range and note. cols, cells and height
 * share the layout constants, so the bitmap is sized to hold exactly the cells that make draws
 * into. make decodes each clip image, takes the aspect from the first one that decodes, draws
 * everything and writes storyboard.png into the card's folder.
 */
package net.fenmeno.clipnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A card as a shareable still: the clip's frames in a grid with their time and note.
 *  {@link #make} renders it to a PNG. */
final class Storyboard {
    private Storyboard() {}

    static final int W = 1080, PAD = 36, GAP = 28, TITLE_H = 120, CAPTION_H = 150;

    /**
     * One column for a single clip, two for up to six clips, three beyond that.
     */
    static int cols(int n) { return n <= 1 ? 1 : (n <= 6 ? 2 : 3); }

    /** Frame rects for {@code n} clips of the given aspect (height / width). */
    static int[][] cells(int n, double aspect) {
        int cols = cols(n);
        // The width left after both side margins and the gaps between columns is split evenly;
        // with two columns, (1080 − 72 − 28) / 2 = 490.
        int cellW = (W - 2 * PAD - (cols - 1) * GAP) / cols;
        // Aspects above 2 are capped at 2, and a non-positive aspect falls back to 16:9 landscape.
        int frameH = (int) Math.round(cellW * (aspect > 0 ? Math.min(2.0, aspect) : 9.0 / 16));
        int[][] out = new int[n][];
        for (int i = 0; i < n; i++) {
            int c = i % cols, r = i / cols;
            out[i] = new int[]{PAD + c * (cellW + GAP), TITLE_H + r * (frameH + CAPTION_H + GAP),
                    cellW, frameH};
        }
        return out;
    }

    static int height(int n, double aspect) {
        // Zero clips still lays out one row, so cells has an element to read.
        n = Math.max(1, n);
        int cols = cols(n), rows = (n + cols - 1) / cols;
        int frameH = cells(n, aspect)[0][3];
        // TITLE_H + PAD - GAP = 128 leaves a 36 px bottom margin. Example: 3 clips, 2
        // columns, frameH 276 gives 2 × 454 + 128 = 1036.
        return rows * (frameH + CAPTION_H + GAP) + TITLE_H + PAD - GAP;
    }

    /** Render a card storyboard PNG into its folder; returns the file. */
    static File make(Context c, Cards.Card card) throws Exception {
        List<File> gifs = Cards.gifs(c, card);
        List<String> notes = new ArrayList<>(), times = new ArrayList<>();
        notes.add(card.note == null ? "" : card.note);
        times.add(Cards.time(card.startMs) + " – " + Cards.time(card.endMs));
        for (Cards.Part p : card.parts) {
            notes.add(p.note == null ? "" : p.note);
            times.add(Cards.time(p.startMs) + " – " + Cards.time(p.endMs));
        }
        List<Bitmap> frames = new ArrayList<>();
        double aspect = 0;
        for (File g : gifs) {
            Bitmap b = null;
            if (g.exists()) b = BitmapFactory.decodeFile(g.getPath());
            frames.add(b);
            // The aspect comes from the first frame that decodes. Missing or undecodable files
            // stay null and are drawn as an empty grey box.
            if (b != null && aspect == 0) aspect = b.getHeight() / (double) b.getWidth();
        }
        int n = frames.size();
        int height = height(n, aspect);
        int[][] cells = cells(n, aspect);
        Bitmap out = Bitmap.createBitmap(W, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        cv.drawColor(Color.WHITE);

        // header: title, then source + clip count
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(0xFF1E1E24);
        tp.setTextSize(52);
        tp.setFakeBoldText(true);
        String title = Cards.title(card);
        if (title.length() > 40) title = title.substring(0, 40) + "…";
        // Baselines at 78 and 108 keep the header inside the 120 px title band.
        cv.drawText(title, PAD, 78, tp);
        TextPaint sub = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        sub.setColor(0xFF6A6A75);
        sub.setTextSize(26);
        String src = Cards.sourceName(card.source);
        if (src.length() > 60) src = src.substring(0, 60) + "…";
        cv.drawText(src + " · " + n + (n == 1 ? " clip" : " clips"), PAD, 108, sub);

        Paint box = new Paint();
        box.setColor(0xFFE6E6EC);
        TextPaint np = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        np.setColor(0xFF2A2A30);
        np.setTextSize(28);
        TextPaint cap = new TextPaint(sub);
        cap.setColor(0xFF7A3FE0);
        cap.setFakeBoldText(true);

        for (int i = 0; i < n; i++) {
            int[] cell = cells[i];
            cv.drawRect(new Rect(cell[0], cell[1], cell[0] + cell[2], cell[1] + cell[3]), box);
            Bitmap f = frames.get(i);
            if (f != null) {
                // Scales by the smaller ratio so the whole frame fits in the cell, then centres
                // it. For example, a 320 × 180 frame in a 490 × 276 cell scales by 1.53125 to 490
                // × 275.
                double s = Math.min(cell[2] / (double) f.getWidth(),
                        cell[3] / (double) f.getHeight());
                int fw = (int) (f.getWidth() * s), fh = (int) (f.getHeight() * s);
                cv.drawBitmap(f, null, new Rect(cell[0] + (cell[2] - fw) / 2,
                        cell[1] + (cell[3] - fh) / 2,
                        cell[0] + (cell[2] + fw) / 2, cell[1] + (cell[3] + fh) / 2),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
                f.recycle();
            }
            // Index i of times and notes belongs to frame i: the card's own range comes first,
            // then each part in order.
            cv.drawText((i + 1) + ".  " + times.get(i), cell[0], cell[1] + cell[3] + 36, cap);
            // The note is flattened to one line of at most 160 characters, then wrapped to the
            // cell width and cut after three lines. It starts 48 px below the frame, inside the
            // 150 px caption band.
            String note = notes.get(i).replace('\n', ' ');
            if (note.length() > 160) note = note.substring(0, 160) + "…";
            StaticLayout sl = StaticLayout.Builder.obtain(note, 0, note.length(), np, cell[2])
                    .setMaxLines(3).setEllipsize(TextUtils.TruncateAt.END)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            // save and restore undo the translate, so the next cell is drawn in absolute
            // coordinates.
            cv.save();
            cv.translate(cell[0], cell[1] + cell[3] + 48);
            sl.draw(cv);
            cv.restore();
        }
        File png = new File(Cards.dir(c, card.id), "storyboard.png");
        try (FileOutputStream fos = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect, and an existing
            // storyboard.png is overwritten.
            out.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        out.recycle();
        return png;
    }
}
