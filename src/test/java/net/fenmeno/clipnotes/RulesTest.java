/*
 * Tests the plain rules beneath the screens, mostly by calling Cards, Review, Storyboard,
 * ShareTargets, Pts, Maker and Gif directly with hand-built cards and checking exact results. c
 * builds a bare card from an id, a creation time, a source and a clip span, and ids reduces a list
 * of cards to their ids so orders can be compared. The cases that touch files use the test
 * application's own folders. The Maker and Gif cases write real GIFs and read them back with
 * EditorTest.gif and ImageIO.
 */
package net.fenmeno.clipnotes;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: Cards, Review, Storyboard, ShareTargets, Pts, Maker and Gif. */
public class RulesTest extends Screen {

    /**
     * Tags, marks and parts are left as Cards.Card sets them up, which are lists the tests can add
     * to.
     */
    static Cards.Card c(String id, long created, String source, long start, long end) {
        Cards.Card c = new Cards.Card();
        c.id = id;
        c.created = created;
        c.source = source;
        c.startMs = start;
        c.endMs = end;
        return c;
    }

    static List<String> ids(List<Cards.Card> cards) {
        List<String> out = new ArrayList<>();
        for (Cards.Card c : cards) out.add(c.id);
        return out;
    }

    @Test
    public void sortingBreaksTiesByNewestAndKeepsInputOrderLast() {
        // No card has marks, so the marks sort falls back to newest first; b and same share
        // created time 2 and keep their input order.
        Cards.Card a = c("a", 1, "", 0, 0), b = c("b", 2, "", 0, 0), same = c("same", 2, "", 0, 0);
        assertEquals(List.of("b", "same", "a"), ids(Cards.sorted(List.of(a, b, same), "marks")));
        // An unknown sort key both sorts and labels as newest first.
        assertEquals(List.of("b", "same", "a"), ids(Cards.sorted(List.of(a, b, same), "anything")));
        assertEquals("Newest first", Cards.sortLabel("anything"));
    }

    @Test
    public void searchReadsEveryFieldAndTagsExactly() {
        // The source's file name counts as searchable text, with the underscore read as a space,
        // so my trip matches.
        Cards.Card c = c("x", 0, "file:///v/My_Trip.mp4", 0, 0);
        c.quote = "Hold it";
        c.tags.add("idea");
        c.marks.add(new Cards.Mark(1, "splash"));
        Cards.Part p = new Cards.Part();
        p.note = "Second take";
        c.parts.add(p);
        // Blank queries match everything, and words match case-insensitively across quote, marks,
        // part notes and source name; #idea must equal a tag exactly.
        for (String q : new String[]{"", "  ", "hold", "SPLASH take", "my trip", "#Idea", "#idea splash", "#idea"})
            assertTrue(q, Cards.matches(c, q));
        // A tag query is never a prefix or a near match, a bare # matches nothing, and one
        // unmatched word fails the whole query.
        for (String q : new String[]{"#ide", "#ideas", "hold nothing", "#", "#idea nothing"})
            assertFalse(q, Cards.matches(c, q));
    }

    @Test
    public void digestIsChronologicalWithQuotesTagsMarksAndParts() {
        // late was created after early, and the digest lists cards by creation, so early comes
        // first even though it is passed second.
        Cards.Card late = c("late", 2, "content://x/Late%20one.mp4", 61_000, 62_500), early = c("early", 1, "", 0, 1000);
        late.note = "n";
        late.quote = "a\nb";
        late.tags.addAll(List.of("t1", "t2"));
        late.marks.add(new Cards.Mark(61_900, "second"));
        late.marks.add(new Cards.Mark(61_100, "first"));
        Cards.Part p = new Cards.Part();
        p.startMs = 1000;
        p.endMs = 2000;
        late.parts.add(p);
        // A card with no source shows no file name and gets the Clip title. late's title is its
        // decoded file name without the extension. The quote becomes a block quote in curly marks,
        // marks are sorted by time, and each part becomes a bullet with its span.
        assertEquals("# Clip Notes\n\n2 cards · exported today\n"
                + "\n## Clip · 0:00.0\n\n*0:00.0 – 0:01.0*\n\n![still](stills/early.jpg)\n"
                + "\n## Late one · 1:01.0\n\n*1:01.0 – 1:02.5* · Late one.mp4\n\n![still](stills/late.jpg)\n"
                + "\n> “a\n> b”\n\n#t1 #t2\n\nn\n\n- **1:01.1** first\n- **1:01.9** second\n\n- 0:01.0 – 0:02.0\n",
                Cards.digest(List.of(late, early), "today"));
        // A single card is counted in the singular.
        assertTrue(Cards.digest(List.of(early), "d").contains("1 card · "));
    }

    @Test
    public void sidecarCarriesTheClipInPortableForm() throws Exception {
        Cards.Card c = c("x", 5, "content://v/a.mp4", 1000, 2500);
        c.marks.add(new Cards.Mark(2000, "b"));
        c.marks.add(new Cards.Mark(1500, "a"));
        // The video name comes from the argument, not from the card's source.
        JSONObject o = new JSONObject(Cards.sidecar(c, "clip.gif"));
        assertEquals("clip.gif", o.getString("video"));
        assertEquals("0:01.0", o.getString("start"));
        assertEquals("0:02.5", o.getString("end"));
        JSONArray m = o.getJSONArray("marks");
        // Marks come out sorted by time, so the 1500 ms mark comes first.
        assertEquals("0:01.5", m.getJSONObject(0).getString("t"));
        assertEquals("b", m.getJSONObject(1).getString("text"));
    }

    @Test
    public void overlapsNeedTheSameVideoAndSharedTime() {
        Cards.Card draft = c("d", 0, "v", 1000, 2000);
        List<Cards.Card> all = List.of(draft, c("d", 0, "v", 1000, 2000), c("touch", 0, "v", 2000, 3000),
                c("other", 0, "w", 1000, 2000), c("in", 0, "v", 1500, 1600), c("before", 0, "v", 0, 1001));
        // The copy that has the draft's own id is skipped, touch only meets the draft at 2000 ms,
        // and other is a different video; in lies inside the draft, and before overlaps it by 1
        // ms.
        assertEquals(List.of("in", "before"), Cards.overlaps(draft, all));
        // A card with a different source overlaps nothing, whatever its span.
        assertEquals(List.of(), Cards.overlaps(c("e", 0, "", 0, 9000), all));
    }

    @Test
    public void titlesComeFromTheNameOrTheSource() {
        Cards.Card c = c("x", 0, "content://media/a%2Fb/My_clip+1.final.mp4?x=1", 65_400, 0);
        // The title is the decoded last path segment with the query and extension removed and
        // underscores turned to spaces, followed by the start, 65 400 ms shown as 1:05.4.
        assertEquals("My clip+1.final · 1:05.4", Cards.title(c));
        c.title = "  Named ";
        // A set title is trimmed and shown on its own, without the time.
        assertEquals("Named", Cards.title(c));
        // A file name made only of digits falls back to Clip.
        assertEquals("Clip · 0:00.0", Cards.title(c("x", 0, "file:///sd/20240101.mp4", 0, 0)));
        // A leading dot is not taken as an extension.
        assertEquals(".hidden · 0:00.0", Cards.title(c("x", 0, "/sd/.hidden", 0, 0)));
        // Long names are cut to 27 characters and an ellipsis.
        assertEquals("abcdefghijklmnopqrstuvwxyz0… · 0:00.0",
                Cards.title(c("x", 0, "/abcdefghijklmnopqrstuvwxyz0123.mp4", 0, 0)));
    }

    @Test
    public void tagsAreNormalisedDedupedAndCapped() {
        // Hashes, spaces and punctuation are removed and case is lowered, while accented letters,
        // _ and - stay.
        assertEquals("ça_va-2", Cards.normTag(" ##Ça_Va-2!? "));
        assertEquals(32, Cards.normTag("x".repeat(40)).length());
        // Commas, semicolons and spaces all split tags, and repeats that remain after normalising
        // are dropped.
        assertEquals(List.of("a", "b"), Cards.parseTags("#A, b;a  B"));
        // Only 12 of the 13 tags are kept.
        assertEquals(12, Cards.parseTags("1 2 3 4 5 6 7 8 9 10 11 12 13").size());
        // Tags read from JSON are normalised too; ! normalises to nothing and is dropped.
        assertEquals(List.of("a"), Cards.tagsFrom(new JSONArray(List.of("#A", "a", "!"))));
        assertEquals("#a #b", Cards.tagText(List.of("a", "b")));
        Cards.Card x = c("x", 0, "", 0, 0), y = c("y", 0, "", 0, 0);
        x.tags.addAll(List.of("b", "z"));
        y.tags.addAll(List.of("z", "a"));
        // z, found on both cards, comes first; a and b, on one card each, follow in alphabetical
        // order.
        assertEquals(List.of("z", "a", "b"), Cards.allTags(List.of(x, y)));
    }

    @Test
    public void typedTimesAndClampsKeepTheClipInTheVideo() {
        // A comma works as the decimal mark, and surrounding spaces are ignored.
        assertEquals(65_300, Cards.parseTime(" 1:05,3 "));
        assertEquals(3_600_000, Cards.parseTime("1:00:00"));
        assertEquals(65_300, Cards.parseTime("65.3"));
        // Anything unreadable, a negative number included, gives -1.
        for (String bad : new String[]{null, " ", "1:x", "-2"}) assertEquals(-1, Cards.parseTime(bad));
        // A start of 5000 becomes 800, which is 200 ms before the 1000 in the second argument. A
        // start of 9500 becomes 8800, which is 200 ms before the 9000 in the third. A negative
        // start becomes 0.
        assertEquals(800, Cards.clampStart(5000, 1000, 9000));
        assertEquals(8800, Cards.clampStart(9500, Long.MAX_VALUE, 9000));
        assertEquals(0, Cards.clampStart(-5, 100, 9000));
        // With 1000 and a 3000 cap, the end stops at 4000. With a 15 000 cap it stops at 4960, 40
        // ms under the 5000. An end of 0 is raised to 1200, 200 ms after 1000, even though that
        // passes the 1100.
        assertEquals(4000, Cards.clampEnd(8000, 1000, 5000, 3000));
        assertEquals(4960, Cards.clampEnd(8000, 1000, 5000, 15_000));
        assertEquals(1200, Cards.clampEnd(0, 1000, 1100, 15_000));
        // Marks exactly on 1000 or 2000 count as inside, so only 999 and 2001 are outside.
        assertEquals(2, Cards.outside(List.of(new Cards.Mark(999, "a"), new Cards.Mark(1000, "b"),
                new Cards.Mark(2000, "c"), new Cards.Mark(2001, "d")), 1000, 2000));
    }

    @Test
    public void marksAreClampedMergedSortedAndCleanedOnLoad() throws Exception {
        // 7000 is pulled down to the 5000 end, and the text is trimmed.
        List<Cards.Mark> m = Cards.addMark(new ArrayList<>(), 7000, " end ", 1000, 5000);
        m = Cards.addMark(m, 500, "start", 1000, 5000);
        // 5090 also clamps to 5000, so it replaces the mark already there, and the text becomes
        // END.
        m = Cards.addMark(m, 5090, "END", 1000, 5000);
        // A mark with blank text adds nothing.
        m = Cards.addMark(m, 3000, " ", 1000, 5000);
        assertEquals(2, m.size());
        assertEquals(1000, m.get(0).ms);
        assertEquals("END", m.get(1).text);
        assertEquals(5000, m.get(1).ms);
        // With bounds of 0 and 0, a negative time still rises to 0 while 9000 is kept as it is.
        assertEquals(0, Cards.addMark(List.of(), -9, "x", 0, 0).get(0).ms);
        assertEquals(9000, Cards.addMark(List.of(), 9000, "x", 0, 0).get(0).ms);
        // Loading drops the blank-text entry and the bare number, raises -4 to 0 with its text
        // trimmed, and sorts the marks by time.
        List<Cards.Mark> loaded = Cards.marks(new JSONArray("[{\"ms\":900,\"text\":\"b\"},{\"ms\":-4,\"text\":\" a \"},"
                + "{\"ms\":5,\"text\":\"  \"},7]"));
        assertEquals(2, loaded.size());
        assertEquals(0, loaded.get(0).ms);
        assertEquals("a", loaded.get(0).text);
    }

    @Test
    public void timesFramesAndFrameSteps() {
        // Times show tenths of a second: 65 432 ms is 1:05.4.
        assertEquals("1:05.4", Cards.time(65_432));
        // Minutes are not folded into hours.
        assertEquals("61:00.0", Cards.time(3_660_000));
        // 311 903 ms at 30 fps is 9357.09 frames, shown as frame 9357.
        assertEquals("5:11.903 · frame 9357", Cards.exact(311_903, 30));
        // A negative time shows as zero, and a rate of 0 leaves out the frame number.
        assertEquals("0:00.000", Cards.exact(-5, 0));
        // At 100 ms and 30 fps the frame is 3. Frame 4 starts at 133.3 ms, which becomes 134, and
        // frame 2 starts at 66.7 ms, which gives 67.
        assertEquals(134, Cards.frameStep(100, 30, 1));
        assertEquals(67, Cards.frameStep(100, 30, -1));
        // Stepping back from inside frame 0 stays at 0.
        assertEquals(0, Cards.frameStep(10, 30, -1));
        assertEquals(34, Cards.frameStep(0, 0, 1));              // an unknown rate steps at 30 fps
        // 1000 ms at 23.976 fps lies inside frame 23; frame 24 starts just past 1001 ms, so the
        // step lands on 1002.
        assertEquals(1002, Cards.frameStep(1000, 23.976, 1));
    }

    @Test
    public void cardsSaveLoadAndSkipBrokenOnes() throws Exception {
        Cards.Card c = c("k", 9, "s", 1, 2);
        c.tags.add("t");
        c.pinned = true;
        Cards.Part good = new Cards.Part(), bad = new Cards.Part();
        good.file = "clip-2.gif";
        c.parts.addAll(List.of(good, bad));
        Cards.save(app, c);
        // A folder holding broken JSON and an empty folder must both be skipped when the cards are
        // listed.
        Cards.dir(app, "broken").mkdirs();
        Files.writeString(new File(Cards.dir(app, "broken"), "card.json").toPath(), "{oops");
        Cards.dir(app, "empty").mkdirs();
        Cards.Card back = Cards.all(app).get(0);
        assertEquals(1, Cards.all(app).size());
        assertTrue(back.pinned);
        assertEquals(List.of("t"), back.tags);
        // The part with no file is dropped on load.
        assertEquals(1, back.parts.size());
        // With clip-2 taken, the next part name is clip-3.
        assertEquals("clip-3.gif", Cards.nextPartFile(back));
        Cards.delete(app, "k");
        assertFalse(Cards.dir(app, "k").exists());
        // A blank note gets only the stamped line, and a blank addition leaves the note alone.
        assertEquals("+ 0:01.0  x", Cards.appendNote(" ", " x ", 1000));
        assertEquals("a", Cards.appendNote("a", " ", 1000));
        // With 10 MiB as the second argument, exactly 80 MiB as the first is refused and one byte
        // more is accepted.
        assertTrue(Cards.roomFor(80L * 1024 * 1024 + 1, 10L * 1024 * 1024));
        assertFalse(Cards.roomFor(80L * 1024 * 1024, 10L * 1024 * 1024));
    }

    @Test
    public void mergeMovesEachExistingClipUnderAFreshName() throws Exception {
        Cards.Card into = c("into", 0, "v", 0, 1000), other = c("other", 0, "w", 5000, 6000);
        into.note = "mine";
        Cards.Part had = new Cards.Part(), lost = new Cards.Part(), kept = new Cards.Part();
        had.file = "clip-2.gif";
        into.parts.add(had);
        other.note = "theirs";
        lost.file = "clip-2.gif";
        lost.note = "lost";
        kept.file = "clip-3.gif";
        kept.note = "kept";
        kept.startMs = 7000;
        other.parts.addAll(List.of(lost, kept));
        Cards.dir(app, "into").mkdirs();
        Cards.dir(app, "other").mkdirs();
        // other's own clip.gif and kept's clip-3.gif exist on disk, but lost's clip-2.gif does
        // not.
        Files.writeString(new File(Cards.dir(app, "other"), "clip.gif").toPath(), "A");
        Files.writeString(new File(Cards.dir(app, "other"), "clip-3.gif").toPath(), "C");
        Cards.merge(app, into, other);
        Cards.Card back = Cards.load(app, "into");
        // into keeps its own part and gains two under fresh names, clip-3 and clip-4, so nothing
        // clashes with had's clip-2.
        assertEquals(List.of("clip-2.gif", "clip-3.gif", "clip-4.gif"), List.of(back.parts.get(0).file,
                back.parts.get(1).file, back.parts.get(2).file));
        // kept's bytes now sit under clip-4.gif.
        assertEquals("C", Files.readString(new File(Cards.dir(app, "into"), "clip-4.gif").toPath()));
        // Each merged clip adds a note line stamped with its start: 5000 ms for other and 7000 ms
        // for kept; lost, which has no file, adds no line.
        assertEquals("mine\n+ 0:05.0  theirs\n+ 0:07.0  kept", back.note);
        // The merged-away card's folder is removed.
        assertFalse(Cards.dir(app, "other").exists());
    }

    @Test
    public void reviewPicksRestedOlderCardsInTurn() {
        // now is 100 days in, so creation times of a few milliseconds are long past.
        long now = 100 * Review.DAY;
        List<Cards.Card> all = List.of(c("fresh", now - 1000, "", 0, 0), c("rested", 1, "", 0, 0),
                c("shownLong", 3, "", 0, 0), c("shownLonger", 4, "", 0, 0), c("newA", 6, "", 0, 0),
                c("newB", 5, "", 0, 0));
        // rested was shown 1 ms inside the rest period, so it is held back.
        Map<String, Long> shown = new HashMap<>(Map.of("rested", now - Review.REST + 1,
                "shownLong", now - 9 * Review.DAY, "shownLonger", now - 20 * Review.DAY));
        // fresh is too new to be offered. Cards never shown come first, oldest created first, then
        // shown cards, the one shown longest ago first.
        assertEquals(List.of("newB", "newA", "shownLonger", "shownLong"), ids(Review.pick(all, shown, now, 9)));
        // The last argument caps how many cards are picked.
        assertEquals(List.of("newB"), ids(Review.pick(all, shown, now, 1)));
        shown.put("gone", 5L);
        // Writing drops the ids of cards that no longer exist, and reading back keeps the stored
        // times.
        Map<String, Long> back = Review.parse(Review.json(shown, all));
        assertFalse(back.containsKey("gone"));
        assertEquals(shown.get("rested"), back.get("rested"));
        // Only positive numbers survive parsing; zero, negatives and strings are dropped.
        assertEquals(Map.of("a", 5L), Review.parse("{\"a\":5,\"b\":0,\"c\":-1,\"d\":\"x\"}"));
        assertEquals(Map.of(), Review.parse("{not json"));
        assertEquals(Map.of(), Review.parse(null));
    }

    @Test
    public void storyboardGridFitsItsClips() {
        // One column for up to 1 clip, two for up to 6, and three from 7.
        assertArrayEquals(new int[]{1, 1, 2, 2, 3}, new int[]{Storyboard.cols(0), Storyboard.cols(1),
                Storyboard.cols(2), Storyboard.cols(6), Storyboard.cols(7)});
        int[][] cells = Storyboard.cells(3, 0);
        // Three clips in two columns at aspect 0 give cells 490 by 276. The second column starts
        // at 554, which is 36 + 490 + 28, and the second row at 574, which is 120 + 276 + 178.
        assertArrayEquals(new int[]{36, 120, 490, 276}, cells[0]);
        assertArrayEquals(new int[]{554, 120, 490, 276}, cells[1]);
        assertArrayEquals(new int[]{36, 574, 490, 276}, cells[2]);
        assertEquals(1036, Storyboard.height(3, 0));
        assertEquals(634, Storyboard.cells(7, 5)[0][3]);              // tall frames stop at twice the width
        // Zero clips are laid out like one.
        assertEquals(Storyboard.height(1, 0.5), Storyboard.height(0, 0.5));
    }

    @Test
    public void shareTargetIdsRoundTrip() {
        // Only shortcut ids with the card- prefix yield a card id.
        assertEquals("abc", ShareTargets.cardIdFrom(new Intent().putExtra(Intent.EXTRA_SHORTCUT_ID, "card-abc")));
        assertNull(ShareTargets.cardIdFrom(new Intent().putExtra(Intent.EXTRA_SHORTCUT_ID, "other-abc")));
        assertNull(ShareTargets.cardIdFrom(null));
        List<Cards.Card> five = new ArrayList<>();
        for (int i = 0; i < 5; i++) five.add(c("" + i, 0, "", 0, 0));
        // Only the first four cards get shortcut ids, kept in the order given.
        assertEquals(List.of("card-0", "card-1", "card-2", "card-3"), ShareTargets.wantedIds(five));
    }

    @Test
    public void framePlanTakesTheNearestRealFrames() {
        // Frame times 33 to 34 ms apart, given in microseconds.
        long[] pts = {0, 33_000, 66_000, 100_000, 133_000, 166_000, 200_000, 233_000};
        // At 20 fps the targets are 0, 50, 100 and 150 ms; 50 and 150 are each 1 ms nearer the
        // later frame, 66 or 166.
        Pts.Plan p = Pts.plan(pts, 0, 200_000, 20, 100);
        assertArrayEquals(new long[]{0, 66_000, 100_000, 166_000}, p.timesUs);
        // The frame times in hundredths are 0, 6.6, 10 and 16.6. Rounding the running totals to 7,
        // 10 and 17 gives delays of 7, 3 and 7. The last delay is 5, one frame at 20 fps.
        assertArrayEquals(new int[]{7, 3, 7, 5}, p.delaysCs);              // rounded on the running total
        // At 100 fps only the three source frames before 100 ms are taken, not ten.
        assertArrayEquals(new long[]{0, 33_000, 66_000}, Pts.plan(pts, 0, 100_000, 100, 99).timesUs);
        // The last argument caps the frame count at 2.
        assertEquals(2, Pts.plan(pts, 0, 200_000, 20, 2).timesUs.length);
        // A single source frame, an empty span or a rate of 0 gives no plan at all.
        assertNull(Pts.plan(new long[]{0}, 0, 200_000, 10, 100));
        assertNull(Pts.plan(pts, 200_000, 200_000, 10, 100));
        assertNull(Pts.plan(pts, 0, 200_000, 0, 100));
    }

    @Test
    public void makerEstimatesReportsAndCapsTheFrames() throws Exception {
        assertEquals(1024, Maker.estimateBytes(2, 2, 2));
        // kb shows 0 KB below one kilobyte and switches to MB with one decimal, so 1536 KiB is 1.5
        // MB.
        assertEquals("0 KB", Maker.kb(1023));
        assertEquals("1.5 MB", Maker.kb(1536 * 1024));
        Uri v = video("long.mp4", 10, 240);
        Cards.Card c = c("m", 0, v.toString(), 0, 20_000);
        c.width = 240;
        c.fps = 15;
        List<String> notes = new ArrayList<>();
        // Maker reports a percentage and a note at each step, and the notes are collected so the
        // first and last reports can be checked.
        Maker.make(app, v, c, (pct, note) -> notes.add(pct + " " + note), new AtomicBoolean());
        assertEquals(10, c.fps);                                      // 15 s at 15 fps is past 150 frames
        // The very first report already estimates the GIF size for 150 frames.
        assertEquals("5 Reading frame 1 of 150  \u00B7  GIF about 1.2 MB", notes.get(0));
        // The second-to-last report is the last frame written, at 99 percent, just before 100
        // Saved.
        assertTrue(notes.get(notes.size() - 2), notes.get(notes.size() - 2).startsWith("99 Making the GIF: frame 150 of 150  \u00B7  "));
        assertEquals("100 Saved", notes.get(notes.size() - 1));
        assertEquals(150, EditorTest.gif(new File(Cards.dir(app, "m"), "clip.gif")).size());
    }

    @Test
    public void gifKeepsEveryColourOfAFramePaletteSizedFrame() throws Exception {
        int w = 120, h = 100;
        int[] px = new int[w * h];
        Random r = new Random(7);
        // Red and green take 10 levels each and blue 2, so there are at most 200 colours, which
        // fit in one 256-colour palette. The seeded Random gives the same frame on every run.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | (r.nextInt(10) * 8 + 4) << 16 | (r.nextInt(10) * 8 + 4) << 8 | (r.nextInt(2) * 8 + 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Gif g = new Gif(out, w, h, 3);
        g.frame(px);
        g.finish();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        // Every pixel must read back exactly, which shows that no colour was merged.
        for (int i = 0; i < px.length; i++) assertEquals(i + "", px[i], img.getRGB(i % w, i / w));
        File f = new File(app.getCacheDir(), "g.gif");
        Files.write(f.toPath(), out.toByteArray());
        // The written file passes the same frame and loop checks as the app's clips.
        assertEquals(List.of(33), EditorTest.gif(f));

        ByteArrayOutputStream none = new ByteArrayOutputStream();
        new Gif(none, w, h, 3).finish();                              // no frame: an empty image
        // With no frame, finish still writes the GIF89a header and the ; trailer that ends a GIF
        // stream.
        assertEquals("GIF89a", new String(none.toByteArray(), 0, 6, java.nio.charset.StandardCharsets.US_ASCII));
        assertEquals(';', none.toByteArray()[none.size() - 1]);
    }
}
