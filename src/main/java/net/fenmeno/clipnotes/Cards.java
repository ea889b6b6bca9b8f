package net.fenmeno.clipnotes;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Card model + IO for the media note-taker: a card pairs a note with a
 *  clipped moment (looping GIF) from one source video. Own schema (id, created,
 *  source, startMs, endMs, fps, marks/timestamps), plus a JSON sidecar export. */
final class Cards {

    static final String[] SORTS = {"newest", "oldest", "marks"};
    static String sortLabel(String s) {
        // Any value other than "oldest" or "marks" is labeled as newest, matching sorted().
        return "oldest".equals(s) ? "Oldest first" : "marks".equals(s) ? "Most marks" : "Newest first";
    }
    /** A copy in display order for a sort mode. Pinned cards always
     *  float to the top; the chosen order applies within each group. The sort
     *  uses a total order (see the tiebreakers) so every selected ordering is
     *  deterministic. */
    static List<Card> sorted(List<Card> cards, String sort) {
        List<Card> out = new ArrayList<>(cards);
        out.sort((a, b) -> {
            // Pinned status outranks every sort mode.
            if (a.pinned != b.pinned) return a.pinned ? -1 : 1; // pinned first
            int r = 0;
            if ("oldest".equals(sort)) r = Long.compare(a.created, b.created);
            else if ("marks".equals(sort)) r = Integer.compare(b.marks.size(), a.marks.size());
            // else newest: by created desc, handled by the tiebreaker below
            if (r != 0) return r;
            // The newest mode has no primary key and relies on this line alone. Cards with equal
            // created keep their input order, because List.sort is stable.
            return Long.compare(b.created, a.created); // newest breaks ties
        });
        return out;
    }

    static File root(Context c) {
        File r = new File(c.getFilesDir(), "cards");
        r.mkdirs();
        return r;
    }
    static File dir(Context c, String id) { return new File(root(c), id); }

    // ---- model ---------------------------------------------------------
    static final class Part {
        String source = "";
        String note = "";
        long startMs, endMs;
        String file = "";        // GIF filename inside the card folder
    }

    /** An optional marked dialogue line you pick: a bookmark with a quote. */
    static final class Mark {
        long ms;            // position in the source
        String text = "";   // the marked line
        Mark() {}
        Mark(long ms, String text) { this.ms = ms; this.text = text == null ? "" : text; }
    }

    static final class Card {
        String id;
        String note = "";
        String source = "";      // source media URI
        long startMs, endMs;
        long stillMs;            // frame captured as the card's still (preview)
        long created;            // epoch ms
        int fps, width;
        /** Short title shown as the card heading; auto-derived when empty. */
        String title = "";
        /** Optional quoted source line. Markdown styles it as a blockquote,
         *  placed before the note. */
        String quote = "";
        List<Part> parts = new ArrayList<>();
        /** Category tags (normalized). Filter-facing, multi-valued. */
        List<String> tags = new ArrayList<>();
        /** Optional picked lines, each with a timestamp. */
        List<Mark> marks = new ArrayList<>();
        /** Pinned cards sort to the top of the list. */
        boolean pinned = false;
    }

    static JSONArray marksJson(List<Mark> marks) throws org.json.JSONException {
        JSONArray a = new JSONArray();
        for (Mark m : sortedMarks(marks))
            a.put(new JSONObject().put("ms", m.ms).put("t", time(m.ms)).put("text", m.text));
        return a;
    }
    static List<Mark> marks(JSONArray arr) {
        List<Mark> r = new ArrayList<>();
        if (arr == null) return r;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String t = o.optString("text").trim();
            // Marks with blank text are dropped on load, and negative positions become 0.
            if (!t.isEmpty()) r.add(new Mark(Math.max(0, o.optLong("ms")), t));
        }
        return sortedMarks(r);
    }
    /** A copy sorted by position so list/export/sidecar are chronological. */
    static List<Mark> sortedMarks(List<Mark> marks) {
        List<Mark> r = new ArrayList<>(marks);
        r.sort((a, b) -> Long.compare(a.ms, b.ms));
        return r;
    }

    /** Add a mark (clamped into [startMs, endMs] when that range is valid), or
     *  replace the text of an existing mark within 100 ms of that position.
     *  Blank text adds nothing. Returns a sorted copy. */
    static List<Mark> addMark(List<Mark> marks, long ms, String text, long startMs, long endMs) {
        String t = text == null ? "" : text.trim();
        List<Mark> r = new ArrayList<>(marks);
        if (t.isEmpty()) return sortedMarks(r);
        // With a valid range, the position is clamped into it. For example, a range of 1000–5000
        // with ms=7000 gives 5000. Otherwise only negatives are raised to 0.
        long at = endMs > startMs ? Math.max(startMs, Math.min(endMs, ms)) : Math.max(0L, ms);
        for (Mark m : r)
            if (Math.abs(m.ms - at) <= 100) { m.text = t; return sortedMarks(r); }
        r.add(new Mark(at, t));
        return sortedMarks(r);
    }

    static String time(long ms) {
        // This truncates to tenths of a second. For example, 65432 ms gives "1:05.4".
        long m = ms / 1000, s = m % 60, cs = (ms % 1000) / 100;
        return (m / 60) + ":" + String.format(Locale.US, "%02d", s) + "." + cs;
    }
    /** Human source label: strip scheme/path to a short filename. */
    static String sourceName(String src) {
        if (src == null || src.isEmpty()) return "";
        String s;
        // '+' is escaped first so a literal plus survives decoding instead of becoming a space.
        // For example, "a+b.mp4" stays "a+b.mp4".
        try { s = java.net.URLDecoder.decode(src.replace("+", "%2B"), "UTF-8"); }
        catch (Exception e) { s = src; }
        int q = s.indexOf('?'); if (q >= 0) s = s.substring(0, q);
        // The name is cut after the last '/' or ':', whichever comes later in the decoded string.
        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf(':'));
        if (slash >= 0) s = s.substring(slash + 1);
        return s;
    }

    /** Portable JSON export of one card. Carries the GIF name, the source, the
     *  time range, the note, the quote, the picked lines, and tags, under a
     *  format key. */
    static String sidecar(Card c, String gifName) throws Exception {
        JSONObject o = new JSONObject()
            .put("app", "Clip Notes")
            .put("format", 1)
            .put("video", gifName == null ? "" : gifName)
            .put("source", c.source)
            .put("startMs", c.startMs).put("endMs", c.endMs).put("stillMs", c.stillMs)
            .put("start", time(c.startMs)).put("end", time(c.endMs))
            .put("note", c.note).put("quote", c.quote).put("created", c.created)
            .put("tags", new JSONArray(c.tags))
            .put("marks", marksJson(c.marks));
        return o.toString(2);
    }

    /** Card match for a search. Whitespace-separated terms are ANDed, each as a
     *  case-insensitive substring over the searchable fields. Tokens starting
     *  with "#" are EXACT tag filters instead (card must carry that tag) — so
     *  "#idea" can't false-positive on "ideas". A query with only tag tokens
     *  matches by tags alone. Blank query matches everything. */
    static boolean matches(Card c, String query) {
        if (query == null || query.trim().isEmpty()) return true;
        String words = "";
        for (String t : query.trim().split("\\s+")) {
            // A bare "#" is not a tag filter. It falls through to the text terms.
            if (t.startsWith("#") && t.length() > 1) {
                // The token is normalized the same way stored tags are, so "#Idea" matches the tag
                // "idea".
                if (!c.tags.contains(normTag(t))) return false; // exact tag filter
            } else {
                words += t + " ";
            }
        }
        if (words.trim().isEmpty()) return true; // tag-only query
        StringBuilder hay = new StringBuilder()
            .append(c.note).append(' ').append(c.quote == null ? "" : c.quote)
            .append(' ').append(c.title == null ? "" : c.title).append(' ').append(title(c));
        for (Part p : c.parts) hay.append(' ').append(p.note);
        for (Mark m : c.marks) hay.append(' ').append(m.text);
        for (String t : c.tags) hay.append(' ').append(t);
        String h = hay.toString().toLowerCase(Locale.ROOT);
        for (String term : words.toLowerCase(Locale.ROOT).trim().split("\\s+"))
            if (!h.contains(term)) return false;
        return true;
    }

    /** A digest as Markdown: a chronological summary of notes and picked
     *  lines, with source and time ranges, and the still frame embedded by
     *  relative path. */
    static String digest(List<Card> cards, String label) {
        StringBuilder b = new StringBuilder();
        b.append("# Clip Notes\n\n").append(cards.size()).append(" card")
         .append(cards.size() == 1 ? "" : "s").append(" \u00b7 exported ").append(label).append("\n");
        List<Card> ordered = new ArrayList<>(cards);
        // The digest is always oldest first, whatever sort the list uses.
        ordered.sort((x, y) -> Long.compare(x.created, y.created)); // chronological
        for (Card c : ordered) {
            b.append("\n## ").append(title(c)).append("\n\n");
            b.append("*").append(time(c.startMs)).append(" \u2013 ").append(time(c.endMs)).append("*");
            String src = c.source == null ? "" : c.source;
            if (!src.isEmpty()) b.append(" \u00b7 ").append(sourceName(src));
            // The still is linked relative to the Markdown file, as stills/<id>.jpg.
            b.append("\n\n").append("![still](stills/").append(c.id).append(".jpg)\n");
            if (c.quote != null && !c.quote.isEmpty())
                b.append("\n> \u201c").append(c.quote.replace("\n","\n> ")).append("\u201d\n");
            if (!c.tags.isEmpty()) {
                b.append("\n");
                for (String t : c.tags) b.append('#').append(t).append(' ');
                // This drops the trailing space after the last tag.
                b.setLength(b.length() - 1); b.append("\n");
            }
            if (!c.note.isEmpty()) b.append("\n").append(c.note).append("\n");
            if (!c.marks.isEmpty()) {
                b.append("\n");
                for (Mark m : sortedMarks(c.marks))
                    b.append("- **").append(time(m.ms)).append("** ").append(m.text).append("\n");
            }
            for (Part p : c.parts)
                b.append("\n- ").append(time(p.startMs)).append(" \u2013 ").append(time(p.endMs))
                 .append(p.note.isEmpty() ? "" : ": " + p.note).append("\n");
        }
        return b.toString();
    }

    /** Millisecond time + frame index for the review list, e.g.
     *  "5:11.903 · frame 9357". Frames from ms at the clip's fps, floored
     *  (the frame showing at that instant). */
    static String exact(long ms, double fps) {
        long m = Math.max(0, ms);
        String t = String.format(Locale.US, "%d:%02d.%03d", m / 60000, (m / 1000) % 60, m % 1000);
        // The 1e-6 keeps a product that should be a whole frame from flooring one frame short. For
        // example, 311903 ms at 30 fps is 9357.09, which gives frame 9357.
        if (fps > 0) t += " \u00b7 frame " + (long) Math.floor(m * fps / 1000.0 + 1e-6);
        return t;
    }
    /** Move one frame and return the snapped millisecond. The shown frame is
     *  floored, so frame N starts at ceil(N * 1000 / fps). Using that start time
     *  keeps the displayed frame label and the slider position agreeing. */
    static long frameStep(long ms, double fps, int delta) {
        // Unknown or non-positive fps falls back to 30 so the step still moves.
        if (fps <= 0) fps = 30;
        // The frame is floored, as in exact(). For example, at 30 fps, 100 ms gives frame 3.0 and
        // a +1 step gives frame 4.
        long frame = (long) Math.floor(Math.max(0L, ms) * fps / 1000.0 + 1e-6) + delta;
        if (frame < 0) frame = 0;
        double exact = frame * 1000.0 / fps;
        // Frame 4 at 30 fps starts at 133.33 ms, and ceil gives 134. Because 134 * 30 / 1000 =
        // 4.02 floors back to 4, the label and the slider agree.
        return Math.max(0L, (long) Math.ceil(exact));
    }

    static List<String> overlaps(Card draft, List<Card> existing) {
        List<String> out = new ArrayList<>();
        if (draft.source == null || draft.source.isEmpty()) return out;
        for (Card c : existing) {
            // The draft is skipped both by identity and by id, so a saved card being edited never
            // lists itself.
            if (c == draft || c.id.equals(draft.id)) continue;
            if (draft.source.equals(c.source)
                  && c.startMs < draft.endMs && draft.startMs < c.endMs) out.add(c.id);
        }
        return out;
    }

    // ---- json ----------------------------------------------------------
    static JSONArray partsJson(List<Part> parts) throws org.json.JSONException {
        JSONArray a = new JSONArray();
        for (Part p : parts) a.put(new JSONObject()
            .put("source", p.source).put("note", p.note).put("file", p.file)
            .put("startMs", p.startMs).put("endMs", p.endMs));
        return a;
    }
    static List<Part> parts(JSONArray a) {
        List<Part> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Part p = new Part();
            p.source = o.optString("source");
            p.note = o.optString("note");
            p.file = o.optString("file");
            p.startMs = o.optLong("startMs");
            p.endMs = o.optLong("endMs");
            // A part without a file name is dropped on load.
            if (!p.file.isEmpty()) out.add(p);
        }
        return out;
    }

    // ---- io ------------------------------------------------------------
    static void save(Context c, Card card) throws Exception {
        File d = dir(c, card.id);
        d.mkdirs();
        JSONObject o = new JSONObject()
            .put("note", card.note)
            .put("source", card.source)
            .put("startMs", card.startMs).put("endMs", card.endMs)
            .put("stillMs", card.stillMs)
            .put("created", card.created).put("fps", card.fps).put("width", card.width)
            .put("title", card.title)
            .put("quote", card.quote)
            .put("parts", partsJson(card.parts))
            .put("tags", new JSONArray(card.tags))
            .put("marks", marksJson(card.marks))
            .put("pinned", card.pinned);
        File out = new File(d, "card.json");
        File tmp = new File(d, "card.json.tmp");
        try (FileOutputStream f = new FileOutputStream(tmp)) {
            f.write(o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // If renaming over an existing card.json fails, the old file is removed and the rename is
        // tried again.
        if (!tmp.renameTo(out)) { // atomic replace on the same filesystem
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            tmp.renameTo(out);
        }
    }

    static Card load(Context c, String id) {
        try {
            File f = new File(dir(c, id), "card.json");
            String s = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                java.nio.charset.StandardCharsets.UTF_8);
            JSONObject o = new JSONObject(s);
            Card card = new Card();
            card.id = id;
            card.note = o.optString("note");
            card.source = o.optString("source");
            card.startMs = o.optLong("startMs");
            card.endMs = o.optLong("endMs");
            card.stillMs = o.optLong("stillMs");
            card.created = o.optLong("created");
            card.fps = o.optInt("fps");
            card.width = o.optInt("width");
            card.title = o.optString("title");
            card.quote = o.optString("quote");
            card.parts = parts(o.optJSONArray("parts"));
            card.tags = tagsFrom(o.optJSONArray("tags"));
            card.marks = marks(o.optJSONArray("marks"));
            card.pinned = o.optBoolean("pinned", false);
            return card;
        } catch (Exception e) {
            // Any read or parse failure yields null, which all() skips.
            return null;
        }
    }

    static List<Card> all(Context c) {
        List<Card> out = new ArrayList<>();
        String[] ids = root(c).list();
        if (ids == null) return out;
        // This is reverse name order of the folders. The display order comes from sorted().
        java.util.Arrays.sort(ids, java.util.Collections.reverseOrder());
        for (String id : ids) {
            Card card = load(c, id);
            if (card != null) out.add(card);
        }
        return out;
    }

    static void delete(Context c, String id) {
        // Only files directly inside the folder are removed. The folder delete succeeds only once
        // it is empty.
        File[] files = dir(c, id).listFiles();
        if (files != null) for (File f : files) //noinspection ResultOfMethodCallIgnored
            f.delete();
        //noinspection ResultOfMethodCallIgnored
        dir(c, id).delete();
    }

    // ---- derived helpers -------------------------------------------------

    /** Shown title: the explicit one, else derived from the source + time. */
    static String title(Card c) {
        if (c.title != null && !c.title.trim().isEmpty()) return c.title.trim();
        String name = sourceName(c.source);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole.
        if (dot > 0) name = name.substring(0, dot);
        name = name.replace('_', ' ').trim();
        // 27 characters plus the ellipsis keeps the name at 28.
        if (name.length() > 28) name = name.substring(0, 27) + "\u2026";
        // A name made only of digits is replaced with "Clip".
        if (name.isEmpty() || name.matches("\\d+")) name = "Clip";
        return name + " \u00b7 " + time(c.startMs);
    }

    /** First unused clip-N.gif filename (N from 2) for a card. `clip.gif` is
     *  the primary moment. */
    static String nextPartFile(Card card) {
        for (int n = 2; ; n++) {
            String file = "clip-" + n + ".gif";
            boolean used = false;
            for (Part p : card.parts) if (p.file.equals(file)) { used = true; break; }
            if (!used) return file;
        }
    }

    /** Append a timestamped addition line to a note. */
    static String appendNote(String note, String add, long startMs) {
        String base = note == null ? "" : note.trim();
        String piece = add == null ? "" : add.trim();
        if (piece.isEmpty()) return base;
        String line = "+ " + time(startMs) + "  " + piece;
        return base.isEmpty() ? line : base + "\n" + line;
    }

    /** Every GIF a card owns, primary first: clip.gif + the parts' clip-N.gif. */
    static List<File> gifs(Context c, Card card) {
        List<File> out = new ArrayList<>();
        File d = dir(c, card.id);
        out.add(new File(d, "clip.gif"));
        for (Part p : card.parts) out.add(new File(d, p.file));
        return out;
    }

    /** Move `other`'s moment + its own additions into `target` (folder move —
     *  never re-decodes), fold `other`'s note into target's, then delete
     *  `other`. */
    static void merge(Context c, Card target, Card other) throws Exception {
        File td = dir(c, target.id), od = dir(c, other.id);
        List<Part> incoming = new ArrayList<>();
        Part primary = new Part();
        primary.source = other.source;
        primary.note = other.note;
        primary.startMs = other.startMs;
        primary.endMs = other.endMs;
        // The other card's primary moment is treated as one more part named clip.gif, so it moves
        // like its additions do.
        primary.file = "clip.gif";
        incoming.add(primary);
        incoming.addAll(other.parts);
        for (Part p : incoming) {
            File from = new File(od, p.file);
            // A part whose file is missing is skipped entirely, so its note is not folded into the
            // target's note either.
            if (!from.exists()) continue;
            // nextPartFile reads target.parts, and each moved part is added to target.parts before
            // the next pass. That gives every incoming GIF its own unused clip-N.gif name.
            String dest = nextPartFile(target);
            File to = new File(td, dest);
            // When rename fails, the file is copied instead. The leftover source file is removed
            // when the other card's folder is deleted below.
            if (!from.renameTo(to)) // same fs → rename; else copy
                java.nio.file.Files.copy(from.toPath(), to.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Part moved = new Part();
            moved.source = p.source;
            moved.note = p.note;
            moved.startMs = p.startMs;
            moved.endMs = p.endMs;
            moved.file = dest;
            target.parts.add(moved);
            target.note = appendNote(target.note, p.note, p.startMs); // keep the note
        }
        // The target is saved before the other card is deleted, so the deletion only happens after
        // the merged card is written.
        save(c, target);
        delete(c, other.id);
    }

    // ---- pure logic ------------------------------------------------------

    /** Parse a typed time into ms: "M:SS.mmm", "M:SS", or plain seconds.
     *  Returns -1 on blank/invalid so callers keep the current value. */
    static long parseTime(String s) {
        if (s == null) return -1;
        s = s.trim().replace(',', '.');
        if (s.isEmpty()) return -1;
        try {
            double total = 0;
            for (String part : s.split(":"))
                total = total * 60 + Double.parseDouble(part.trim());
            // A negative total is rejected like unparsable text, and the caller keeps its value.
            if (total < 0) return -1;
            return Math.round(total * 1000);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Clamp a requested start time into the source. */
    static long clampStart(long start, long endMs, long durationMs) {
        // The outer max makes the result 0 when the end or the duration is under 200 ms. Otherwise
        // start stays at least 200 ms before both.
        return Math.max(0, Math.min(Math.min(start, endMs - 200), durationMs - 200));
    }

    /** Clamp a requested end time: 200ms minimum after start, no more than
     *  maxLenMs after start, never past the end of the source. */
    static long clampEnd(long end, long startMs, long durationMs, long maxLenMs) {
        long lo = startMs + 200;
        long hi = Math.max(lo, durationMs - 40);
        // For example, start 1000, duration 5000, max length 3000 and a requested end of 8000 give
        // lo 1200, hi 4960, and a result of 4000. hi is never below lo, so the 200 ms minimum wins
        // over the source end.
        return Math.max(lo, Math.min(Math.min(end, hi), startMs + maxLenMs));
    }

    /** Count marks that fall outside the window (mark < start or mark > end). */
    static int outside(List<Mark> marks, long startMs, long endMs) {
        int n = 0;
        for (Mark m : marks)
            if (m.ms < startMs || m.ms > endMs) n++;
        return n;
    }

    /** Normalize a tag: trimmed, lowercased, leading '#' stripped, anything
     *  but letters, digits, '_' and '-' removed, length-capped.
     *  Returns "" if nothing remains. */
    static String normTag(String s) {
        if (s == null) return "";
        s = s.trim().toLowerCase(Locale.ROOT).replaceAll("^#+", "");
        // Unicode letters and digits are kept, so non-Latin tags survive.
        s = s.replaceAll("[^\\p{L}\\p{N}_-]", "");
        if (s.length() > 32) s = s.substring(0, 32);
        return s;
    }

    /** Parse free-form tag text (whitespace/comma/semicolon separated) into a
     *  deduped, ordered list, capped at 12 tags. */
    static List<String> parseTags(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String part : s.split("[\\s,;]+")) {
            String t = normTag(part);
            // Only the first 12 distinct tags are kept. Later ones are ignored.
            if (!t.isEmpty() && !out.contains(t) && out.size() < 12) out.add(t);
        }
        return out;
    }

    /** Display a card's tags as "#a #b" (normalized already). */
    static String tagText(List<String> tags) {
        StringBuilder b = new StringBuilder();
        for (String t : tags) b.append(b.length() == 0 ? "#" : " #").append(t);
        return b.toString();
    }

    static List<String> tagsFrom(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            String t = normTag(a.optString(i));
            // Stored tags are normalized and deduplicated again on load, with no count cap here.
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /** All distinct tags across cards, most-used first, then alphabetical. */
    static List<String> allTags(List<Card> cards) {
        java.util.Map<String, Integer> count = new java.util.HashMap<>();
        for (Card c : cards) for (String t : c.tags) count.merge(t, 1, Integer::sum);
        List<String> out = new ArrayList<>(count.keySet());
        out.sort((x, y) -> count.get(x).equals(count.get(y))
            ? x.compareTo(y) : count.get(y) - count.get(x));
        return out;
    }

    /** Free-space guard for a bounded write: needs three times the estimate
     *  plus 50 MB of headroom. */
    static boolean roomFor(long free, long needed) {
        // For example, a 10 MB estimate needs more than 80 MB free.
        return free > needed * 3 + 50L * 1024 * 1024;
    }

    private Cards() {}
}
