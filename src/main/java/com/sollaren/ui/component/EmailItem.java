/*
 * Holds one email entry for a pick list: display name, address kept lowercased as key, type label,
 * checked flag and position. Sorting goes by name alone, while equals and hashCode use only the
 * key.
 */
package com.sollaren.ui.component;

public class EmailItem implements Comparable {
    public String key, name, type;
    public boolean checked;
    public int index;

    public int compareTo(Object o) {
        EmailItem n = (EmailItem) o;
        // Name order is case-sensitive, and the result is clamped to -1, 0 or 1.
        int ret = name.compareTo(n.name);
        if (ret < 0)
            return -1;
        else if (ret == 0)
            return 0;
        else
            return 1;
    }

    public boolean equals(Object o) {
        return key.equals(((EmailItem) o).key);
    }

    public int hashCode() {
        return key.hashCode();
    }

    public EmailItem() {
    }

    public EmailItem(String name, String key, String type, Boolean checked, int index) {
        this.name = name;
        // Lowercased so equality ignores letter case in the address. key must not be null.
        this.key = key.toLowerCase();
        this.type = type;
        this.checked = checked;
        this.index = index;
    }
}
