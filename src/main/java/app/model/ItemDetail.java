package app.model;

public final class ItemDetail {
    public int id;
    public String title;
    public String subtitle;
    public String imageUrl;
    public int type;
    public String label;
    public String description;
    // affiliate_id and sale_price of an ad entry (AdnListFetcher, FeedDetailActivity).
    public int code;
    public int count;

    // Bits in mask mark arguments left at their defaults; the text values are not kept.
    public ItemDetail(String name, int id, String title, String subtitle, String imageUrl, int flags, int type,
            String label, String description, int mask) {
        // Bit 2 resets id to 0 and bit 64 resets type to 0.
        id = (mask & 2) != 0 ? 0 : id;
        type = (mask & 64) != 0 ? 0 : type;
        this.id = id;
        this.title = null;
        this.subtitle = null;
        this.imageUrl = null;
        this.type = type;
        this.label = null;
        this.description = null;
    }

    public ItemDetail() {
        // Mask 511 sets every bit from 1 to 256, so all arguments take their defaults.
        this(null, 0, null, null, null, 0, 0, null, null, 511);
    }
}
