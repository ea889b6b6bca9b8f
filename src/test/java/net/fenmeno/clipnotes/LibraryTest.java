/*
 * Checks the library screen the way a user meets it: the empty hint, the card rows and their
 * summary lines, a sort order that persists, search and tag filtering, the Markdown export, the
 * look-again review, and sharing several cards. Cards are made with Screen.card, which runs the
 * real Maker, so every row has real files behind it. The screen is launched after the cards exist,
 * and showsTheHintThenTheCards launches again after a save before it checks the new row. order
 * reads the ids of the rows as they are shown, so most checks compare lists of ids.
 */
package net.fenmeno.clipnotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 8 to 11 and 15: the library screen and what it starts. */
public class LibraryTest extends Screen {

    @Test
    public void showsTheHintThenTheCards() throws Exception {
        launch();
        shows("No cards yet.");
        // The card is created at time 0, so its row's date reads Jan 1, 1970.
        Cards.Card c = card("20260101-000001", 0, "the turn", "cats", "dogs");
        Cards.Part p = new Cards.Part();
        p.file = "clip-2.gif";
        // One extra part makes the row count two clips: the main clip plus this one.
        c.parts.add(p);
        c.marks.add(new Cards.Mark(500, "jump"));
        c.title = "Cat trick";
        Cards.save(app, c);
        launch();
        // The row puts the title with the clip count, then the note, the tags, and a line with the
        // mark count, the clip span and the date, each as its own text view.
        shows("Cat trick  ·  2 clips\nthe turn\n#cats #dogs\n1 mark  ·  0:00.0 – 0:01.0  ·  Jan 1, 1970\n");
        assertFalse(screen().contains("No cards yet."));
    }

    /** a: oldest, 1 mark; b: 2 marks; d: newest; c: pinned. */
    void four() throws Exception {
        // card saves each card as it is made, so the marks and the pin set afterwards need a save
        // of their own.
        Cards.Card a = card("a", 1, "a"), b = card("b", 2, "b"), c = card("c", 0, "c");
        card("d", 3, "d");
        a.marks.add(new Cards.Mark(1, "x"));
        b.marks.add(new Cards.Mark(1, "x"));
        b.marks.add(new Cards.Mark(500, "y"));
        c.pinned = true;
        Cards.save(app, a);
        Cards.save(app, b);
        Cards.save(app, c);
    }

    @Test
    public void sortsAndRemembers() throws Exception {
        four();
        launch();
        // The pinned card leads in every order; the rest here are newest first by created time: d
        // at 3, b at 2, a at 1.
        assertEquals(List.of("c", "d", "b", "a"), order());
        tap("Sort: Newest first  ▾");
        choose(1);
        // Oldest first puts a, b and d after the pinned card.
        assertEquals(List.of("c", "a", "b", "d"), order());
        // The chosen sort survives a relaunch, so it is stored and not only held by the activity.
        launch();
        shows("Sort: Oldest first  ▾");
        assertEquals(List.of("c", "a", "b", "d"), order());
        tap("Sort: Oldest first  ▾");
        choose(2);
        // Sorting by marks puts b with 2 ahead of a with 1 and d with none.
        assertEquals(List.of("c", "b", "a", "d"), order());
        assertEquals("marks", app.getSharedPreferences("list", 0).getString("sort", null));
    }

    @Test
    public void searchesAndFiltersByTag() throws Exception {
        card("1", 1, "cat jumps", "idea");
        card("2", 2, "dog sleeps", "ideas");
        card("3", 3, "Cat and dog");
        launch();
        // Every word must match somewhere, in any case, so only the card holding both dog and Cat
        // is left.
        type("Search", "dog cat");
        assertEquals(List.of("3"), order());
        type("Search", "#idea");
        // A #word asks for that exact tag, so the tag ideas on card 2 does not count.
        assertEquals(List.of("1"), order());
        // Tapping a tag chip filters to that tag in place of the typed search; tapping it again
        // shows every card, so the typed search is cleared as well.
        tap("#ideas");
        assertEquals(List.of("2"), order());
        tap("#ideas");
        assertEquals(List.of("3", "2", "1"), order());
        type("Search", "zebra");
        assertEquals(List.of(), order());
        shows("No card matches.");
    }

    @Test
    public void exportsAllAsMarkdown() throws Exception {
        card("1", 1, "first");
        card("2", 2, "second");
        launch();
        tap("Export all as Markdown…");
        Uri doc = Uri.parse("content://docs/export.zip");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Writes to this document uri land in the in-memory buffer, so the zip can be read back
        // afterwards.
        shadowOf(app.getContentResolver()).registerOutputStream(doc, zip);
        Intent asked = answer(doc);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        // The suggested file name carries today's date, formatted in the US locale.
        assertEquals("clip-notes-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".zip",
                asked.getStringExtra(Intent.EXTRA_TITLE));
        // The export runs off the main thread, and its toast is the sign that it has finished.
        waitToast("Exported 2 cards (digest.md + stills).");
        List<String> names = new ArrayList<>();
        String digest = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
                byte[] data = in.readAllBytes();
                if (e.getName().equals("digest.md")) digest = new String(data, "UTF-8");
                else assertTrue(data.length > 0);
            }
        }
        // The digest comes first, then one still per card, starting with the newest card.
        assertEquals(List.of("digest.md", "stills/2.jpg", "stills/1.jpg"), names);
        assertTrue(digest, digest.startsWith("# Clip Notes\n\n2 cards · exported "));
        // Inside the digest the cards run oldest first, the reverse of the stills.
        assertTrue(digest, digest.indexOf("first") < digest.indexOf("second"));
    }

    @Test
    public void looksAgainAtOlderCards() throws Exception {
        // Cards created two days ago are old enough to be offered for another look.
        long old = System.currentTimeMillis() - 2 * Review.DAY;
        for (int i = 1; i <= 3; i++) card("" + i, old + i, "note " + i);
        launch();
        tap("◷  Look again: 3 older cards");
        shows("Look again  ·  1 of 3");
        shows("note 1");
        // Two taps of Next reach the last card, where the button reads Done.
        tap("Next  ›");
        tap("Next  ›");
        shows("Look again  ·  3 of 3");
        shows("Done");
        // Open card leaves the review for the card's own view, which offers Share GIF.
        tap("Open card");
        shows("Share GIF");
        // All three cards are recorded as seen in the review preferences, so a fresh launch offers
        // no review.
        assertEquals(3, Review.parse(app.getSharedPreferences("review", 0).getString("seen", "")).size());
        launch();
        assertFalse(screen().contains("Look again"));
    }

    @Test
    public void sharesSeveralCards() throws Exception {
        card("1", 1, "first");
        // Card 2 has an empty note, so it adds nothing to the shared text.
        card("2", 2, "");
        launch();
        tap("Share several cards…");
        // Confirming with nothing picked is refused with a toast.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pick at least one card", ShadowToast.getTextOfLatestToast());
        tap("Share several cards…");
        // Items 0 and 1 are cards 2 and 1, because the list runs newest first.
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getListView().performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // The activity starts a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Each card's GIF goes out as a content uri under the app's file provider authority, in
        // list order.
        assertEquals(List.of(Uri.parse("content://net.fenmeno.clipnotes.files/cards/2/clip.gif"),
                Uri.parse("content://net.fenmeno.clipnotes.files/cards/1/clip.gif")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("Clip · 0:00.0: first", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
