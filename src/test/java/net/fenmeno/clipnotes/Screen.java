/*
 * Base class for the screen tests. It launches MainActivity under Robolectric, finds views by
 * their visible text or hint, taps them, and answers pickers and dialogs. It also plays the host's
 * part by supplying fake video metadata, frames and a prepared player. The launch methods set run
 * and act, which every other helper reads, so a test must launch before it looks at the screen.
 * Most helpers idle the main looper first so that posted work shows, while until, waitFor and
 * waitToast also sleep so that work on other threads can post back; card builds a saved card
 * through the real Maker.
 */
package net.fenmeno.clipnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Drives MainActivity as a user would; only the host's part (video, player, pickers) is set here. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each launch, so the helpers always read the newest activity.
     */
    ActivityController<MainActivity> run;
    MainActivity act;

    /** FileProvider keeps its paths in a static cache, but each test has its own files folder. */
    @Before
    public void forgetFileProviderPaths() throws Exception {
        // The field is private, so reflection opens it, and the map is cleared before every test.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The back key, pressed and let go. */
    void back() {
        // Both halves of the key press are sent, then the looper is idled so the handling runs.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The latest dialog's title and message. */
    String asked() {
        ShadowAlertDialog d = shadowOf(dialog());
        return d.getTitle() + "\n" + d.getMessage();
    }

    MainActivity launch(Intent in) {
        // The intent is aimed at MainActivity whatever action it carries, and setup takes the
        // activity through create, start and resume.
        run = Robolectric.buildActivity(MainActivity.class, in.setClass(app, MainActivity.class)).setup();
        return act = run.get();
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible views of this type under v, in layout order. */
    static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        // An invisible view hides its whole subtree, so views on hidden panels are never returned.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    List<TextView> texts() {
        return views(act.getWindow().getDecorView(), TextView.class);
    }

    /** Every visible text on the screen, one a line. */
    String screen() {
        idle();
        StringBuilder b = new StringBuilder();
        // Each text view adds its text and a newline, so shows can match text that spans views
        // next to each other.
        for (TextView t : texts()) b.append(t.getText()).append('\n');
        return b.toString();
    }

    void shows(String text) {
        String all = screen();
        if (!all.contains(text)) fail("no \"" + text + "\" on screen:\n" + all);
    }

    /** The view (not a field) showing exactly this text, else the first whose text holds it. */
    TextView find(String text) {
        idle();
        List<TextView> all = texts();
        // Editable fields are skipped, so typed text never counts as a label.
        all.removeIf(t -> t instanceof EditText);
        // An exact match wins over the first partial one, so a short label is found even when a
        // longer text contains it.
        for (TextView t : all) if (t.getText().toString().equals(text)) return t;
        for (TextView t : all) if (t.getText().toString().contains(text)) return t;
        throw new AssertionError("no \"" + text + "\" on screen:\n" + screen());
    }

    void tap(String text) {
        find(text).performClick();
        idle();
    }

    AlertDialog dialog() {
        idle();
        // Only the most recent dialog is checked.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", d);
        return d;
    }

    /** The text fields of the latest dialog, in order. */
    List<EditText> fields() {
        return views(dialog().getWindow().getDecorView(), EditText.class);
    }

    /** Types into the screen's field with this hint. */
    void type(String hint, String text) {
        // A field matches when its hint starts with the given text, and only the first match gets
        // the text.
        for (EditText t : views(act.getWindow().getDecorView(), EditText.class))
            if (String.valueOf(t.getHint()).startsWith(hint)) { t.setText(text); return; }
        fail("no field " + hint);
    }

    /** Taps a dialog button: BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Taps an item of the latest dialog's list. */
    void choose(int item) {
        AlertDialog d = dialog();
        // Both the position and the id are the item index.
        d.getListView().performItemClick(null, item, item);
        idle();
    }

    /** The ids of the card rows shown, top to bottom. */
    List<String> order() {
        idle();
        List<String> ids = new ArrayList<>();
        // Library rows carry their card as the view tag, which is how rows are told apart from
        // other views.
        for (View row : views(act.getWindow().getDecorView(), View.class))
            if (row.getTag() instanceof Cards.Card) ids.add(((Cards.Card) row.getTag()).id);
        return ids;
    }

    /** Taps the library's row of this card. */
    void open(String id) {
        for (View row : views(act.getWindow().getDecorView(), View.class))
            if (row.getTag() instanceof Cards.Card && ((Cards.Card) row.getTag()).id.equals(id)) {
                row.performClick();
                idle();
                return;
            }
        fail("no row " + id);
    }

    /** Lets work on other threads post to the main looper until {@code done} holds (30 s at most). */
    void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 600 rounds of 50 ms make the 30 s limit, and each round idles the looper so results
        // posted from other threads are handled. On timeout it returns without failing, so callers
        // check again themselves.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Waits for work on other threads until a toast says {@code text}. */
    void waitToast(String text) throws InterruptedException {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // The check is repeated so that a timeout fails with the toast that was actually shown.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Waits for work on other threads until the screen shows {@code text}. */
    void waitFor(String text) throws InterruptedException {
        until(() -> screen().contains(text));
        if (!screen().contains(text)) fail("never showed \"" + text + "\":\n" + screen());
    }

    /** The host's part of a 640x360 video: a still every 100 ms, and GIF frames at fps for a clip from 0. */
    Uri video(String name, int fps, int gifW) {
        // The file need not exist, because the shadow retriever answers by data source.
        Uri uri = Uri.fromFile(new File(app.getCacheDir(), name));
        DataSource ds = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        // Full-size stills every 100 ms from 0 to 20 s, keyed by times in microseconds.
        for (int ms = 0; ms <= 20_000; ms += 100) ShadowMediaMetadataRetriever.addFrame(ds, ms * 1000L, frame(16, 9, ms));
        // The GIF height keeps the 640 by 360 shape and is made even: 240 wide gives 135, cut to
        // 134, and 480 gives 270.
        int gifH = Math.round(gifW * 360f / 640) & ~1;
        // Scaled frames cover 15 s at fps. Each time is taken in whole milliseconds and then
        // turned into microseconds, so at 12 fps frame 1 sits at 83 000 µs.
        for (int i = 0; i <= 15 * fps; i++)
            ShadowMediaMetadataRetriever.addScaledFrame(ds, i * 1000L / fps * 1000L, gifW, gifH, frame(gifW, gifH, i));
        return uri;
    }

    static Bitmap frame(int w, int h, int n) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The colour changes with n, so frames next to each other differ.
        b.eraseColor(0xFF000000 | (n * 40 % 256) << 16 | (255 - n * 25 % 256) << 8 | 0x60);
        return b;
    }

    /** A saved card, made by the app's own Maker from a 1 s clip of its own video. */
    Cards.Card card(String id, long created, String note, String... tags) throws Exception {
        Cards.Card c = new Cards.Card();
        c.id = id;
        c.created = created;
        c.note = note;
        // A copy that can grow, so tests can add tags later.
        c.tags = new ArrayList<>(java.util.Arrays.asList(tags));
        c.endMs = 1000;
        c.width = 240;
        c.fps = 8;
        c.source = video(id + ".mp4", 8, 240).toString();
        // Maker writes the card's files and record, with progress ignored and no cancel requested.
        Maker.make(app, Uri.parse(c.source), c, (p, m) -> {}, new java.util.concurrent.atomic.AtomicBoolean());
        return c;
    }

    /** Answers the picker the activity just started with this document. */
    Intent answer(Uri uri) {
        // The activity must just have started a picker for a result, which comes back as RESULT_OK
        // with the uri as its data.
        Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return asked;
    }

    /** The player, prepared by the host with the given duration. */
    VideoView prepare(int durationMs) {
        VideoView v = player();
        // The duration is set before the prepared callback fires, so it is already in place when
        // the callback runs.
        shadowOf(v).setDuration(durationMs);
        shadowOf(v).getOnPreparedListener().onPrepared(null);
        idle();
        return v;
    }

    VideoView player() {
        // The first visible VideoView; the call fails if none is shown.
        return views(act.getWindow().getDecorView(), VideoView.class).get(0);
    }
}
