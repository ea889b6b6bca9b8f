/*
 * Builds every screen of the app in code inside one FrameLayout, swapping its content for the
 * library list, the clip editor, the look-again review and the card viewer. Each screen method
 * starts with clear(), which stops playback, removes the ticker, drops the editor's cancel hook
 * and resets the root's tag. goBack reads that tag ("editor", "review", "card" or null for the
 * library) to decide where back leads. Incoming share or view intents and picker results open the
 * editor, which runs Maker on background threads, posts progress back through the main-looper
 * Handler, then opens the viewer. Card data comes from Cards, look-again picks from Review, and
 * files leave through a FileProvider authority made of the package name plus ".files".
 */
package net.fenmeno.clipnotes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Top-level router: library, editor (clip a range), look-again and viewing a card. */
public class MainActivity extends Activity {

    /**
     * Request codes checked in onActivityResult: RC_PICK opens the editor on the picked video,
     * RC_DIGEST writes the export zip into the document the user created.
     */
    static final int RC_PICK = 1, RC_DIGEST = 3;
    /**
     * Paired with relinkId: a result under this code points an already saved card at a newly
     * chosen video file.
     */
    private static final int RC_RELINK = 2;

    /**
     * Main-thread handler shared by the editor's ticker, the delayed pause after "Play the clip"
     * and every progress or result post from the worker threads.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * The one container every screen is built into; its tag names the screen currently shown and
     * drives goBack.
     */
    private FrameLayout root;
    /**
     * Non-null only while the editor is showing, because clear() stops and nulls it; goBack,
     * onPause and the ticker all test it.
     */
    private VideoView player;
    /**
     * Held so that clear() and onDestroy can remove the editor's self-reposting clock update from
     * the handler.
     */
    private Runnable ticker;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Pad for the system bars and the keyboard ourselves so content
        // isn't under them.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFFFFFFFF);
        // The inset types are OR-ed, so the padding covers the larger of the bars and the keyboard
        // on each side; returning CONSUMED keeps child views from padding for the same insets
        // again.
        root.setOnApplyWindowInsetsListener((v, wi) -> {
            android.graphics.Insets in = wi.getInsets(
                android.view.WindowInsets.Type.systemBars()
                | android.view.WindowInsets.Type.ime());
            v.setPadding(in.left, in.top, in.right, in.bottom);
            return android.view.WindowInsets.CONSUMED;
        });
        setContentView(root);
        registerBack();
        Uri shared = incoming(getIntent());
        // Read before the editor is built, because editor() reads shareCard once and then clears
        // it.
        shareCard = ShareTargets.cardIdFrom(getIntent());
        // A shared or opened video goes straight into the editor as a new card; a plain launch
        // shows the library.
        if (shared != null) editor(shared, null); else library();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without a video URI the current screen stays as it is, but shareCard is still replaced
        // from this intent.
        Uri u = incoming(intent);
        shareCard = ShareTargets.cardIdFrom(intent);
        if (u != null) editor(u, null);
    }

    // Below API 33 only the untyped getParcelableExtra exists.
    @SuppressWarnings("deprecation")
    private static Uri legacyStream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** A shared or opened video URI, or null. */
    private Uri incoming(Intent intent) {
        // ACTION_SEND carries the video in EXTRA_STREAM, ACTION_VIEW in the data URI; any other
        // action, such as a launcher start, yields null.
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            // From API 33 the typed overload is used; below it the deprecated untyped call in
            // legacyStream.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : legacyStream(intent);
        }
        return Intent.ACTION_VIEW.equals(action) ? intent.getData() : null;
    }

    @Override
    public void onBackPressed() {
        // The default behaviour, finishing the activity, happens only when no screen consumed the
        // back press.
        if (!goBack()) super.onBackPressed();
    }

    /** One back path for the back button and the back gesture. True if consumed. */
    private boolean goBack() {
        // The tag set by the current screen method decides the route; the library leaves it null.
        Object tag = root.getTag();
        // The editor holds an unsaved range, note and marks, so leaving it needs confirmation.
        if ("editor".equals(tag)) {
            new android.app.AlertDialog.Builder(this)
                .setTitle("Leave without saving?")
                .setMessage("This clip and note aren't saved yet.")
                .setNegativeButton("Stay", null)
                .setPositiveButton("Leave", (d, w) -> {
                    // Runs before library(), because library() calls clear(), which nulls
                    // editorStop; this sets the cancel flag of any maker thread still running.
                    if (editorStop != null) editorStop.run();
                    library();
                }).show();
            return true;
        }
        // Review and card screens carry a non-null tag, so back from them returns to the library;
        // on the library both tests fail and back is not consumed.
        if (player != null || tag != null) { library(); return true; }
        return false;
    }

    /** API 33+: back also arrives through the OnBackInvokedDispatcher. */
    private void registerBack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ this callback receives the back gesture; when goBack does not consume it,
            // the task is moved to the background instead of the activity finishing.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                () -> { if (!goBack()) moveTaskToBack(true); });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sound and picture when the app leaves the foreground; the prepared listener in the
        // editor handles the re-prepare when it comes back.
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The editor's ticker reposts itself on the main looper; it goes with the activity.
        if (ticker != null) ui.removeCallbacks(ticker);
    }

    /**
     * Tears down whatever screen is showing before the next one is built; each screen method calls
     * it first.
     */
    private void clear() {
        // Dropped without being run, so only goBack's "Leave" path cancels a maker thread; other
        // navigation lets it finish.
        editorStop = null;
        if (ticker != null) ui.removeCallbacks(ticker);
        ticker = null;
        // stopPlayback releases the VideoView's media, and nulling player tells goBack and the
        // ticker that no editor is up.
        if (player != null) { player.stopPlayback(); player = null; }
        root.removeAllViews();
        // A null tag marks the library for goBack.
        root.setTag(null);
    }

    // ---- Library ----

    private void library() {
        // Keep the system's share targets current, off the UI thread.
        new Thread(() -> ShareTargets.publish(getApplicationContext()),
            "share-targets").start();
        clear();
        // Vertical column: header, action buttons, optional search and chips, then a scrolling
        // list that takes the remaining height.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(18), dp(14), dp(10), dp(4));
        // Width 0 with weight 1 lets the title take the header row's free width.
        top.addView(tv("Clip Notes", 24, INK, true),
            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        col.addView(top);

        TextView create = tv("＋  New card from a video", 17, 0xFFFFFFFF, true);
        create.setGravity(Gravity.CENTER);
        create.setBackground(round(ACCENT, 24));
        create.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("video/*"), RC_PICK));
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(MATCH_PARENT, dp(54));
        lp.setMargins(dp(16), dp(6), dp(16), dp(8));
        col.addView(create, lp);

        // Multi-share, like search, sort and chips, appears only with at least two cards.
        if (Cards.all(this).size() > 1) {
            TextView several = tv("Share several cards…", 14, ACCENT, true);
            several.setGravity(Gravity.CENTER);
            several.setMinHeight(dp(44));  // accessibility touch-target minimum
            several.setOnClickListener(v -> shareSeveral());
            col.addView(several, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        // Filtering a list of one is decoration: show search only when it
        // can actually narrow something.
        EditText search = new EditText(this);
        // Created even when it is not added, because the chip taps and the TextWatcher below refer
        // to it.
        search.setHint("Search your cards (#tag for a tag)");
        search.setSingleLine(true);
        LinearLayout.LayoutParams slp =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        slp.setMargins(dp(16), 0, dp(16), 0);
        if (Cards.all(this).size() > 1) col.addView(search, slp);

        // Tag filter chips: tap one to set the search to that tag.
        List<String> tags = Cards.allTags(Cards.all(this));
        // Chips need at least one tag across the cards and at least two cards.
        if (!tags.isEmpty() && Cards.all(this).size() > 1) {
            HorizontalScrollView chips =
                new HorizontalScrollView(this);
            LinearLayout row = new LinearLayout(this);
            for (final String tag : tags) {
                row.addView(pill("#" + tag, v -> {
                    String now = search.getText().toString().trim();
                    // Tapping the chip whose tag is already the whole query clears it, so a chip
                    // toggles: with the search at "#cats", tapping #cats sets it to empty; setText
                    // then fires the TextWatcher, which does the filtering.
                    search.setText(now.equals("#" + tag) ? "" : "#" + tag);
                }));
            }
            chips.addView(row);
            LinearLayout.LayoutParams chp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            chp.setMargins(dp(12), 0, dp(12), 0);
            col.addView(chips, chp);
        }

        // Export the whole collection: one Markdown digest plus the stills.
        if (!Cards.all(this).isEmpty()) {
            TextView export = tv("Export all as Markdown…", 14, ACCENT, true);
            export.setGravity(Gravity.CENTER);
            export.setMinHeight(dp(40));
            export.setOnClickListener(v -> {
                // Locale.US keeps the digits in the suggested name "clip-notes-" plus yyyy-MM-dd
                // plus ".zip" independent of the device language.
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date());
                // The user chooses where the zip goes; the returned URI is written under RC_DIGEST
                // in onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, "clip-notes-" + date + ".zip"),
                    RC_DIGEST);
            });
            col.addView(export, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        // Look again: a few older cards, one tap.
        List<Cards.Card> due = Review.pick(Cards.all(this),
            reviewSeen(), System.currentTimeMillis(), 3);
        // The button needs at least three cards in total and a non-empty pick.
        if (Cards.all(this).size() >= 3 && !due.isEmpty()) {
            // Singular for one card: "1 older card", "2 older cards".
            TextView look = tv("◷  Look again: " + due.size()
                + " older card" + (due.size() == 1 ? "" : "s"),
                14, ACCENT, true);
            look.setGravity(Gravity.CENTER);
            look.setMinHeight(dp(44));
            // The glyph reads as noise to a screen reader.
            look.setContentDescription("Look again at " + due.size()
                + " older cards");
            // The review walks this captured list from index 0.
            look.setOnClickListener(v -> review(due, 0));
            col.addView(look, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        ScrollView sv = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), 0, dp(16), dp(24));
        sv.addView(list);
        // Height 0 with weight 1 makes the scroll view fill what the column has left below the
        // buttons.
        col.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // The chosen sort key persists in the "list" preferences; "newest" is used until one is
        // picked.
        String sort = getSharedPreferences("list", MODE_PRIVATE)
            .getString("sort", "newest");
        if (Cards.all(this).size() > 1) {
            TextView sortBtn = tv("Sort: " + Cards.sortLabel(sort) + "  ▾",
                13, ACCENT, true);
            sortBtn.setMinHeight(dp(40));
            sortBtn.setGravity(Gravity.CENTER_VERTICAL);
            // Spoken label without the glyph.
            sortBtn.setContentDescription("Sort cards: "
                + Cards.sortLabel(sort) + ". Tap to change.");
            sortBtn.setOnClickListener(v -> {
                String[] labels = new String[Cards.SORTS.length];
                for (int i = 0; i < labels.length; i++)
                    labels[i] = Cards.sortLabel(Cards.SORTS[i]);
                new android.app.AlertDialog.Builder(this)
                    .setTitle("Sort cards")
                    .setItems(labels, (d, w) -> {
                        getSharedPreferences("list", MODE_PRIVATE).edit()
                            .putString("sort", Cards.SORTS[w]).apply();
                        library();
                    }).show();
            });
            // The sort button sits inside the scrolling list as its first child, above the card
            // rows.
            list.addView(sortBtn);
        }
        // Each row carries its Card as the view tag; the search filter uses that tag to find card
        // rows and to skip the sort button and text views.
        for (Cards.Card c : Cards.sorted(Cards.all(this), sort)) {
            LinearLayout row = new LinearLayout(this);
            row.setBackground(round(CARD, 14));
            row.setPadding(dp(10), dp(10), dp(12), dp(10));
            row.setGravity(Gravity.CENTER_VERTICAL);

            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            File still = new File(Cards.dir(this, c.id), "still.jpg");
            // inSampleSize 8 decodes at an eighth of the width and height, enough for a 96×64 dp
            // thumbnail; if the still cannot be decoded, decodeFile returns null and the thumbnail
            // stays blank.
            thumb.setImageBitmap(BitmapFactory.decodeFile(still.getPath(), opts(8)));
            row.addView(thumb, new LinearLayout.LayoutParams(dp(96), dp(64)));

            LinearLayout textc = new LinearLayout(this);
            textc.setOrientation(LinearLayout.VERTICAL);
            textc.setPadding(dp(12), 0, 0, 0);
            // The clip count includes the card's first clip: two parts give "3 clips"; a card with
            // no parts shows no count.
            textc.addView(tv((c.pinned ? "📌 " : "") + Cards.title(c)
                + (c.parts.isEmpty() ? "" : "  ·  " + (c.parts.size() + 1) + " clips"),
                12, ACCENT, true));
            TextView note = tv(c.note.isEmpty() ? "(no note)" : c.note, 15, INK, true);
            note.setMaxLines(2);
            note.setEllipsize(TextUtils.TruncateAt.END);
            textc.addView(note);
            if (!c.tags.isEmpty())
                textc.addView(tv(Cards.tagText(c.tags), 12, ACCENT, false));
            // Marks prefix: none for no marks, "1 mark  ·  " or "3 marks  ·  " otherwise, followed
            // by the clip range and the creation date.
            textc.addView(tv((c.marks.isEmpty() ? ""
                    : c.marks.size() + " mark" + (c.marks.size() == 1 ? "" : "s") + "  ·  ")
                + Cards.time(c.startMs) + " – " + Cards.time(c.endMs)
                + "  ·  " + DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new Date(c.created)), 12, SOFT, false));
            row.addView(textc, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

            row.setOnClickListener(v -> view(c));
            row.setTag(c);
            LinearLayout.LayoutParams rlp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rlp.topMargin = dp(8);
            list.addView(row, rlp);
        }
        // Added last and hidden; the watcher shows it only when a non-blank query hides every card
        // row.
        TextView none = tv("No card matches.", 14, SOFT, false);
        none.setVisibility(View.GONE);
        list.addView(none);
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Runs on every edit: each card row is shown or hidden by Cards.matches and the
            // visible ones are counted.
            public void afterTextChanged(android.text.Editable e) {
                String q = e.toString();
                int shown = 0;
                for (int i = 0; i < list.getChildCount(); i++) {
                    View ch = list.getChildAt(i);
                    if (!(ch.getTag() instanceof Cards.Card)) continue;
                    boolean m = Cards.matches((Cards.Card) ch.getTag(), q);
                    ch.setVisibility(m ? View.VISIBLE : View.GONE);
                    if (m) shown++;
                }
                // A blank query never shows the no-match line, even when there are no cards.
                none.setVisibility(shown == 0 && !q.trim().isEmpty()
                    ? View.VISIBLE : View.GONE);
            }
        });
        // One child means only the hidden no-match view was added: no sort button, since it needs
        // two cards, and no card rows, so the collection is empty.
        if (list.getChildCount() == 1) {
            list.addView(tv(
                "\nNo cards yet.\n\nPick a video (or share one to Clip Notes from"
                + " Snag, P-Play or the gallery), choose the moment, write a note."
                + " You get a still, a short GIF and your note together.", 15, SOFT, false));
        }
        root.addView(col);
    }

    /**
     * Builds decode options that shrink both dimensions by the sample factor: 2 halves the width
     * and height, 8 cuts them to an eighth.
     */
    static BitmapFactory.Options opts(int sample) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return o;
    }

    @Override
    protected void onActivityResult(int code, int res, Intent data) {
        super.onActivityResult(code, res, data);
        // Export runs first and returns, so the other request codes never see this result.
        if (code == RC_DIGEST && res == RESULT_OK && data != null
                && data.getData() != null) {
            Uri out = data.getData();
            // Reading every still and writing the zip happens on the "digest" thread, off the UI
            // thread.
            new Thread(() -> {
                String msg;
                // Try-with-resources closes the zip, and with it the document stream, whether the
                // export succeeds or throws.
                try (java.util.zip.ZipOutputStream zip =
                        new java.util.zip.ZipOutputStream(
                            getContentResolver().openOutputStream(out))) {
                    List<Cards.Card> all = Cards.all(this);
                    String date = DateFormat.getDateTimeInstance()
                        .format(new Date());
                    // Zip layout: digest.md with the Markdown digest of all cards, then one
                    // stills/<card id>.jpg for each card that has a still.
                    zip.putNextEntry(new java.util.zip.ZipEntry("digest.md"));
                    zip.write(Cards.digest(all, date)
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    zip.closeEntry();
                    for (Cards.Card c : all) {
                        File still = new File(Cards.dir(this, c.id), "still.jpg");
                        // Cards without a still are skipped here but still counted in the success
                        // message.
                        if (!still.exists()) continue;
                        zip.putNextEntry(new java.util.zip.ZipEntry(
                            "stills/" + c.id + ".jpg"));
                        zip.write(java.nio.file.Files.readAllBytes(still.toPath()));
                        zip.closeEntry();
                    }
                    msg = "Exported " + all.size() + " cards (digest.md + stills).";
                } catch (Exception e) {
                    // Any failure, including opening the output, ends as a message instead of an
                    // exception on the worker thread.
                    msg = "Export failed: " + e.getMessage();
                }
                final String text = msg;
                // Toasts have to be shown from the UI thread, so the message is posted back.
                runOnUiThread(() -> Toast.makeText(this, text,
                    Toast.LENGTH_LONG).show());
            }, "digest").start();
            return;
        }
        // A persisted read grant keeps the saved source URI openable after this session; if the
        // provider refuses it, the exception is ignored and the editor opens anyway.
        if (code == RC_PICK && res == RESULT_OK && data != null && data.getData() != null) {
            try {
                getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}
            editor(data.getData(), null);
        }
        // Only acts while reopen() has left a pending relinkId.
        if (code == RC_RELINK && res == RESULT_OK && data != null
                && data.getData() != null && relinkId != null) {
            try {
                getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}
            // Reloaded from storage so the change applies to the stored card; relinkId is cleared
            // before anything else so a later result does nothing.
            Cards.Card c = Cards.load(this, relinkId);
            relinkId = null;
            if (c != null) {
                // The card now opens the new video; on a save failure the method returns without
                // opening the editor.
                c.source = data.getData().toString();
                try { Cards.save(this, c); }
                catch (Exception e) {
                    Toast.makeText(this, "Couldn't save the new link",
                        Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(this, "Found. This card opens that video from now on.",
                    Toast.LENGTH_SHORT).show();
                // Opens the editor with the card, so its range, still, note, quote, tags and marks
                // are preset.
                editor(data.getData(), c);
            }
        }
    }

    // ---- Editor ----

    // Media player and video frame rate for the ±1 frame buttons; the rate
    // falls back to 30.
    private MediaPlayer exactMp;
    /**
     * Id of the card waiting for a re-picked video; set in reopen's dialog and cleared when the
     * RC_RELINK result arrives.
     */
    private String relinkId;
    /**
     * Written by the frame-rate reader thread and read on the UI thread by the frame buttons, so
     * it is volatile; 0 means not yet read.
     */
    private volatile double videoFps = 0;

    /**
     * Set by each editor to flip its own cancel flag; goBack runs it when the user confirms
     * leaving.
     */
    private Runnable editorStop;
    /**
     * Card id taken from the incoming share intent by ShareTargets; the next editor reads it once
     * and resets it to null.
     */
    private String shareCard;

    /**
     * With existing null the editor makes a new card; with a card it presets that card's values
     * and hides "Add to a card".
     */
    private void editor(Uri uri, Cards.Card existing) {
        clear();
        // The "editor" tag makes back ask before leaving.
        root.setTag("editor");
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        player = new VideoView(this);
        player.setVideoURI(uri);
        // Centered on black.
        FrameLayout holder = new FrameLayout(this);
        holder.setBackgroundColor(0xFF000000);
        // Wrap-content and centre gravity keep the video's own proportions inside the fixed 260 dp
        // black holder.
        holder.addView(player, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        col.addView(holder, new LinearLayout.LayoutParams(MATCH_PARENT, dp(260)));

        ScrollView sv = new ScrollView(this);
        LinearLayout pad = new LinearLayout(this);
        pad.setOrientation(LinearLayout.VERTICAL);
        pad.setPadding(dp(16), dp(8), dp(16), dp(24));
        sv.addView(pad);
        col.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Times in ms held in an array so the button lambdas can change them; the handlers keep
        // the still between start and end, and the end after the start.
        final long[] range = {0, 3000, 0};  // start, end, still
        TextView clock = tv("0:00.0", 14, SOFT, false);
        pad.addView(clock);
        SeekBar seek = new SeekBar(this);
        pad.addView(seek);

        TextView rangeLbl = tv("", 15, INK, true);
        // The length is cut to tenths by integer division: 3456 ms gives 3456/100 = 34, then
        // 34/10.0 = 3.4 s.
        Runnable showRange = () -> rangeLbl.setText("Clip "
            + Cards.time(range[0]) + " – " + Cards.time(range[1])
            + " (" + (range[1] - range[0]) / 100 / 10.0 + " s)"
            + "   ·   still at " + Cards.time(range[2]));
        LinearLayout rangeRow = new LinearLayout(this);
        rangeRow.addView(pill("▶ / ❚❚", v -> {
            if (player.isPlaying()) player.pause(); else player.start();
        }));
        rangeRow.addView(pill("Start here", v -> {
            // A new start past the end moves the end to 3 s later, capped at the duration: end
            // 3000 and start set at 5000 give end min(8000, duration); a still outside the range
            // is reset to the start.
            range[0] = player.getCurrentPosition();
            if (range[1] <= range[0]) range[1] = Math.min(range[0] + 3000,
                player.getDuration());
            if (range[2] < range[0] || range[2] > range[1]) range[2] = range[0];
            showRange.run();
        }));
        rangeRow.addView(pill("End here", v -> {
            long now = player.getCurrentPosition();
            // An end at or before the start is refused with a toast; otherwise it is capped at
            // start plus Maker.MAX_SPAN_MS, so a start of 10000 and a playhead at 30000 give an
            // end of 10000 plus that span.
            if (now > range[0]) range[1] = Math.min(now, range[0] + Maker.MAX_SPAN_MS);  // 15 s cap
            else { Toast.makeText(this, "End must be after the start",
                Toast.LENGTH_SHORT).show(); return; }
            showRange.run();
        }));
        pad.addView(rangeRow);

        LinearLayout stillRow = new LinearLayout(this);
        stillRow.addView(pill("Still = this frame", v -> {
            range[2] = player.getCurrentPosition();
            showRange.run();
        }));
        // Plays from the start and checks once after the clip's length; the 150 ms slack absorbs
        // timer lag, and if the playhead is elsewhere by then, after a manual seek, playback is
        // left running.
        stillRow.addView(pill("Play the clip", v -> {
            player.seekTo((int) range[0]);
            player.start();
            ui.postDelayed(() -> {
                if (player != null
                        && player.getCurrentPosition() >= range[1] - 150)
                    player.pause();
            }, range[1] - range[0]);
        }));
        pad.addView(stillRow);

        // Nudge the playhead by a tenth or a whole second.
        LinearLayout nudgeRow = new LinearLayout(this);
        // Labels read "◀ 1 s", "◀ 0.1 s", "0.1 s ▶" and "1 s ▶"; each nudge pauses and clamps the
        // target to 0 through the duration.
        for (final int dl : new int[]{-1000, -100, 100, 1000}) {
            TextView n = pill((dl < 0 ? "◀ " : "")
                + (Math.abs(dl) < 1000 ? "0.1 s" : "1 s")
                + (dl > 0 ? " ▶" : ""), v -> {
                player.pause();
                int p = (int) Math.max(0, Math.min(player.getDuration(),
                    player.getCurrentPosition() + dl));
                player.seekTo(p);
            });
            n.setContentDescription((dl < 0 ? "Back " : "Forward ")
                + (Math.abs(dl) >= 1000 ? "one second" : "a tenth of a second"));
            nudgeRow.addView(n);
        }
        pad.addView(nudgeRow);

        // One frame at a time by the file's frame rate; shows the exact
        // position reached.
        LinearLayout frameRow = new LinearLayout(this);
        final TextView frameLbl = tv("", 13, SOFT, false);
        // Step -1 or +1 frame from the current position by Cards.frameStep with the read frame
        // rate, capped at the duration.
        for (final int step : new int[]{-1, 1}) {
            TextView f = pill(step < 0 ? "◀ 1 frame" : "1 frame ▶", v -> {
                player.pause();
                long t = Math.min(Cards.frameStep(player.getCurrentPosition(),
                    videoFps, step), player.getDuration());
                boolean ok = false;
                if (exactMp != null) {
                    try {
                        // Closest-frame seek on the underlying media player.
                        exactMp.seekTo(t, MediaPlayer.SEEK_CLOSEST);
                        ok = true;
                    } catch (Exception ignored) {}
                }
                // Otherwise the VideoView's own seek.
                if (!ok) player.seekTo((int) t);
                // The label shows the reached time as Cards.exact formats it with the frame rate.
                frameLbl.setText(Cards.exact(t, videoFps));
            });
            f.setContentDescription(step < 0 ? "Back one frame"
                : "Forward one frame");
            frameRow.addView(f);
        }
        frameRow.addView(frameLbl);
        pad.addView(frameRow);

        // Nudge the clip's start or end by a tenth or a second, either way.
        for (final int edge : new int[]{0, 1}) {
            LinearLayout nr = new LinearLayout(this);
            nr.setGravity(Gravity.CENTER_VERTICAL);
            nr.addView(tv(edge == 0 ? "Start" : "End", 13, SOFT, true),
                new LinearLayout.LayoutParams(dp(44), WRAP_CONTENT));
            for (final int dl : new int[]{-1000, -100, 100, 1000}) {
                // Labels read "−1 s", "−0.1", "+0.1" and "+1 s" for each edge.
                TextView b = pill((dl < 0 ? "−" : "+")
                    + (Math.abs(dl) < 1000 ? "0.1" : "1 s"), v -> {
                    // getDuration can be negative before the video is prepared; at least 1 gives
                    // the clamps a positive bound.
                    long dur = Math.max(1, player.getDuration());
                    // The start is clamped against the current end and the duration; the end
                    // against the start, the duration and the 15 s span.
                    if (edge == 0)
                        range[0] = Cards.clampStart(range[0] + dl, range[1], dur);
                    else
                        range[1] = Cards.clampEnd(range[1] + dl, range[0], dur, Maker.MAX_SPAN_MS);
                    // Moving either edge can leave the still outside the range, so it snaps back
                    // to the start.
                    if (range[2] < range[0] || range[2] > range[1]) range[2] = range[0];
                    player.pause();  // preview the moment being set
                    player.seekTo((int) range[edge]);
                    showRange.run();
                });
                b.setContentDescription((edge == 0 ? "Start " : "End ")
                    + (dl < 0 ? "earlier by " : "later by ")
                    + (Math.abs(dl) >= 1000 ? "one second" : "a tenth of a second"));
                nr.addView(b);
            }
            pad.addView(nr);
        }

        // Dial in exact times instead of chasing them with the scrubber.
        LinearLayout exactRow = new LinearLayout(this);
        exactRow.addView(pill("Type the times…", v -> {
            LinearLayout f = new LinearLayout(this);
            f.setOrientation(LinearLayout.VERTICAL);
            f.setPadding(dp(20), dp(8), dp(20), 0);
            EditText startEd = new EditText(this), endEd = new EditText(this);
            startEd.setHint("Start, e.g. 1:05.3 or 65.3");
            endEd.setHint("End");
            // The fields open with the current start and end in Cards.time format, so one can be
            // changed and the other left.
            startEd.setText(Cards.time(range[0]));
            endEd.setText(Cards.time(range[1]));
            f.addView(startEd); f.addView(endEd);
            new android.app.AlertDialog.Builder(this)
                .setTitle("Clip start and end")
                .setView(f)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Set", (d, w) -> {
                    // Cards.parseTime returns a negative value for text it cannot read; either
                    // field failing leaves the range unchanged.
                    long a = Cards.parseTime(startEd.getText().toString());
                    long b = Cards.parseTime(endEd.getText().toString());
                    long dur = Math.max(1, player.getDuration());
                    if (a < 0 || b < 0) {
                        Toast.makeText(this, "Use times like 1:05.3 or 65.3",
                            Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Long.MAX_VALUE as the bound lets the typed start ignore the old end; the end
                    // is then clamped against the new start, so this order matters.
                    range[0] = Cards.clampStart(a, Long.MAX_VALUE, dur);
                    range[1] = Cards.clampEnd(b, range[0], dur, Maker.MAX_SPAN_MS);
                    if (range[2] < range[0] || range[2] > range[1])
                        range[2] = range[0];
                    player.pause();
                    player.seekTo((int) range[0]);
                    showRange.run();
                }).show();
        }));
        pad.addView(exactRow);

        pad.addView(rangeLbl);
        // The stated 480 px and 12 fps match quality index 2, the default set below.
        pad.addView(tv("Clips are up to 15 s. The GIF is 480 px wide at 12 frames a second (change below).",
            12, SOFT, false));

        EditText note = new EditText(this);
        note.setHint("Your note");
        note.setMinLines(2);
        if (existing != null) note.setText(existing.note);
        pad.addView(note);

        EditText quote = new EditText(this);
        quote.setHint("Exact words said (verbatim, optional)");
        quote.setMinLines(1);
        if (existing != null) quote.setText(existing.quote);
        pad.addView(quote);

        EditText tagEd = new EditText(this);
        tagEd.setHint("Tags, e.g. #funny #cats (optional)");
        tagEd.setSingleLine(true);
        if (existing != null) tagEd.setText(Cards.tagText(existing.tags));
        pad.addView(tagEd);

        // A copy, so marks added or removed here leave existing.marks untouched until a new card
        // is saved.
        final List<Cards.Mark> marks = new java.util.ArrayList<>(
            existing != null ? existing.marks : new java.util.ArrayList<>());
        LinearLayout markBox = new LinearLayout(this);
        markBox.setOrientation(LinearLayout.VERTICAL);
        // A one-element array lets the redraw lambda call itself again from a mark's long-press
        // handler.
        Runnable[] redraw = new Runnable[1];
        redraw[0] = () -> {
            markBox.removeAllViews();
            // Rebuilt from a sorted copy each time; a tap pauses and seeks to the mark, a long
            // press removes it and redraws.
            for (Cards.Mark mk : Cards.sortedMarks(marks)) {
                TextView m = tv(Cards.time(mk.ms) + "  " + mk.text, 14, INK, false);
                m.setMinHeight(dp(40));
                m.setGravity(Gravity.CENTER_VERTICAL);
                m.setContentDescription("Mark at " + Cards.time(mk.ms)
                    + ": " + mk.text + ". Tap to go there, hold to remove.");
                m.setOnClickListener(v -> {
                    player.pause(); player.seekTo((int) mk.ms);
                });
                m.setOnLongClickListener(v -> {
                    marks.remove(mk);
                    redraw[0].run();
                    Toast.makeText(this, "Mark removed",
                        Toast.LENGTH_SHORT).show();
                    return true;
                });
                markBox.addView(m);
            }
        };
        LinearLayout markRow = new LinearLayout(this);
        markRow.addView(pill("+ Mark this moment", v -> {
            player.pause();
            final long at = player.getCurrentPosition();
            EditText md = new EditText(this);
            md.setSingleLine(true);
            md.setHint("What happens at " + Cards.time(at));
            new android.app.AlertDialog.Builder(this)
                .setTitle("Mark at " + Cards.time(at))
                .setView(md)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Add", (d, w) -> {
                    // Cards.addMark gets the current marks, the paused time, the text and the clip
                    // range and returns the new list; its contents replace the captured list in
                    // place, because redraw and Save hold that list.
                    List<Cards.Mark> next = Cards.addMark(marks, at,
                        md.getText().toString(), range[0], range[1]);
                    marks.clear();
                    marks.addAll(next);
                    redraw[0].run();
                }).show();
        }));
        pad.addView(markRow);
        pad.addView(markBox);
        // Shows the marks copied from an existing card before the user adds any.
        redraw[0].run();

        // Quality vs size: GIF width and frame rate.
        final SeekBar quality = new SeekBar(this);
        quality.setMax(4);
        quality.setProgress(2);  // default: 480 wide, 12 fps
        final TextView qInfo = tv("", 13, SOFT, false);
        // Parallel arrays indexed by the slider's 0–4 progress: index 2 is 480 px at 12 fps, and
        // both 640 and 720 px use 15 fps.
        final int[] qW = {240, 360, 480, 640, 720};
        final int[] qFps = {8, 10, 12, 15, 15};
        final Runnable updQ = () -> qInfo.setText("GIF size: "
            + qW[quality.getProgress()] + " px wide, "
            + qFps[quality.getProgress()] + " fps");
        quality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean byUser) { updQ.run(); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        pad.addView(qInfo);
        pad.addView(quality);
        updQ.run();

        // Runs 0–100, fed from the percentage Maker reports.
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        pad.addView(bar);
        TextView status = tv("", 13, SOFT, false);
        status.setVisibility(View.GONE);
        // Announce progress and results.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        pad.addView(status);

        // Shared by the Cancel button, editorStop and the maker threads; Save and Add reset it to
        // false before each run.
        final java.util.concurrent.atomic.AtomicBoolean cancel =
            new java.util.concurrent.atomic.AtomicBoolean();
        // Leaving the editor also cancels a running maker thread.
        editorStop = () -> cancel.set(true);
        TextView cancelBtn = tv("Cancel", 16, ACCENT, true);
        cancelBtn.setGravity(Gravity.CENTER);
        cancelBtn.setBackground(round(0xFFFBE3E2, 24));
        cancelBtn.setVisibility(View.GONE);
        cancelBtn.setContentDescription("Cancel making this card");
        cancelBtn.setOnClickListener(v -> {
            cancel.set(true);
            cancelBtn.setEnabled(false);
            status.setText("Stopping…");
        });

        TextView save = tv("Save card", 17, 0xFFFFFFFF, true);
        save.setGravity(Gravity.CENTER);
        save.setBackground(round(ACCENT, 24));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        slp.topMargin = dp(12);
        pad.addView(save, slp);

        final TextView addPart = tv("＋  Add to a card…", 16, ACCENT, true);
        addPart.setGravity(Gravity.CENTER);
        addPart.setBackground(round(CARD, 24));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        alp.topMargin = dp(8);
        // A share aimed at a card offers to add straight to that card.
        final String[] shareTarget = {null};
        // Only a new clip uses the share's card; if that card loads, the button names it and turns
        // solid so it stands out.
        if (existing == null && shareCard != null) {
            Cards.Card sc = Cards.load(this, shareCard);
            if (sc != null) {
                shareTarget[0] = sc.id;
                addPart.setText("＋  Add to “" + Cards.title(sc) + "”");
                addPart.setBackground(round(ACCENT, 24));
                addPart.setTextColor(0xFFFFFFFF);
            }
        }
        // Cleared here so a later editor opened without a share does not reuse it.
        shareCard = null;  // used for this share only
        // Adding to a card needs at least one card and makes no sense when the editor was opened
        // on an existing card.
        if (existing == null && !Cards.all(this).isEmpty())
            pad.addView(addPart, alp);

        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        clp.topMargin = dp(8);
        pad.addView(cancelBtn, clp);

        // Save stays dimmed and disabled until the video is prepared and the range is set.
        save.setEnabled(false);
        save.setAlpha(0.45f);
        rangeLbl.setText("Opening the video…");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only drags by the user seek; the ticker's own setProgress calls arrive with user
                // false, so they do not cause seeks.
                if (user) player.seekTo(p);
            }
            public void onStartTrackingTouch(SeekBar s) { player.pause(); }
            public void onStopTrackingTouch(SeekBar s) {}
        });
        // The player prepares again when the app comes back to it. The range and Save are set up
        // on the first prepare only, so a range chosen since then is kept.
        final boolean[] prepared = {false};
        player.setOnPreparedListener(mp -> {
            // Keep the media player for exact (±1 frame) seeking; read the
            // frame rate off the UI thread, 30 if it can't be read.
            exactMp = mp;
            // Reset on each prepare so the frame buttons work from the fresh reading.
            videoFps = 0;
            new Thread(() -> {
                android.media.MediaExtractor ex = new android.media.MediaExtractor();
                try {
                    ex.setDataSource(this, uri, null);
                    for (int i = 0; i < ex.getTrackCount(); i++) {
                        android.media.MediaFormat fmt = ex.getTrackFormat(i);
                        String mime = fmt.getString(
                            android.media.MediaFormat.KEY_MIME);
                        if (mime != null && mime.startsWith("video/")
                                && fmt.containsKey(
                                    android.media.MediaFormat.KEY_FRAME_RATE)) {
                            double f = fmt.getInteger(
                                android.media.MediaFormat.KEY_FRAME_RATE);
                            // A rate outside 0 to 240 fps is taken as 30; the first video track
                            // with a frame-rate key decides.
                            videoFps = f > 0 && f < 241 ? f : 30;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                } finally { ex.release(); }
                // Covers a file with no such track or a reader failure.
                if (videoFps <= 0) videoFps = 30;
            }).start();
            // Set on every prepare so the scrubber spans the video in ms.
            seek.setMax(player.getDuration());
            if (prepared[0]) return;
            prepared[0] = true;
            // Default end is 3 s or the whole video if shorter: a 2000 ms video gives 0–2000.
            range[1] = Math.min(3000, player.getDuration());
            if (existing != null) {
                // Stored times are fitted to this video: the start is capped at the duration, the
                // end is kept at least 200 ms after the start and at most the duration, and the
                // still is clamped into the range; start 5000 and end 5100 give an end of 5200.
                range[0] = Math.min(existing.startMs, player.getDuration());
                range[1] = Math.min(Math.max(existing.endMs, range[0] + 200), player.getDuration());
                range[2] = Math.max(range[0], Math.min(existing.stillMs, range[1]));
                player.seekTo((int) range[0]);
            }
            showRange.run();
            save.setEnabled(true);
            save.setAlpha(1f);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            rangeLbl.setText("This video can't be opened here (error "
                + what + "/" + extra + "). Try sharing it again, or another video.");
            // Returning true marks the error as handled, so the VideoView shows no error dialog of
            // its own; the message goes in the range label.
            return true;
        });
        save.setOnClickListener(v -> {
            // Rejects an empty range, for example when the video failed to prepare.
            if (range[1] <= range[0]) {
                Toast.makeText(this, "Pick a start and an end first", Toast.LENGTH_SHORT).show();
                return;
            }
            save.setEnabled(false); save.setAlpha(0.45f);
            bar.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            status.setText("Reading the clip…");
            // The flag may still be set from an earlier cancelled run, so it is cleared before the
            // new one.
            cancel.set(false);
            cancelBtn.setEnabled(true);
            cancelBtn.setVisibility(View.VISIBLE);
            player.pause();

            final Cards.Card card = new Cards.Card();
            // The id is the local time to the second in yyyyMMdd-HHmmss form; Cards.dir uses it
            // for the card's folder.
            card.id = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            card.note = note.getText().toString().trim();
            card.quote = quote.getText().toString().trim();
            card.tags = Cards.parseTags(tagEd.getText().toString());
            card.marks = Cards.sortedMarks(marks);
            card.source = uri.toString();
            card.startMs = range[0]; card.endMs = range[1]; card.stillMs = range[2];
            card.created = System.currentTimeMillis();
            // Width and frame rate come from the quality slider's index.
            card.width = qW[quality.getProgress()];
            card.fps = qFps[quality.getProgress()];

            new Thread(() -> {
                try {
                    // applicationContext: this thread can outlive the activity.
                    Maker.make(getApplicationContext(), uri, card, (pct, msg) ->
                        ui.post(() -> { bar.setProgress(pct); status.setText(msg); }), cancel);
                    // Opens the new card as just saved unless the activity was destroyed while
                    // Maker ran.
                    ui.post(() -> { if (!isDestroyed()) view(card, true); });
                } catch (Maker.Cancelled c) {
                    // Remove the half-made card.
                    Cards.delete(getApplicationContext(), card.id);
                    ui.post(() -> {
                        save.setEnabled(true); save.setAlpha(1f);
                        bar.setVisibility(View.GONE);
                        cancelBtn.setVisibility(View.GONE);
                        status.setText("Cancelled. Nothing was saved.");
                        status.announceForAccessibility(status.getText());
                    });
                } catch (Throwable t) {
                    Cards.delete(getApplicationContext(), card.id);
                    ui.post(() -> {
                        save.setEnabled(true); save.setAlpha(1f);
                        bar.setVisibility(View.GONE);
                        cancelBtn.setVisibility(View.GONE);
                        status.setVisibility(View.GONE);
                        Toast.makeText(this, "Couldn't make the card: "
                            + t.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }
            }, "clip-maker").start();
        });

        // Add this clip as a further part of an existing card; its note is
        // appended to the card's note.
        addPart.setOnClickListener(v -> {
            if (range[1] <= range[0]) {
                Toast.makeText(this, "Pick a start and an end first", Toast.LENGTH_SHORT).show();
                return;
            }
            final List<Cards.Card> all = Cards.all(this);
            final String[] labels = new String[all.size()];
            for (int i = 0; i < labels.length; i++)
                labels[i] = Cards.title(all.get(i)) + (all.get(i).parts.isEmpty()
                    ? "" : "  (" + (all.get(i).parts.size() + 1) + " clips)");
            // Builds a Part from the current range and note, takes the next free part file name
            // from the target, and locks the buttons while the part is made.
            DialogInterface.OnClickListener go = (d, which) -> {
                addPart.setEnabled(false);
                final Cards.Card target = all.get(which);
                final Cards.Part part = new Cards.Part();
                part.source = uri.toString();
                part.note = note.getText().toString().trim();
                part.startMs = range[0]; part.endMs = range[1];
                part.file = Cards.nextPartFile(target);
                save.setEnabled(false); save.setAlpha(0.45f);
                bar.setVisibility(View.VISIBLE);
                status.setVisibility(View.VISIBLE);
                status.setText("Reading the clip…");
                cancel.set(false);
                cancelBtn.setEnabled(true);
                cancelBtn.setVisibility(View.VISIBLE);
                player.pause();
                new Thread(() -> {
                    try {
                        Maker.makePart(getApplicationContext(), uri, target, part,
                            (p, m) -> ui.post(() -> { bar.setProgress(p); status.setText(m); }),
                            cancel);
                        // The card gains the part and the merged note only after makePart
                        // succeeds, and is then saved.
                        target.parts.add(part);
                        // The part's note joins the card's one note, so search
                        // sees both.
                        target.note = Cards.appendNote(target.note, part.note, part.startMs);
                        Cards.save(getApplicationContext(), target);
                        ui.post(() -> { if (!isDestroyed()) view(target, true); });
                    } catch (Throwable t) {
                        // On failure or cancel, only the partial part file is removed; the target
                        // on disk is not saved.
                        new File(Cards.dir(getApplicationContext(), target.id),
                            part.file).delete();
                        ui.post(() -> {
                            save.setEnabled(true); save.setAlpha(1f);
                            addPart.setEnabled(true);
                            bar.setVisibility(View.GONE);
                            cancelBtn.setVisibility(View.GONE);
                            status.setText(t instanceof Maker.Cancelled
                                ? "Cancelled. Nothing was added."
                                : "Couldn't add it: " + t.getMessage());
                        });
                    }
                }, "clip-part").start();
            };
            // A share aimed at a card skips the picker.
            int pre = -1;
            // The share's card is found by id in the current list; when present, go runs at once,
            // and it ignores its dialog argument, so null is passed.
            for (int i = 0; i < all.size(); i++)
                if (all.get(i).id.equals(shareTarget[0])) pre = i;
            if (pre >= 0) { go.onClick(null, pre); return; }
            new android.app.AlertDialog.Builder(this)
                .setTitle("Add this clip to…")
                .setItems(labels, go)
                .setNegativeButton("Cancel", null).show();
        });

        // Updates the clock and the scrubber every 100 ms until clear() or onDestroy removes it. A
        // pressed scrubber is not moved under the finger.
        ticker = new Runnable() { public void run() {
            // The null test covers the gap after clear() has nulled the player but before this
            // runnable is removed.
            if (player != null) {
                int pos = player.getCurrentPosition();
                clock.setText(Cards.time(pos));
                if (!seek.isPressed()) seek.setProgress(pos);
            }
            ui.postDelayed(this, 100);
        }};
        ui.post(ticker);
        root.addView(col);
    }

    // ---- Look again ----

    private Map<String, Long> reviewSeen() {
        // Last-seen times per card id, kept as one string under "seen" in the "review"
        // preferences; an empty string is the starting value.
        return Review.parse(getSharedPreferences("review", MODE_PRIVATE)
            .getString("seen", ""));
    }

    /**
     * Shows due card i; past the end it returns to the library, and a card that no longer loads is
     * skipped by moving to i + 1.
     */
    private void review(List<Cards.Card> due, int i) {
        if (i >= due.size()) { library(); return; }
        Cards.Card c = Cards.load(this, due.get(i).id);
        if (c == null) { review(due, i + 1); return; }
        Map<String, Long> seen = reviewSeen();
        // The card is stamped as seen before it is shown; Review.json gets the map and all current
        // cards to build the stored string.
        seen.put(c.id, System.currentTimeMillis());
        getSharedPreferences("review", MODE_PRIVATE).edit()
            .putString("seen", Review.json(seen, Cards.all(this))).apply();
        clear();
        // The "review" tag lets back return to the library.
        root.setTag("review");

        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(12), dp(16), dp(24));
        sv.addView(col);

        TextView head = tv("Look again  ·  " + (i + 1) + " of " + due.size(),
            13, SOFT, true);
        head.setAccessibilityLiveRegion(
            View.ACCESSIBILITY_LIVE_REGION_POLITE);
        col.addView(head);
        col.addView(tv(Cards.title(c), 20, INK, true));
        col.addView(tv(DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(new Date(c.created)) + "  ·  "
            + Cards.time(c.startMs) + " – " + Cards.time(c.endMs), 12, SOFT, false));
        // The still, not the GIF: a quiet screenful.
        ImageView img = new ImageView(this);
        img.setAdjustViewBounds(true);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setImageBitmap(BitmapFactory.decodeFile(
            new File(Cards.dir(this, c.id), "still.jpg").getPath(), opts(2)));
        img.setContentDescription("Still from the clip");
        LinearLayout.LayoutParams ilp =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        ilp.setMargins(0, dp(10), 0, dp(10));
        col.addView(img, ilp);
        col.addView(tv(c.note.isEmpty() ? "(no note)" : c.note, 17, INK, false));
        if (!c.quote.isEmpty()) {
            TextView q = tv("“" + c.quote + "”", 15, SOFT, false);
            q.setPadding(0, dp(8), 0, 0);
            col.addView(q);
        }
        if (!c.tags.isEmpty())
            col.addView(tv(Cards.tagText(c.tags), 13, ACCENT, false));
        for (Cards.Mark mk : c.marks)
            col.addView(tv("•  " + Cards.time(mk.ms) + "  " + mk.text,
                14, INK, false));

        LinearLayout row = new LinearLayout(this);
        row.addView(pill("Open card", v -> view(c)));
        // The last card shows "Done"; its review(i + 1) call lands on the library.
        row.addView(pill(i + 1 < due.size() ? "Next  ›" : "Done",
            v -> review(due, i + 1)));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rl.topMargin = dp(14);
        col.addView(row, rl);
        root.addView(sv);
    }

    // ---- Viewer ----

    private void view(Cards.Card c) { view(c, false); }

    /**
     * justSaved adds a confirmation banner at the top; the rest of the screen is the same either
     * way.
     */
    private void view(Cards.Card c, boolean justSaved) {
        clear();
        root.setTag("card");
        File d = Cards.dir(this, c.id);
        File gif = new File(d, "clip.gif"), still = new File(d, "still.jpg");

        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(12), dp(16), dp(24));
        sv.addView(col);

        if (justSaved) {
            // Shown and also spoken.
            TextView done = tv(c.parts.isEmpty()
                ? "✓  Saved. Your card has a still, a " + (gif.length() / 1024)
                    + " KB GIF and your note."
                : "✓  Added. This card now has " + (c.parts.size() + 1)
                    + " clips.", 16, 0xFF1E6B3A, true);
            done.setBackground(round(0xFFE3F4E8, 14));
            final int p = dp(14);
            done.setPadding(p, p, p, p);
            done.setMinHeight(dp(56));
            done.setFocusable(true);
            done.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
            LinearLayout.LayoutParams dlp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            dlp.bottomMargin = dp(10);
            col.addView(done, dlp);
            final String spoken = done.getText().toString();
            // Posted so the announcement is made after the view is attached and laid out.
            done.post(() -> done.announceForAccessibility(spoken));
        }

        ImageView img = new ImageView(this);
        img.setAdjustViewBounds(true);
        try {
            // ImageDecoder returns an AnimatedImageDrawable for a GIF, which only moves once
            // started; any decode failure shows the still at half size instead.
            android.graphics.drawable.Drawable gd = android.graphics.ImageDecoder.decodeDrawable(
                android.graphics.ImageDecoder.createSource(gif));
            img.setImageDrawable(gd);
            if (gd instanceof android.graphics.drawable.AnimatedImageDrawable)
                ((android.graphics.drawable.AnimatedImageDrawable) gd).start();
        } catch (Exception e) {
            img.setImageBitmap(BitmapFactory.decodeFile(still.getPath(), opts(2)));
        }
        // Inserted at index 0, so the title sits above the saved banner as well.
        col.addView(tv(Cards.title(c), 14, ACCENT, true), 0);
        col.addView(img, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        for (Cards.Part p : c.parts) {
            ImageView pi = new ImageView(this);
            pi.setAdjustViewBounds(true);
            try {
                android.graphics.drawable.Drawable pd = android.graphics.ImageDecoder
                    .decodeDrawable(android.graphics.ImageDecoder.createSource(
                        new File(d, p.file)));
                pi.setImageDrawable(pd);
                if (pd instanceof android.graphics.drawable.AnimatedImageDrawable)
                    ((android.graphics.drawable.AnimatedImageDrawable) pd).start();
            } catch (Exception e) { pi.setVisibility(View.GONE); }   // the part's line still shows
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            plp.topMargin = dp(10);
            col.addView(pi, plp);
            col.addView(tv("+ " + Cards.time(p.startMs) + " – " + Cards.time(p.endMs)
                + (p.note.isEmpty() ? "" : "  ·  " + p.note), 13, SOFT, false));
        }
        col.addView(tv(c.note.isEmpty() ? "(no note)" : c.note, 18, INK, true));
        if (c.quote != null && !c.quote.isEmpty())
            col.addView(tv("Said, word for word: “" + c.quote + "”", 15, SOFT, false));
        if (!c.tags.isEmpty())
            col.addView(tv(Cards.tagText(c.tags), 14, ACCENT, true));
        for (Cards.Mark mk : c.marks)
            col.addView(tv(Cards.time(mk.ms) + "  " + mk.text, 14, INK, false));
        // Footer: clip range, GIF size in KB and the creation date and time.
        col.addView(tv(Cards.time(c.startMs) + " – " + Cards.time(c.endMs)
            + "  ·  GIF " + gif.length() / 1024 + " KB  ·  "
            + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(c.created)), 13, SOFT, false));

        // The still frame, below the details.
        final ImageView stillFace = new ImageView(this);
        stillFace.setAdjustViewBounds(true);
        stillFace.setImageBitmap(BitmapFactory.decodeFile(still.getPath(), opts(2)));
        LinearLayout.LayoutParams sflp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sflp.topMargin = dp(10);
        col.addView(stillFace, sflp);

        LinearLayout row = new LinearLayout(this);
        // Shares go through the FileProvider, never the original video's URI.
        row.addView(pill("Share GIF", v -> share(gif, "image/gif", c.note, null)));
        row.addView(pill("Share still", v -> share(still, "image/jpeg", c.note, null)));
        col.addView(row);

        LinearLayout moreShareRow = new LinearLayout(this);
        moreShareRow.addView(pill("Share all + details (.json)", v -> shareAll(c, gif, still)));
        // The storyboard is built off the UI thread and shared as a PNG with the card's title as
        // text.
        moreShareRow.addView(pill("Storyboard", v -> {
            Toast.makeText(this, "Making the storyboard…",
                Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                try {
                    // applicationContext: this thread can outlive the activity.
                    File board = Storyboard.make(getApplicationContext(), c);
                    ui.post(() -> share(board, "image/png", Cards.title(c), null));
                } catch (Throwable t) {
                    // Throwable, not Exception: out-of-memory lands here too.
                    ui.post(() -> Toast.makeText(this,
                        "Couldn't make it: " + t.getClass().getSimpleName(),
                        Toast.LENGTH_LONG).show());
                }
            }, "storyboard").start();
        }));
        col.addView(moreShareRow);

        // Another card from the same video, by time range.
        List<String> olap = Cards.overlaps(c, Cards.all(this));
        if (!olap.isEmpty()) {
            Cards.Card other = Cards.load(this, olap.get(0));
            TextView o = tv("⧉ Overlaps " + (olap.size() == 1 ? "another card"
                : olap.size() + " other cards") + " from this video"
                + (other == null ? "" : " (" + Cards.time(other.startMs)
                + "–" + Cards.time(other.endMs) + ")") + ". Both are kept; delete one if it's a repeat.",
                13, SOFT, false);
            o.setPadding(0, dp(8), 0, 0);
            col.addView(o);
        }

        LinearLayout actionRow = new LinearLayout(this);
        // Sends the GIF to a fixed package without a chooser; share() shows a toast if that app is
        // absent.
        actionRow.addView(pill("Open in Giflay", v -> share(gif, "image/gif", null, "net.fenmeno.giflay")));
        actionRow.addView(pill("Copy note", v -> {
            android.content.ClipboardManager cm = getSystemService(android.content.ClipboardManager.class);
            cm.setPrimaryClip(android.content.ClipData.newPlainText("note", c.note));
        }));
        if (c.quote != null && !c.quote.isEmpty())
            actionRow.addView(pill("Copy exact words", v -> {
                android.content.ClipboardManager cm = getSystemService(android.content.ClipboardManager.class);
                cm.setPrimaryClip(android.content.ClipData.newPlainText("quote",
                    "“" + c.quote + "” (" + Cards.time(c.startMs) + ")"));
            }));
        // Deleting returns to the library because this card no longer exists.
        actionRow.addView(pill("Delete", v -> new android.app.AlertDialog.Builder(this)
            .setMessage("Delete this card?")
            .setNegativeButton("Keep", null)
            .setPositiveButton("Delete", (d2, w) -> { Cards.delete(this, c.id); library(); })
            .show()));
        col.addView(actionRow);

        LinearLayout tagRow = new LinearLayout(this);
        tagRow.addView(pill("Rename", v -> {
            final EditText te = new EditText(this);
            te.setSingleLine(true);
            // The field holds the card's own title, empty when it has none, while the hint shows
            // the name Cards.title would use.
            te.setText(c.title);
            te.setHint(Cards.title(c));
            new android.app.AlertDialog.Builder(this)
                .setTitle("Card name")
                .setMessage("Leave empty for the automatic name.")
                .setView(te)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d2, w) -> {
                    // An empty field stores an empty title, which gives back the automatic name;
                    // the view is rebuilt even if saving failed.
                    c.title = te.getText().toString().trim();
                    try { Cards.save(this, c); } catch (Exception e) {
                        Toast.makeText(this, "Couldn't save the name",
                            Toast.LENGTH_SHORT).show();
                    }
                    view(c);
                }).show();
        }));
        LinearLayout pinRow = new LinearLayout(this);
        // Added to the column before tagRow, so the pin button appears above Rename, Tags and
        // Merge.
        col.addView(pinRow);
        pinRow.addView(pill(c.pinned ? "Unpin" : "📌 Pin to top", v -> {
            // On a save failure the method returns before the toast and the rebuild.
            c.pinned = !c.pinned;
            try { Cards.save(this, c); }
            catch (Exception e) {
                Toast.makeText(this, "Couldn't save", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, c.pinned ? "Pinned: it stays at the top of the list"
                : "Unpinned", Toast.LENGTH_SHORT).show();
            view(c);
        }));
        tagRow.addView(pill("Tags", v -> {
            EditText te = new EditText(this);
            te.setSingleLine(true);
            te.setText(Cards.tagText(c.tags));
            te.setHint("#funny #cats");
            new android.app.AlertDialog.Builder(this)
                .setTitle("Tags")
                .setMessage("Separate with spaces or commas. Leave empty for none.")
                .setView(te)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d2, w) -> {
                    c.tags = Cards.parseTags(te.getText().toString());
                    try { Cards.save(this, c); } catch (Exception e) {
                        Toast.makeText(this, "Couldn't save the tags",
                            Toast.LENGTH_SHORT).show();
                    }
                    view(c);
                }).show();
        }));
        tagRow.addView(pill("Merge into…", v -> {
            // Every card but this one is a merge target; with none, the user is told and nothing
            // opens.
            final List<Cards.Card> others = new java.util.ArrayList<>();
            for (Cards.Card o : Cards.all(this))
                if (!o.id.equals(c.id)) others.add(o);
            if (others.isEmpty()) {
                Toast.makeText(this, "There's no other card yet", Toast.LENGTH_SHORT).show();
                return;
            }
            String[] names = new String[others.size()];
            for (int j = 0; j < names.length; j++) names[j] = Cards.title(others.get(j));
            new android.app.AlertDialog.Builder(this)
                .setTitle("Move this card's clips into…")
                .setItems(names, (d2, w) -> {
                    Cards.Card into = others.get(w);
                    new android.app.AlertDialog.Builder(this)
                        .setMessage("Move the " + (c.parts.size() + 1)
                            + " clip(s) and note of \"" + Cards.title(c)
                            + "\" into \"" + Cards.title(into)
                            + "\"? This card is then removed (its still too).")
                        .setNegativeButton("Keep both", null)
                        .setPositiveButton("Merge", (d3, x) -> {
                            try {
                                // Cards.merge gets the target and this card; the target's viewer
                                // opens on success.
                                Cards.merge(this, into, c);
                                view(into);
                            } catch (Exception e) {
                                Toast.makeText(this, "Couldn't merge: "
                                    + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }).show();
                })
                .setNegativeButton("Cancel", null).show();
        }));
        col.addView(tagRow);

        // Offered only when the card knows its source video.
        if (c.source != null && !c.source.isEmpty()) {
            LinearLayout rowSrc = new LinearLayout(this);
            rowSrc.addView(pill("Open the video at this moment", v -> reopen(c)));
            col.addView(rowSrc);
        }

        root.addView(sv);
    }

    /** Share the GIFs of several cards at once, with their notes as text. */
    private void shareSeveral() {
        // on[] tracks the checkboxes by index into all, so labels, flags and cards line up.
        final List<Cards.Card> all = Cards.all(this);
        final String[] labels = new String[all.size()];
        final boolean[] on = new boolean[all.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = Cards.title(all.get(i));
        new android.app.AlertDialog.Builder(this)
            .setTitle("Share the GIFs of…")
            .setMultiChoiceItems(labels, on, (d, w, c) -> on[w] = c)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Share", (di, w) -> {
                java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < on.length; i++) {
                    if (!on[i]) continue;
                    Cards.Card c = all.get(i);
                    // Every GIF of each checked card that exists on disk is added; notes go into
                    // the text as one "title: note" line each.
                    for (File f : Cards.gifs(this, c)) {
                        if (!f.exists()) continue;
                        uris.add(FileProvider.getUriForFile(this,
                            getPackageName() + ".files", f));
                    }
                    if (!c.note.isEmpty())
                        text.append(Cards.title(c)).append(": ").append(c.note).append("\n");
                }
                // No files means no card was checked or none had a GIF on disk.
                if (uris.isEmpty()) {
                    Toast.makeText(this, "Pick at least one card", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .setType("image/gif")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (text.length() > 0)
                    send.putExtra(Intent.EXTRA_TEXT, text.toString().trim());
                // The chooser title counts files, not cards: "Share 1 GIF", "Share 3 GIFs".
                startActivity(Intent.createChooser(send,
                    "Share " + uris.size() + " GIF" + (uris.size() > 1 ? "s" : "")));
            }).show();
    }

    // ---- Reopen and share ----

    /** One tap from a card back to its video. Asks for the file again only
     *  when the saved link can't be opened. */
    private void reopen(Cards.Card c) {
        // Checks the link by opening a read descriptor and closing it straight away; any
        // exception, or a null descriptor, counts as dead.
        Uri uri = Uri.parse(c.source);
        boolean alive;
        try {
            ParcelFileDescriptor pfd =
                getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) throw new java.io.FileNotFoundException();
            pfd.close();
            alive = true;
        } catch (Exception e) { alive = false; }
        // A live link opens the editor with the card's own range and note.
        if (alive) { editor(uri, c); return; }
        // A dead link offers to find the video again.
        new android.app.AlertDialog.Builder(this)
            .setTitle("Can't open the original video")
            .setMessage("It was moved or deleted, or Clip Notes only had"
                + " access while it was being shared. The card's still"
                + " and GIF are safe.\n\nIf you still have the video,"
                + " point the card at it again.")
            .setPositiveButton("Find the video…", (dlg, w) -> {
                // Remembered so the RC_RELINK result knows which card to update.
                relinkId = c.id;
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("video/*"), RC_RELINK);
            })
            .setNegativeButton("Not now", null).show();
    }

    /** Everything for one card: the GIFs, the still, and the details file
     *  as clip-details.json. */
    private void shareAll(Cards.Card c, File gif, File still) {
        try {
            // The details file is written into the card's folder before each share, replacing any
            // earlier copy.
            File meta = new File(Cards.dir(this, c.id), "clip-details.json");
            try (FileOutputStream s = new FileOutputStream(meta)) {
                s.write(Cards.sidecar(c, gif.getName())
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
            List<File> files = new java.util.ArrayList<>(Cards.gifs(this, c));
            files.add(still);
            files.add(meta);
            // Missing files are skipped, so the share can hold fewer than all GIFs, the still and
            // the details.
            for (File f : files) {
                if (!f.exists()) continue;
                uris.add(FileProvider.getUriForFile(this, getPackageName() + ".files", f));
            }
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (c.note != null && !c.note.isEmpty())
                send.putExtra(Intent.EXTRA_TEXT, c.note);
            startActivity(Intent.createChooser(send, "Share"));
        } catch (Exception e) {
            Toast.makeText(this, "Couldn't share: "
                + e.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares one file through the FileProvider with a read grant; with targetPkg it goes straight
     * to that package, otherwise through a chooser.
     */
    private void share(File f, String type, String text, String targetPkg) {
        Uri u = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType(type)
            .putExtra(Intent.EXTRA_STREAM, u)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (text != null && !text.isEmpty())
            send.putExtra(Intent.EXTRA_TEXT, text);
        if (targetPkg != null) {
            send.setPackage(targetPkg);
            // For Giflay, open its main activity in edit mode.
            if ("net.fenmeno.giflay".equals(targetPkg))
                send.setClassName(targetPkg, "net.fenmeno.giflay.MainActivity")
                    .putExtra("net.fenmeno.giflay.MODE", "edit");
            // Any failure to start, such as the package missing, becomes a toast instead of a
            // crash.
            try { startActivity(send); }
            catch (Exception e) {
                Toast.makeText(this, "Giflay isn't installed", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        startActivity(Intent.createChooser(send, "Share"));
    }

    // ---- Small UI helpers ----

    private int dp(float v) {
        // Converts dp to pixels with the screen density, rounded: at 2.75, dp(16) is 44 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView tv(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // 4 dp above and below gives every text line the same vertical breathing room.
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    private GradientDrawable round(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // The radius is in dp and converted, so corners look the same across densities.
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    private TextView pill(String text, View.OnClickListener click) {
        TextView t = tv(text, 14, ACCENT, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(round(0xFFFBE3E2, 20));
        t.setPadding(dp(8), dp(10), dp(8), dp(10));
        t.setOnClickListener(click);
        // Width 0 with weight 1 makes all pills in a row share its width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp.setMargins(dp(3), dp(6), dp(3), 0);
        t.setLayoutParams(lp);
        return t;
    }

    // Palette (red accent on white, dark text, light cards).
    static final int INK = 0xFF1F1A2E;
    static final int SOFT = 0xFF6B6680;
    static final int ACCENT = 0xFFD9534F;
    static final int CARD = 0xFFF6F1E8;
}
