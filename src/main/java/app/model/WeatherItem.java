/*
 * Public-field holder for one suggested item. Every field is a boxed Integer or a String, so any
 * of them may be null, and the constructor only copies its six arguments.
 */
package app.model;

/** An item suggested for the current weather (home screen). */
public final class WeatherItem {
    public Integer id;
    public String name;
    public String image;
    public String url;
    public Integer item_keyword;
    public Integer weather_keyword;

    public WeatherItem(Integer id, String name, String image, String url, Integer item_keyword, Integer weather_keyword) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.url = url;
        this.item_keyword = item_keyword;
        this.weather_keyword = weather_keyword;
    }
}
