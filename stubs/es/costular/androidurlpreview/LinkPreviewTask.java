// Stand-in for the android-url-preview library's LinkPreviewTask: fetches a page with OkHttp and reads its og: tags, title and meta description.
package es.costular.androidurlpreview;

import android.os.AsyncTask;
import android.text.Html;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A regex scan of the page stands in for an HTML parser. Title and description come from og: tags,
 * then from the title tag or the plain description meta tag. onWebFinishedLoading always comes
 * before onWebLoaded or onWebError.
 */
public class LinkPreviewTask extends AsyncTask<Void, Void, Web> {

    private static final Pattern META = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LinkListener listener;
    private final String url;
    private String error;

    public LinkPreviewTask(LinkListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        listener.onWebLoading();
    }

    @Override
    protected Web doInBackground(Void... voids) {
        // A link found as "www.…" has no scheme; it is fetched over http.
        String target = url.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? url : "http://" + url;
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(target).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    error = "HTTP " + response.code();
                    return null;
                }
                String html = response.body().string();
                Map<String, String> meta = new HashMap<>();
                Matcher tag = META.matcher(html);
                while (tag.find()) {
                    Map<String, String> attrs = new HashMap<>();
                    Matcher attr = ATTR.matcher(tag.group());
                    while (attr.find()) {
                        String value = attr.group(2) != null ? attr.group(2) : attr.group(3) != null ? attr.group(3) : attr.group(4);
                        attrs.put(attr.group(1).toLowerCase(), value);
                    }
                    String key = attrs.containsKey("property") ? attrs.get("property") : attrs.get("name");
                    // When a key repeats, the first tag wins.
                    if (key != null && attrs.get("content") != null && !meta.containsKey(key.toLowerCase())) {
                        meta.put(key.toLowerCase(), attrs.get("content"));
                    }
                }
                String title = meta.get("og:title");
                if (title == null) {
                    Matcher m = TITLE.matcher(html);
                    title = m.find() ? m.group(1) : "";
                }
                String description = meta.containsKey("og:description") ? meta.get("og:description") : meta.get("description");
                String image = meta.get("og:image");
                if (image != null) {
                    // A relative og:image is resolved against the URL of the final request, which
                    // is the page reached after any redirects.
                    HttpUrl resolved = response.request().url().resolve(decode(image));
                    image = resolved != null ? resolved.toString() : image;
                }
                return new Web(decode(title), decode(description), image != null ? image : "");
            } finally {
                response.close();
            }
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
            return null;
        }
    }

    private static String decode(String text) {
        return text == null ? "" : Html.fromHtml(text).toString().trim();
    }

    @Override
    protected void onPostExecute(Web web) {
        listener.onWebFinishedLoading();
        if (web != null) {
            listener.onWebLoaded(web);
        } else {
            listener.onWebError(error);
        }
    }
}
