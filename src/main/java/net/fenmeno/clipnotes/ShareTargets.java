/*
 * Publishes the first few cards as long-lived direct-share shortcuts and maps a launch back to its
 * card. Shortcut ids are "card-" plus the card id. cardIdFrom strips that prefix, and publish uses
 * wantedIds to find earlier card shortcuts that must be removed.
 */
package net.fenmeno.clipnotes;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Direct-share targets: publish the first cards as long-lived dynamic shortcuts, and
 *  resolve a chosen shortcut back to its card. */
final class ShareTargets {
    private ShareTargets() {}

    static final String CATEGORY = "net.fenmeno.clipnotes.ADD_TO_CARD";
    static final int MAX = 4;

    /** The card this launch was sent from, or null. */
    static String cardIdFrom(Intent in) {
        // A null intent, a missing extra or an id from some other shortcut all give null.
        String sid = in == null ? null : in.getStringExtra(Intent.EXTRA_SHORTCUT_ID);
        if (sid != null && sid.startsWith("card-")) return sid.substring(5);
        return null;
    }

    static List<String> wantedIds(List<Cards.Card> cards) {
        List<String> ids = new ArrayList<>();
        // Takes the same first MAX cards, in the same order, as publish does; six cards a to f
        // give card-a to card-d.
        for (Cards.Card c : cards) { if (ids.size() >= MAX) break; ids.add("card-" + c.id); }
        return ids;
    }

    /** Publish up to MAX cards as direct-share targets; prune targets that are gone. */
    static void publish(Context c) {
        try {
            List<Cards.Card> cards = Cards.all(c);
            List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
            Set<String> cats = new HashSet<>();
            cats.add(CATEGORY);
            for (Cards.Card card : cards) {
                if (shortcuts.size() >= MAX) break;
                String title = Cards.title(card);
                // Short labels are cut to 24 characters, while the long label keeps the full
                // title.
                if (title.length() > 24) title = title.substring(0, 24);
                Intent intent = new Intent(Intent.ACTION_MAIN)
                        .setClass(c, MainActivity.class);
                shortcuts.add(new ShortcutInfoCompat.Builder(c, "card-" + card.id)
                        .setShortLabel(title)
                        .setLongLabel("Add to " + Cards.title(card))
                        .setIcon(IconCompat.createWithResource(c, R.mipmap.ic_launcher))
                        .setCategories(cats)
                        .setLongLived(true)
                        .setIntent(intent)
                        .build());
            }
            List<String> wanted = wantedIds(cards);
            List<String> stale = new ArrayList<>();
            for (ShortcutInfoCompat s : ShortcutManagerCompat.getDynamicShortcuts(c))
                if (s.getId().startsWith("card-") && !wanted.contains(s.getId()))
                    stale.add(s.getId());
            // Replacing the dynamic list alone can leave long-lived shortcuts cached, so stale
            // card shortcuts are removed first. Ids without the prefix are left untouched.
            if (!stale.isEmpty())
                ShortcutManagerCompat.removeLongLivedShortcuts(c, stale);
            ShortcutManagerCompat.setDynamicShortcuts(c, shortcuts);
        } catch (Throwable t) {
            Log.w("ClipNotes", "share targets", t);
        }
    }
}
