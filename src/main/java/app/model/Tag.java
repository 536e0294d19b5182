package app.model;

public final class Tag {
    public String name;
    public String color;
    public int count;
    public String slug;
    public String label;

    // Bits in mask mark arguments left at their defaults; icon is not kept.
    public Tag(int id, String name, int sortOrder, String color, String icon, int count, String slug, String label, int mask) {
        // Bit 32 resets count to 0. id and sortOrder are dropped.
        count = (mask & 32) != 0 ? 0 : count;
        this.name = name;
        this.color = color;
        this.count = count;
        this.slug = slug;
        this.label = label;
    }
}
