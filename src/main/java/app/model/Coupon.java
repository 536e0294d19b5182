package app.model;

public final class Coupon {

    public final String code;
    public String title;
    public String description;
    public String expiry;
    public int discountPercent;
    public int minPurchase;
    public String terms;

    // Bits in mask mark arguments left at their defaults; only the code and the numbers are kept.
    public Coupon(String code, String title, String subtitle, String description, String expiry, int weight, String terms, int discountPercent, int minPurchase, String note, int mask) {
        // Bit 128 resets discountPercent and bit 256 resets minPurchase, so mask 384 zeroes both.
        discountPercent = (mask & 128) != 0 ? 0 : discountPercent;
        minPurchase = (mask & 256) != 0 ? 0 : minPurchase;

        this.code = code;
        this.title = null;
        this.description = null;
        this.expiry = null;
        this.discountPercent = discountPercent;
        this.minPurchase = minPurchase;
        this.terms = null;
    }
}
