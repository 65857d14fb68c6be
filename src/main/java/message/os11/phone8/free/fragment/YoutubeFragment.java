/*
 * Shows a list of videos from the YouTube Data API search endpoint: recommendations for an empty
 * query, or results for text submitted from the search field. Every query goes through
 * loadYoutubeMainVideo. It cancels any request still in flight, clears the shown list, and then
 * either refills the list from the cached recommendations or starts an asynchronous OkHttp call.
 * Parsed results are applied on the main thread, and only if their call was not cancelled, so a
 * newer query's results replace an older one's. Views and text take their colours from the
 * session's theme JSON, and tapping a row posts the chosen video on the default EventBus.
 */
package message.os11.phone8.free.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.fragment.base.BaseFragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeFragment extends BaseFragment {


    private ImageView imv_youtube_search_icon;
    private EditText edt_search_youtube;
    private RecyclerView rv_youtube;
    private YoutubeAdapter adapter;
    /**
     * Backing list for the adapter. It is cleared at the start of every load and refilled only on
     * the main thread, so the adapter's count and contents change together.
     */
    private ArrayList<YoutubeEntity> youtubeDatas = new ArrayList<>();
    /**
     * Results of the first successful empty-query search, kept for the fragment's life so that
     * later empty queries are shown without a network request. It stays empty until that search
     * succeeds.
     */
    private ArrayList<YoutubeEntity> youtubeRecommendDatas = new ArrayList<>();
    /**
     * Request still in flight, or null once its result has been applied. A newer search cancels
     * it, and the callbacks of a cancelled call change nothing.
     */
    private Call currentCall;
    private ProgressBar progress_bar;
    private TextView tv_recommended;
    private FrameLayout fl_background;

    /**
     * Base address of the video search API; the search path and parameters are appended to it.
     */
    public static String SEARCH_BASE_URL = "https://www.googleapis.com/youtube/v3/";

    public static YoutubeFragment newInstance() {

        return new YoutubeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_youtube, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imv_youtube_search_icon = rootView.findViewById(R.id.imv_youtube_search_icon);
        rv_youtube = rootView.findViewById(R.id.rv_youtube);
        rv_youtube.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new YoutubeAdapter();
        rv_youtube.setAdapter(adapter);
        fl_background = rootView.findViewById(R.id.fl_background);
        progress_bar = rootView.findViewById(R.id.progress_bar);
        tv_recommended = rootView.findViewById(R.id.tv_recommended);
        edt_search_youtube = rootView.findViewById(R.id.edt_search_youtube);
        // Pressing the keyboard's search action searches for the current text; returning false for
        // other actions leaves them to the default handling.
        edt_search_youtube.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handle = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    loadYoutubeMainVideo(edt_search_youtube.getText().toString());
                    handle = true;


                }
                return handle;
            }
        });
        // Clearing the field, for example by deleting its last character, brings the
        // recommendations back at once without pressing search.
        edt_search_youtube.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals("")){
                    loadYoutubeMainVideo("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A missing theme key, or a value Color.parseColor cannot read (unlike "#202020"), stops
        // styling at that step and leaves the later views in their layout colours.
        try {
            String themePath = ContextSessionData.getInstance().theme_path;
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("youtube_fragment");
            String background_color = themeJson.getString("background_color");
            String recommended_text_color = themeJson.getString("recommended_text_color");
            fl_background.setBackgroundColor(Color.parseColor(background_color));
            tv_recommended.setTextColor(Color.parseColor(recommended_text_color));
            edt_search_youtube.setTextColor(Color.parseColor(recommended_text_color));
            edt_search_youtube.setHintTextColor(Color.parseColor(recommended_text_color));
            Glide.with(getContext()).load("file:///android_asset/" + themePath + "ic_search_youtube.png").into(imv_youtube_search_icon);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after the styling attempt whatever its outcome, so the first screen shows
        // recommendations fetched with an empty query.
        loadYoutubeMainVideo("");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps a late response from touching views of a destroyed hierarchy; the
        // callbacks see the cancelled call and return.
        if (currentCall != null && !currentCall.isCanceled())
            currentCall.cancel();
    }

    @Override
    public void updateUI() {

    }

    /**
     * An empty query with cached recommendations is answered synchronously. Any other query,
     * including an empty one before the cache is filled, hides the list, shows the progress bar
     * and fetches up to 25 videos. Callers must be on the main thread, because the method touches
     * views and the shared lists directly.
     */
    private void loadYoutubeMainVideo(final String query) {
        if (currentCall != null && !currentCall.isCanceled())
            currentCall.cancel();

        // Cleared on both paths, so results of a previous query never mix with the new ones.
        youtubeDatas.clear();
        if (query.equals("") && youtubeRecommendDatas.size() != 0) {
            youtubeDatas.addAll(youtubeRecommendDatas);
            adapter.notifyDataSetChanged();
            // A search cancelled above may have left the list hidden behind the progress bar.
            progress_bar.setVisibility(View.GONE);
            rv_youtube.setVisibility(View.VISIBLE);
        } else {

            progress_bar.setVisibility(View.VISIBLE);
            rv_youtube.setVisibility(View.GONE);
            // Uri.encode escapes the query so spaces and ampersands cannot break the parameter
            // list: "cats & dogs" becomes "cats%20%26%20dogs". An empty query sends q= with no
            // value.
            String urlStr = SEARCH_BASE_URL + "search?part=snippet&maxResults=25&q=" + Uri.encode(query) + "&type=video&key=YOUR_YOUTUBE_API_KEY";
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().get().url(urlStr).build();
            currentCall = client.newCall(request);
            // enqueue returns at once; one of the two callbacks later runs on an OkHttp worker
            // thread.
            currentCall.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A call cancelled by a newer search leaves the field and the
                                // progress bar to that search.
                                if (call.isCanceled()) return;
                                currentCall = null;
                                // The list stays hidden after a failure, since it was hidden when
                                // the request started and nothing here shows it again.
                                progress_bar.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onResponse(final Call call, Response response) throws IOException {
                    try {
                        String responseStr = response.body().string();
                        // getJSONArray, getJSONObject and getString throw on a missing key. One
                        // incomplete item therefore ends parsing, and the failure path below runs
                        // instead of the UI update.
                        JSONArray items = new JSONObject(responseStr).getJSONArray("items");
                        // Built on the worker thread and handed over whole, so only the main
                        // thread ever adds to youtubeDatas.
                        final ArrayList<YoutubeEntity> datas = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            // Each item is read as id.videoId plus snippet.title, description,
                            // channelTitle and thumbnails.default.url.
                            JSONObject item = items.getJSONObject(i);
                            String videoID = item.getJSONObject("id").getString("videoId");
                            String title = item.getJSONObject("snippet").getString("title");
                            String description = item.getJSONObject("snippet").getString("description");
                            String thumbnail = item.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url");
                            String chanelTItle = item.getJSONObject("snippet").getString("channelTitle");
                            YoutubeEntity youtubeEntity = new YoutubeEntity(videoID, title, description, thumbnail, chanelTItle);
                            datas.add(youtubeEntity);
                        }
                        // OkHttp runs this callback off the main thread, so the lists and the
                        // views are changed on the main thread, and only for the current search.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (call.isCanceled()) return;
                                currentCall = null;
                                youtubeDatas.addAll(datas);
                                // Only the first successful empty-query result fills the cache;
                                // while the cache is non-empty, an empty query is served at the
                                // top of loadYoutubeMainVideo and never reaches here.
                                if (query.equals("") && youtubeRecommendDatas.size() == 0) {
                                    youtubeRecommendDatas.addAll(youtubeDatas);
                                }
                                adapter.notifyDataSetChanged();
                                progress_bar.setVisibility(View.GONE);
                                rv_youtube.setVisibility(View.VISIBLE);
                            }
                        });

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Parse errors go through onFailure to get the same cancelled check and
                        // progress-bar reset as network errors.
                        onFailure(call, new IOException(ex));
                    }
                }
            });

        }
    }


    /**
     * Renders youtubeDatas directly, so every change to that list must be followed by
     * notifyDataSetChanged on the main thread. The adapter itself is the click listener for every
     * row.
     */
    class YoutubeAdapter extends RecyclerView.Adapter<YoutubeVH> implements View.OnClickListener {


        @Override
        public YoutubeVH onCreateViewHolder(ViewGroup parent, int viewType) {

            return new YoutubeVH(LayoutInflater.from(getContext()).inflate(R.layout.item_youtube_video, parent, false));
        }

        @Override
        public void onBindViewHolder(YoutubeVH holder, int position) {
            try {
                Glide.with(getContext()).load(youtubeDatas.get(position).thumbnail).fitCenter().into(holder.video_thumbnail);
                holder.video_title.setText(youtubeDatas.get(position).title);
                holder.video_description.setText(youtubeDatas.get(position).description);
                // One shared listener looks up the position at click time, so it stays correct
                // after rows are recycled.
                holder.itemView.setOnClickListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return youtubeDatas.size();
        }

        @Override
        public void onClick(View v) {
            // getChildAdapterPosition returns -1 (NO_POSITION) for a view no longer bound, and the
            // range check then drops the click.
            int position = rv_youtube.getChildAdapterPosition(v);
            if (position >= 0 && position < youtubeDatas.size()) {
                EventBus.getDefault().post(new YoutubeShareMessageEvent(youtubeDatas.get(position)));
            }
        }
    }

    /**
     * Text colours are themed once per created holder, not on each bind.
     */
    class YoutubeVH extends RecyclerView.ViewHolder {
        ImageView video_thumbnail;
        TextView video_title;
        TextView video_description;

        public YoutubeVH(View itemView) {
            super(itemView);
            video_thumbnail = itemView.findViewById(R.id.video_thumbnail);
            video_title = itemView.findViewById(R.id.video_title);
            video_description = itemView.findViewById(R.id.video_description);
            // Both colours are read before either is applied, so a missing key leaves both texts
            // in their layout colours.
            try {
                JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("youtube_fragment");
                String item_title_color = themeJson.getString("item_title_color");
                String item_description_color = themeJson.getString("item_description_color");
                video_title.setTextColor(Color.parseColor(item_title_color));
                video_description.setTextColor(Color.parseColor(item_description_color));
            } catch (Exception ex) {

            }

        }
    }

    /**
     * Posted on the default EventBus when a row is tapped, carrying the chosen video.
     */
    class YoutubeShareMessageEvent {
        YoutubeEntity youtubeEntity;

        public YoutubeShareMessageEvent(YoutubeEntity youtubeEntity) {
            this.youtubeEntity = youtubeEntity;
        }
    }

    /**
     * One search result. thumbnail holds the URL of the default-size thumbnail.
     */
    class YoutubeEntity {
        String videoID;
        String title;
        String description;
        String thumbnail;
        String chanelTitle;

        public YoutubeEntity(String videoID, String title, String description, String thumbnail, String chanelTitle) {
            this.videoID = videoID;
            this.title = title;
            this.description = description;
            this.thumbnail = thumbnail;
            this.chanelTitle = chanelTitle;
        }
    }


}
