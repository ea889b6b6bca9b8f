/*
 * Drives the editor end to end through the Screen helpers: a video arrives from the picker, a
 * share or a view intent, and the host's player is then prepared by hand. The tests set the clip,
 * add marks and notes, and either save a new card or add a clip to an existing one. Work on other
 * threads is awaited with waitFor before the stored cards, their files and their GIF frames are
 * checked. pickVideo is the shared entry for tests that start at the library's picker. gif reads a
 * written GIF back through javax.imageio so frame counts and delays can be asserted.
 */
package net.fenmeno.clipnotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 7: the editor, from a picked or shared video to a saved card or an added clip. */
public class EditorTest extends Screen {

    /** The delays of a GIF's frames, after checking that each frame decodes and that it loops. */
    static List<Integer> gif(File f) throws Exception {
        // Takes the first GIF reader that ImageIO offers; any standard reader will do.
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            r.setInput(in);
            List<Integer> delays = new ArrayList<>();
            // Passing true to getNumImages makes the reader scan the whole stream, so the count
            // covers every frame.
            for (int i = 0; i < r.getNumImages(true); i++) {
                assertNotNull(r.read(i));
                // The metadata is read as the native GIF tree, where the graphic control extension
                // holds delayTime in hundredths of a second.
                IIOMetadataNode m = (IIOMetadataNode) r.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                delays.add(Integer.valueOf(((IIOMetadataNode) m.getElementsByTagName("GraphicControlExtension")
                        .item(0)).getAttribute("delayTime")));
                // The looping block is looked for in the first frame's metadata only, so it is
                // checked once.
                if (i == 0) {
                    IIOMetadataNode app = (IIOMetadataNode) m.getElementsByTagName("ApplicationExtension").item(0);
                    assertEquals("NETSCAPE", app.getAttribute("applicationID"));
                    assertArrayEquals(new byte[]{1, 0, 0}, (byte[]) app.getUserObject());   // loops forever
                }
            }
            return delays;
        }
    }

    VideoView pickVideo(Uri uri) {
        launch();
        tap("New card from a video");
        Intent asked = answer(uri);
        // The picker must be a document picker limited to video types; answer has already fed the
        // uri back to the activity.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals("video/*", asked.getType());
        // Fires the player's prepared callback with a 30 s duration and returns the player, so
        // tests can seek it directly.
        return prepare(30_000);
    }

    @Test
    public void savesACardFromAPickedVideo() throws Exception {
        pickVideo(video("pick.mp4", 12, 480));
        type("Your note", "the turn");
        // Tag input is normalised: the # and the capital go, and the comma splits, which gives
        // cats and dogs.
        type("Tags", "#Cats, dogs");
        tap("Save card");
        // Saving runs off the main thread, so the test polls the screen for the success line
        // before it reads the card folder.
        waitFor("✓  Saved.");
        Cards.Card c = Cards.all(app).get(0);
        assertEquals("the turn", c.note);
        assertEquals(List.of("cats", "dogs"), c.tags);
        File d = Cards.dir(app, c.id);
        assertTrue(new File(d, "still.jpg").length() > 0);
        assertTrue(new File(d, "card.json").exists());
        List<Integer> delays = gif(new File(d, "clip.gif"));
        assertEquals(36, delays.size());                          // 3 s at 12 fps
        // Each delay is 8 hundredths of a second, close to the 100 / 12 ≈ 8.3 that one frame at 12
        // fps lasts.
        for (int delay : delays) assertEquals(8, delay);
        shows("the turn");
    }

    @Test
    public void cancelLeavesNothing() throws Exception {
        pickVideo(video("cancel.mp4", 12, 480));
        tap("Save card");
        // Cancel is pressed while the save is still running on its own thread.
        tap("Cancel");
        waitFor("Cancelled. Nothing was saved.");
        assertTrue(Cards.all(app).isEmpty());
        // The cards root must hold no entries at all, not merely no readable cards, so a partly
        // written folder would fail this check.
        assertEquals(0, Cards.root(app).list().length);
    }

    @Test
    public void opensASharedOrViewedVideo() {
        Uri sent = Uri.parse("content://media/sent.mp4"), viewed = Uri.parse("content://media/viewed.mp4");
        // A share carries its video in EXTRA_STREAM, and the player must point at that uri as soon
        // as the activity launches.
        launch(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, sent));
        assertEquals(sent.toString(), shadowOf(player()).getVideoURIString());
        shows("Opening the video…");
        // A later view intent sent to the running activity switches the player to the new uri.
        run.newIntent(new Intent(Intent.ACTION_VIEW, viewed));
        assertEquals(viewed.toString(), shadowOf(player()).getVideoURIString());
    }

    @Test
    public void setsTheClip() throws Exception {
        VideoView v = pickVideo(video("set.mp4", 12, 480));
        v.seekTo(2000);
        // With no end set yet, the clip starts at the playhead and runs 1 s, and the still follows
        // the start.
        tap("Start here");
        shows("Clip 0:02.0 – 0:03.0 (1.0 s)   ·   still at 0:02.0");
        v.seekTo(1000);
        tap("End here");
        // An end at 1.0 s, before the 2.0 s start, is refused with a toast and the clip stays as
        // it was.
        assertEquals("End must be after the start", ShadowToast.getTextOfLatestToast());
        v.seekTo(25_000);
        // Asking for an end at 25 s gives 17.0, which is 15 s after the 2.0 start, as the next
        // check shows.
        tap("End here");
        v.seekTo(4000);
        tap("Still = this frame");
        shows("Clip 0:02.0 – 0:17.0 (15.0 s)   ·   still at 0:04.0");
        tap("1 s ▶");
        assertEquals(5000, v.getCurrentPosition());
        tap("−0.1");                                              // the start's first nudge
        shows("Clip 0:01.9 – 0:17.0");
        // One frame on, at the file's rate (30 when it can't be read), once the rate is known.
        until(() -> {
            // The seek and the step are repeated on every poll because the frame rate arrives from
            // another thread. At 30 fps, 5000 ms falls in frame 150; frame 151 starts at 5033.3
            // ms, which is shown rounded up to 5034.
            v.seekTo(5000);
            tap("1 frame ▶");
            return screen().contains("0:05.034 · frame 151");
        });
        assertEquals(5034, v.getCurrentPosition());

        tap("Type the times…");
        fields().get(0).setText("soon");
        // Unreadable text is refused with a toast and leaves the clip untouched.
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Use times like 1:05.3 or 65.3", ShadowToast.getTextOfLatestToast());
        shows("Clip 0:01.9 – 0:17.0");
        tap("Type the times…");
        fields().get(0).setText("0:10");
        fields().get(1).setText("12.5");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        // The typed times replace both ends, and the still moves with the start to 0:10.0.
        shows("Clip 0:10.0 – 0:12.5 (2.5 s)   ·   still at 0:10.0");
        shadowOf(v).getOnPreparedListener().onPrepared(null);     // back from another app: prepared again
        // Preparing the player a second time must not reset the clip the user set.
        shows("Clip 0:10.0 – 0:12.5 (2.5 s)   ·   still at 0:10.0");

        tap("Play the clip");
        assertTrue(v.isPlaying());
        // Playing the clip seeks to the clip's start first.
        assertEquals(10_000, v.getCurrentPosition());
        v.seekTo(11_000);
        // Moving the main looper on by 100 ms lets the editor's repeating clock tick read the new
        // position.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        shows("0:11.0\n▶ / ❚❚");                                 // the clock follows the player
        tap("+ Mark this moment");
        fields().get(0).setText("the jump");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        // A mark row shows the mark's time and text, and tapping the row seeks the player to the
        // mark.
        find("0:11.0  the jump").performClick();
        assertEquals(11_000, v.getCurrentPosition());
        find("0:11.0  the jump").performLongClick();
        assertFalse(screen().contains("the jump"));
        assertEquals("Mark removed", ShadowToast.getTextOfLatestToast());

        // The size slider is the view right after the GIF size label in the same parent; setting
        // it to 0 picks the smallest width and that width's frame rate.
        android.widget.TextView info = find("GIF size");
        android.view.ViewGroup box = (android.view.ViewGroup) info.getParent();
        ((SeekBar) box.getChildAt(box.indexOfChild(info) + 1)).setProgress(0);
        shows("GIF size: 240 px wide, 8 fps");

        android.widget.TextView clock = find("0:11.0");
        run.pause().stop().destroy();                             // the clock stops with the activity
        v.seekTo(12_000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // Looper time passes after the activity is destroyed, yet the clock keeps its last text,
        // so its ticks are no longer running.
        assertEquals("0:11.0", clock.getText().toString());
    }

    @Test
    public void addsTheClipToACard() throws Exception {
        card("20260101-000001", 1, "first");
        pickVideo(video("add.mp4", 8, 240));                    // a part takes the card's size and rate
        type("Your note", "second look");
        tap("Add to a card…");
        // The only card is the first item in the chooser.
        choose(0);
        waitFor("✓  Added. This card now has 2 clips.");
        Cards.Card c = Cards.load(app, "20260101-000001");
        // The added clip is stored as clip-2.gif, the card's first extra part, and the note gains
        // a line stamped with the part's start.
        assertEquals("clip-2.gif", c.parts.get(0).file);
        assertEquals("first\n+ 0:00.0  second look", c.note);
        // 24 frames are 3 s at the card's 8 fps.
        assertEquals(24, gif(new File(Cards.dir(app, c.id), "clip-2.gif")).size());
    }

    @Test
    public void aShareAimedAtACardAddsWithoutThePicker() throws Exception {
        // The cards are created at times 1 to 5, so card 5 is the newest.
        for (int i = 1; i <= 5; i++) card("20260101-00000" + i, i, "card " + i);
        ShareTargets.publish(app);
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            ids.add(s.getId());
            assertTrue(s.getCategories().contains(ShareTargets.CATEGORY));
            assertTrue(s.isLongLived());
        }
        // Only four shortcuts are published, newest first, so the oldest card is left out; each id
        // is card- followed by the card id.
        assertEquals(List.of("card-20260101-000005", "card-20260101-000004", "card-20260101-000003",
                "card-20260101-000002"), ids);

        Uri sent = video("direct.mp4", 8, 240);
        launch(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, sent)
                .putExtra(Intent.EXTRA_SHORTCUT_ID, "card-20260101-000002"));
        // The share names a card through EXTRA_SHORTCUT_ID, so the editor offers a button that
        // adds straight to that card.
        prepare(30_000);
        // Clearing the dialog record means any dialog the tap opens would show up in the null
        // check below.
        ShadowAlertDialog.reset();
        tap("＋  Add to “20260101-000002 · 0:00.0”");
        // No card chooser may open, because the target card came with the share.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waitFor("✓  Added.");
        assertEquals(1, Cards.load(app, "20260101-000002").parts.size());
    }
}
