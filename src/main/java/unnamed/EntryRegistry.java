/*
 * Keeps global static registries of entries, both in insertion order and by key; register and
 * unregister always update both collections together.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of entries, kept as a list and by key.
 */
public class EntryRegistry {
    public static List<Entry> entries = new ArrayList<Entry>();
    public static Map<String, Entry> entriesByKey = new HashMap<String, Entry>();

    /**
     * A second entry with an existing key is appended to the list but replaces the first in the
     * map, so unregistering either one removes the key for both.
     */
    public static void register(Entry entry) {
        entries.add(entry);
        entriesByKey.put(entry.key, entry);
    }

    public static void unregister(Entry entry) {
        entries.remove(entry);
        entriesByKey.remove(entry.key);
    }

    public static class Entry {
        public String key;
        public String label;
        public Integer iconId;
		public Integer notify;

        public Entry(String key, String label, Integer iconId, Integer notify) {
            this.key = key;
            this.label = label;
            this.iconId = iconId;
			this.notify = notify;
        }
        public String toString(){
        	return label;
        }
    }
}
