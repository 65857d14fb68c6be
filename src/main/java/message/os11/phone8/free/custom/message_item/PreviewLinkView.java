/*
 * Shows a link preview inside a FrameLayout built from preview_link_layout. makePreview runs a
 * LinkPreviewTask for a url and shows a spinner while it loads. When the page data arrives, it
 * shows the image (loaded with Glide), the title and the description. On error it hides the
 * content container instead. A fetch starts only when the url differs from completeUrl, and a task
 * that is still running is cancelled first. The listener callbacks, makePreview and
 * onDetachedFromWindow share previewAsyncTask and completeUrl, and the caller's callback gets true
 * after a load or false after an error.
 */
package message.os11.phone8.free.custom.message_item;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.costular.androidurlpreview.LinkListener;
import es.costular.androidurlpreview.LinkPreviewTask;
import es.costular.androidurlpreview.Web;

import message.os11.phone8.free.R;
import message.os11.phone8.free.ultility.Ultility;

public class PreviewLinkView extends FrameLayout {


    /**
     * Receives true once onWebLoaded has updated the views, and false after onWebError. It is not
     * called when makePreview skips a url that is already shown, and makePreview accepts null for
     * it.
     */
    public interface OnPreviewLoadCompleteCallback {
        void onPreviewCompleteListener(boolean success);
    }

    private View rootView;
    private ProgressBar loading;
    private ImageView preview_image;
    private TextView preview_title;
    private TextView preview_description;
    /**
     * Holds the fetch in progress. It is set to null after a load, on detach and before a new
     * fetch replaces it.
     */
    private AsyncTask<Void, Void, Web> previewAsyncTask;
    private FrameLayout fl_content_container;

    /**
     * Set in onWebLoaded and cleared when a fetch for another url starts, so a url whose fetch
     * failed or was cancelled, or whose preview was replaced, is fetched again on the next
     * makePreview call.
     */
    private String completeUrl = "";

    public PreviewLinkView(@NonNull Context context) {
        super(context);
        initView();
    }

    public PreviewLinkView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PreviewLinkView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * attachToRoot is true, so the layout's children become children of this view. All three
     * constructors call this, so the view fields are set before setColor or makePreview can use
     * them.
     */
    private void initView() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.preview_link_layout, this, true);
        loading = rootView.findViewById(R.id.loading);
        preview_image = rootView.findViewById(R.id.preview_image);
        preview_title = rootView.findViewById(R.id.preview_title);
        preview_description = rootView.findViewById(R.id.preview_description);
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException for other strings, which this method does not catch. Only the title
     * and description text change colour.
     */
    public void setColor(String colorCode){
        preview_title.setTextColor(Color.parseColor(colorCode));
        preview_description.setTextColor(Color.parseColor(colorCode));
    }

    // Tao preview link
    public void makePreview(final String url, final OnPreviewLoadCompleteCallback onPreviewLoadCompleteCallback) {
            // For example, binding a row again with the url it already shows does no work and
            // fires no callback.
            if (!completeUrl.equals(url)) {

                if (previewAsyncTask != null) {
                    previewAsyncTask.cancel(true);
                    previewAsyncTask = null;
                }
                completeUrl = "";

                // AsyncTask.execute must be called on the main thread, and an AsyncTask instance
                // can execute only once, so each url gets a new task.
                previewAsyncTask = new LinkPreviewTask(new LinkListener() {
                    @Override
                    public void onWebLoading() {
                        Ultility.log("onWebLoading ..");
                        try {
                            // Shows the spinner and hides the image and the texts until a result
                            // or an error arrives.
                            loading.setVisibility(VISIBLE);
                            preview_image.setVisibility(GONE);
                            preview_description.setVisibility(GONE);
                            preview_title.setVisibility(GONE);
                        } catch (Exception e) {

                        }

                    }

                    @Override
                    public void onWebFinishedLoading() {
                        Ultility.log("onWebFinishedLoading ..");
                    }

                    @Override
                    public void onWebLoaded(Web web) {

                        try {

                            // This is set first inside the try, so the url counts as shown even if
                            // a later view update throws.
                            completeUrl = url;
                            Ultility.log("onWebLoaded ..");

                            // onWebError may have hidden the container for an earlier url, so it
                            // is shown again here.
                            fl_content_container.setVisibility(VISIBLE);

                            loading.setVisibility(GONE);
                            preview_image.setVisibility(VISIBLE);
                            preview_description.setVisibility(VISIBLE);
                            preview_title.setVisibility(VISIBLE);

                            Glide.with(getContext()).load(web.getImageURL()).centerCrop().into(preview_image);

                            // An empty title hides its view rather than showing a blank line, and
                            // the description below is handled the same way.
                            if (!web.getTitle().equals("")) {
                                preview_title.setText(web.getTitle());
                            } else {
                                preview_title.setVisibility(GONE);
                            }

                            if (!web.getDescription().equals("")) {
                                preview_description.setText(web.getDescription());
                            } else {
                                preview_description.setVisibility(GONE);
                            }
                        } catch (Exception e) {

                        }
                        // This runs outside the try, so the task is released and the callback
                        // still reports true even when a view update threw.
                        previewAsyncTask = null;
                        if (onPreviewLoadCompleteCallback != null) {
                            onPreviewLoadCompleteCallback.onPreviewCompleteListener(true);
                        }
                    }

                    @Override
                    public void onWebError(String message) {
                        Ultility.log("onWebError");

                        try {
                            // Hiding the container hides the whole preview, including the image.
                            // completeUrl stays "", so a later call with this url fetches it
                            // again.
                            fl_content_container.setVisibility(GONE);
                            loading.setVisibility(GONE);
                            preview_description.setVisibility(GONE);
                            preview_title.setVisibility(GONE);
                        } catch (Exception e) {

                        }

                        if (onPreviewLoadCompleteCallback != null) {
                            onPreviewLoadCompleteCallback.onPreviewCompleteListener(false);
                        }
                    }
                }, url).execute();
            }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the fetch when the view leaves the window. completeUrl is still "" if the fetch
        // had not loaded yet, so reattaching with the same url starts a new fetch.
        if (previewAsyncTask != null) {
            previewAsyncTask.cancel(true);
            previewAsyncTask = null;
        }
    }
}
