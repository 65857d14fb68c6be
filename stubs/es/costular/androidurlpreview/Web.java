// Stand-in for the android-url-preview library's Web (title, description and image of a page).
package es.costular.androidurlpreview;

public class Web {
    private final String title;
    private final String description;
    private final String imageURL;

    public Web(String title, String description, String imageURL) {
        this.title = title;
        this.description = description;
        this.imageURL = imageURL;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageURL() {
        return imageURL;
    }
}
