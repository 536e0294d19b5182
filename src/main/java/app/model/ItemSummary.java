/*
 * Keeps an id, icon, count text and selected flag for one summary entry; the label argument is not
 * stored.
 */
package app.model;

public final class ItemSummary {
    public final int id;
    public String icon;
    public String count;
    public boolean selected;

    public ItemSummary(int id, String label, String icon, String count, boolean selected, int mask) {
        // Bit 16 forces selected to false whatever was passed.
        selected = (mask & 16) != 0 ? false : selected;
        this.id = id;
        this.icon = icon;
        this.count = count;
        this.selected = selected;
    }
}
