/*
 * Robolectric tests of the card viewer screen. full() saves two cards from one video, launches the
 * library and opens card "1". Each test then taps buttons by label and checks the results: started
 * intents, clipboard text, toasts, dialogs, files in the card directory, and the card as reloaded
 * from Cards. shared() unwraps the intent that a share button sends through a chooser.
 */
package net.fenmeno.clipnotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 to 25: viewing a card and what its screen does. */
public class ViewerTest extends Screen {
    /**
     * Prefix of the content URIs that shared files must use; a card's file is FILES + card id +
     * "/" + file name, for example FILES + "1/clip.gif".
     */
    static final String FILES = "content://net.fenmeno.clipnotes.files/cards/";

    /** Card "1" with every field and a second clip, and card "2" from the same video. */
    Cards.Card full() throws Exception {
        Cards.Card c = card("1", 0, "the turn", "cats");
        c.title = "Cat trick";
        c.quote = "look at that";
        c.marks.add(new Cards.Mark(500, "jump"));
        Cards.Part p = new Cards.Part();
        p.startMs = 2000;
        p.endMs = 3000;
        p.note = "again";
        p.file = "clip-2.gif";
        c.parts.add(p);
        File d = Cards.dir(app, "1");
        // The second part points at clip-2.gif, so that file must exist in card 1's directory;
        // Files.copy throws if clip.gif is missing or clip-2.gif already exists.
        Files.copy(new File(d, "clip.gif").toPath(), new File(d, "clip-2.gif").toPath());
        Cards.save(app, c);
        Cards.Card o = card("2", 1, "other");
        // Same source video as card 1, and a 500–1500 ms window that overlaps card 1's clip, which
        // is what produces the overlap notice checked in showsACard.
        o.source = c.source;
        o.startMs = 500;
        o.endMs = 1500;
        Cards.save(app, o);
        // Launching only after both saves makes the library list both cards.
        launch();
        open("1");
        return c;
    }

    Intent shared() {
        // getNextStartedActivity removes the intent it returns, so each shared() call must follow
        // exactly one share tap.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void showsACard() throws Exception {
        full();
        // Times show as m:ss.t, so the part's 2000–3000 ms becomes "0:02.0 – 0:03.0" and the 500
        // ms mark becomes "0:00.5".
        shows("Cat trick\n+ 0:02.0 – 0:03.0  ·  again\nthe turn\nSaid, word for word: “look at that”\n#cats\n0:00.5  jump\n0:00.0 – 0:01.0  ·  GIF ");
        shows("⧉ Overlaps another card from this video (0:00.5–0:01.5). Both are kept; delete one if it's a repeat.");
    }

    @Test
    public void sharesGifStillDetailsAndStoryboard() throws Exception {
        full();
        tap("Share GIF");
        Intent send = shared();
        assertEquals("image/gif", send.getType());
        assertEquals(Uri.parse(FILES + "1/clip.gif"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("the turn", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant is what lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        tap("Share still");
        assertEquals(Uri.parse(FILES + "1/still.jpg"), shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        tap("Share all + details (.json)");
        send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The expected order is main clip, extra part clips, still, then the details JSON written
        // for this share.
        assertEquals(List.of(Uri.parse(FILES + "1/clip.gif"), Uri.parse(FILES + "1/clip-2.gif"),
                Uri.parse(FILES + "1/still.jpg"), Uri.parse(FILES + "1/clip-details.json")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        JSONObject details = new JSONObject(Files.readString(new File(Cards.dir(app, "1"), "clip-details.json").toPath()));
        assertEquals("clip.gif", details.getString("video"));
        assertEquals("look at that", details.getString("quote"));

        tap("Storyboard");
        // The storyboard is produced asynchronously; peekNextStartedActivity waits without
        // removing the intent that shared() then takes.
        until(() -> shadowOf(act).peekNextStartedActivity() != null);
        send = shared();
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse(FILES + "1/storyboard.png"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue(new File(Cards.dir(app, "1"), "storyboard.png").length() > 0);
    }

    @Test
    public void opensInGiflayWhenItIsThere() throws Exception {
        full();
        tap("Open in Giflay");
        Intent send = shadowOf(act).getNextStartedActivity();
        assertEquals("net.fenmeno.giflay.MainActivity", send.getComponent().getClassName());
        assertEquals("edit", send.getStringExtra("net.fenmeno.giflay.MODE"));
        assertEquals(Uri.parse(FILES + "1/clip.gif"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // With checkActivities on, Robolectric fails starts that nothing resolves, so the second
        // tap takes the not-installed path.
        shadowOf(app).checkActivities(true);
        tap("Open in Giflay");
        assertEquals("Giflay isn't installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copiesNoteAndExactWords() throws Exception {
        full();
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        tap("Copy note");
        assertEquals("the turn", cm.getPrimaryClip().getItemAt(0).getText().toString());
        tap("Copy exact words");
        // The exact words are quoted and followed by the card's start time, 0 ms shown as 0:00.0.
        assertEquals("“look at that” (0:00.0)", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deletes() throws Exception {
        full();
        tap("Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Cards.dir(app, "1").exists());
        assertEquals(List.of("2"), order());
    }

    @Test
    public void renamesPinsAndTags() throws Exception {
        full();
        tap("Rename");
        // Surrounding spaces are trimmed; a blank title is stored as "" and the header falls back
        // to "Clip · start time".
        fields().get(0).setText(" Cat nap ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cat nap", Cards.load(app, "1").title);
        tap("Rename");
        fields().get(0).setText("  ");
        press(DialogInterface.BUTTON_POSITIVE);
        shows("Clip · 0:00.0\n");
        assertEquals("", Cards.load(app, "1").title);
        tap("📌 Pin to top");
        assertEquals("Pinned: it stays at the top of the list", ShadowToast.getTextOfLatestToast());
        assertTrue(Cards.load(app, "1").pinned);
        tap("Unpin");
        assertFalse(Cards.load(app, "1").pinned);
        tap("Tags");
        // "#Fun, cats;fun" is split on commas, semicolons and spaces, loses the '#' and is
        // lowercased; the repeated "fun" collapses, leaving [fun, cats] in first-seen order.
        fields().get(0).setText("#Fun, cats;fun");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("fun", "cats"), Cards.load(app, "1").tags);
        shows("#fun #cats");
    }

    @Test
    public void mergesIntoAnotherCard() throws Exception {
        full();
        tap("Merge into…");
        // Card "2" is the only other card, so it is entry 0.
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Cards.dir(app, "1").exists());
        Cards.Card into = Cards.load(app, "2");
        // Card 1's clip.gif and clip-2.gif are renamed clip-2.gif and clip-3.gif so they don't
        // overwrite card 2's own clip.gif.
        assertEquals("clip-2.gif", into.parts.get(0).file);
        assertEquals("clip-3.gif", into.parts.get(1).file);
        assertTrue(new File(Cards.dir(app, "2"), "clip-3.gif").exists());
        // Each merged clip's note is appended as "+ start  note", after the target card's own
        // note.
        assertEquals("other\n+ 0:00.0  the turn\n+ 0:02.0  again", into.note);
        shows("other\n+ 0:00.0  the turn\n+ 0:02.0  again");
    }

    @Test
    public void opensTheVideoAtThisMomentOrFindsItAgain() throws Exception {
        Cards.Card c = full();
        // The card is re-saved with new times and reopened, so the viewer shows 2000–4000 ms with
        // the still at 3000 ms.
        c.startMs = 2000;
        c.endMs = 4000;
        c.stillMs = 3000;
        Cards.save(app, c);
        launch();
        open("1");
        tap("Open the video at this moment");
        assertTrue(asked().startsWith("Can't open the original video"));
        press(DialogInterface.BUTTON_POSITIVE);
        File moved = new File(app.getCacheDir(), "moved.mp4");
        assertTrue(moved.createNewFile());
        // answer() returns the picker intent and delivers the moved file, which becomes the card's
        // new source.
        Intent asked = answer(Uri.fromFile(moved));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals("Found. This card opens that video from now on.", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.fromFile(moved).toString(), Cards.load(app, "1").source);
        prepare(30_000);
        // The duration is 4000 − 2000 ms = 2.0 s.
        shows("Clip 0:02.0 – 0:04.0 (2.0 s)   ·   still at 0:03.0");
        back();
        press(DialogInterface.BUTTON_POSITIVE);
        open("1");
        tap("Open the video at this moment");
        // The second open goes straight to the saved source, without asking again.
        assertEquals(Uri.fromFile(moved).toString(), shadowOf(player()).getVideoURIString());
    }

    @Test
    public void backLeavesEachScreenForTheLibrary() throws Exception {
        full();
        back();
        assertEquals(List.of("2", "1"), order());
        tap("＋  New card from a video");
        answer(video("back.mp4", 12, 480));
        back();
        // Back on an unsaved new card asks first; the negative button stays on the editor, and the
        // positive button leaves without adding a card.
        assertEquals("Leave without saving?\nThis clip and note aren't saved yet.", asked());
        press(DialogInterface.BUTTON_NEGATIVE);
        shows("Save card");
        back();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("2", "1"), order());
        assertFalse(act.isFinishing());
        // Back from the library is the only back that finishes the activity.
        back();
        assertTrue(act.isFinishing());
    }
}
