/*
 * Holds the settings of one filter, keeping only its sort order and minimum value from the
 * constructor. Every text field starts as null.
 */
package app.model;

public final class Filter {
    public int sortOrder;
    public String key;
    public int minValue;
    public String type;
    public String unit;
    public String hint;
    public String placeholder;
    public String group;
    public String option;

    // Bits in mask mark arguments left at their defaults; the text values are not kept.
    public Filter(int id, int parentId, int sortOrder, String key, int minValue, String type, String unit, String description, String hint, String category, String discount, int mask) {
        // For example, mask 20 sets bits 4 and 16, so both sortOrder and minValue become 0; the id
        // and parentId arguments are never stored.
        sortOrder = (mask & 4) != 0 ? 0 : sortOrder;
        minValue = (mask & 16) != 0 ? 0 : minValue;
        this.sortOrder = sortOrder;
        this.key = null;
        this.minValue = minValue;
        this.type = null;
        this.unit = null;
        this.hint = null;
        this.placeholder = null;
        this.group = null;
        this.option = null;
    }
}
