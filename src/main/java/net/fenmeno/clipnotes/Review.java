/*
 * Picks which saved cards to show in a review session and keeps when each was last shown, as a
 * JSON object mapping card id to epoch milliseconds. pick reads the map that parse builds, and
 * json writes it back without ids that are no longer in the card list.
 */
package net.fenmeno.clipnotes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Spaced review: schedule picking + its JSON persistence. */
final class Review {
    static final long DAY = 24L * 3600 * 1000;
    static final long REST = 7 * DAY;   // don't re-show a card within a week

    private Review() {}

    /**
     * Cards less than a day old and cards shown within REST are skipped, and the rest are ranked.
     * Example: at day 10, a card created at day 9.5 is skipped, and one last shown at day 5 waits
     * until day 12.
     */
    static List<Cards.Card> pick(List<Cards.Card> all, Map<String, Long> lastShown,
                                 long now, int max) {
        List<Cards.Card> ok = new ArrayList<>();
        for (Cards.Card c : all) {
            Long last = lastShown.get(c.id);
            if (now - c.created < DAY) continue;                      // fresh
            if (last != null && now - last < REST) continue;          // rested
            ok.add(c);
        }
        ok.sort((a, b) -> {
            Long la = lastShown.get(a.id), lb = lastShown.get(b.id);
            boolean na = la == null, nb = lb == null;
            if (na != nb) return na ? -1 : 1;                         // never-shown first
            if (la != null && !la.equals(lb)) return Long.compare(la, lb); // oldest-shown first
            return Long.compare(a.created, b.created);                // oldest created first
        });
        // The head is copied, so the returned list does not share storage with the filtered list.
        return ok.size() > max ? new ArrayList<>(ok.subList(0, max)) : ok;
    }

    static Map<String, Long> parse(String json) {
        Map<String, Long> out = new HashMap<>();
        if (json == null || json.isEmpty()) return out;
        try {
            JSONObject o = new JSONObject(json);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                // Non-numeric values read as 0 and are dropped, as are zero and negative times.
                // Malformed JSON throws in the constructor, so the map comes back empty.
                long v = o.optLong(k, 0);
                if (v > 0) out.put(k, v);
            }
        } catch (Exception ignored) {}
        return out;
    }

    static String json(Map<String, Long> lastShown, List<Cards.Card> keep) {
        JSONObject o = new JSONObject();
        Set<String> keepIds = new HashSet<>();
        for (Cards.Card c : keep) keepIds.add(c.id);                  // prune dead cards
        try {
            for (Map.Entry<String, Long> e : lastShown.entrySet())
                if (keepIds.contains(e.getKey())) o.put(e.getKey(), e.getValue().longValue());
        } catch (Exception ignored) {}
        return o.toString();
    }
}
