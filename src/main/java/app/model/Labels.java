/*
 * Holds three strings exactly as given; the index argument is not stored.
 */
package app.model;

public final class Labels {
    public final String first;
    public final String second;
    public final String third;

    public Labels(int index, String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
