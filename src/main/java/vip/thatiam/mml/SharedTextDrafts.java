/*
 * Keeps up to two pending shared texts in arrival order, each with an id, its text and a
 * selection. offer queues new text under a random UUID, restoreEntry re-adds saved entries under
 * their known ids, and removeFirst takes out only the head whose id matches. Every text goes
 * through Entry.edit, which applies SharedTextPolicy validation and clamps the selection. The
 * initialized flag is set by initialize or by any valid offer, even one that is refused because
 * the queue is full.
 */
package vip.thatiam.mml;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A bounded, initialisable composition queue for immediate Share commands. */
public final class SharedTextDrafts {
    public static final int CAPACITY = 2;

    public static final class Entry {
        public final String id;
        private String text;
        private int selectionStart;
        private int selectionEnd;

        private Entry(String id, String text, int selectionStart, int selectionEnd) {
            this.id = id;
            // Restored entries are validated and clamped by the same edit path as later edits.
            edit(text, selectionStart, selectionEnd);
        }

        public String text() { return text; }
        public int selectionStart() { return selectionStart; }
        public int selectionEnd() { return selectionEnd; }

        public void edit(String value, int start, int end) {
            SharedTextPolicy.requireValid(value);
            text = value;
            // Each end is clamped on its own into 0..length: for text of length 5, 9 becomes 5 and
            // -3 becomes 0. Start can still end up greater than end.
            selectionStart = Math.max(0, Math.min(start, value.length()));
            selectionEnd = Math.max(0, Math.min(end, value.length()));
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();
    private boolean initialized;

    public boolean initialized() { return initialized; }
    public void initialize() { initialized = true; }
    public int size() { return entries.size(); }
    public Entry first() { return entries.isEmpty() ? null : entries.get(0); }
    /**
     * The returned list is an unmodifiable copy, so callers cannot reorder the queue; the Entry
     * objects themselves are shared and can be edited.
     */
    public List<Entry> entries() { return List.copyOf(entries); }

    /** Adds another whole-document command. Input must already be neutral plain text. */
    public boolean offer(String text) {
        // Blank or invalid text throws before the queue is marked initialized.
        SharedTextPolicy.requireContent(text);
        initialized = true;
        // When two entries are already queued, the text is refused with false and is not stored.
        if (entries.size() >= CAPACITY) return false;
        entries.add(new Entry(UUID.randomUUID().toString(), text, 0, 0));
        return true;
    }

    /** Restores a pending command with a known id, skipping duplicates. */
    public void restoreEntry(String id, String text, int selectionStart, int selectionEnd) {
        // A full queue ignores restores silently. A malformed id makes UUID.fromString throw
        // IllegalArgumentException before anything is added.
        if (entries.size() >= CAPACITY) return;
        UUID.fromString(id);
        // When an id is already queued, the existing entry wins and the restored copy is dropped.
        if (entries.stream().anyMatch(entry -> entry.id.equals(id))) return;
        // Restored text passes only requireValid through edit, so whitespace-only text that offer
        // would refuse is accepted here.
        entries.add(new Entry(id, text, selectionStart, selectionEnd));
    }

    public boolean removeFirst(String id) {
        // Only the head can be removed; an id that belongs to a later entry returns false.
        if (first() == null || !first().id.equals(id)) return false;
        entries.remove(0);
        return true;
    }
}
