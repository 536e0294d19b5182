package app.model;

public final class Banner {

    public final String title;
    public final String imageUrl;
    public final String linkUrl;
    public String caption;
    public String badge;
    public boolean visible;

    // Bits in mask mark arguments left at their defaults; caption and badge start empty.
    public Banner(int index, String title, String imageUrl, String linkUrl, String caption, String badge, boolean visible, int mask) {
        // Bit 8 clears linkUrl. index is not stored.
        linkUrl = (mask & 8) != 0 ? null : linkUrl;
        // Bit 64 defaults visible to true rather than false.
        visible = (mask & 64) != 0 ? true : visible;

        this.title = title;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.caption = null;
        this.badge = null;
        this.visible = visible;
    }
}
