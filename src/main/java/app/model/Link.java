/*
 * Holds a link's url, label, icon url and target exactly as given. The index argument is not
 * stored.
 */
package app.model;

public final class Link {
    public final String url;
    public final String label;
    public final String iconUrl;
    public final String target;

    public Link(int index, String url, String label, String iconUrl, String target) {
        this.url = url;
        this.label = label;
        this.iconUrl = iconUrl;
        this.target = target;
    }
}
