// Stand-in for the android-url-preview library's LinkListener (callbacks of LinkPreviewTask).
package es.costular.androidurlpreview;

public interface LinkListener {
    void onWebLoading();

    void onWebLoaded(Web web);

    void onWebFinishedLoading();

    void onWebError(String message);
}
