/*
 * Shows the installed messaging apps from a fixed package list, each with an on/off switch, and
 * saves which ones are on in the "notif" preferences under "apps_fillter". onViewCreated wires the
 * list and adapter, applies colors and images from the session theme JSON, then starts TaskLoad.
 * TaskLoad reads installed packages off the main thread and fills listApps in onPostExecute.
 * Tapping a row flips that item's isOpen, redraws the row and rewrites the whole saved filter from
 * listApps. The fragment, adapter and holder all share listApps and colorText.
 */
package message.os11.phone8.free.fragment.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.entity.ItemApps;
import message.os11.phone8.free.fragment.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AppsFragment extends BaseFragment {

    public static String APP_FRAGMENT = "fragment_apps";

    public AppsFragment() {
    }

    public static AppsFragment newInstance() {
        return new AppsFragment();
    }

    private RecyclerView rApps;
    /**
     * The one list the adapter reads by position; TaskLoad refills it in place rather than
     * replacing it, so the adapter keeps the same instance.
     */
    private ArrayList<ItemApps> listApps = new ArrayList<>();

    private Adapeter adapeter;
    private PackageManager packageManager;
    private SharedPreferences preferences;
    private ProgressBar progressBar;

    @Override
    public void updateUI() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_apps, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        packageManager = getContext().getPackageManager();
        // The same private preferences file is read by TaskLoad to restore the switches and
        // written by changeAppsFilter on every toggle.
        preferences = getContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
        progressBar = rootView.findViewById(R.id.progress_bar);
        rApps = rootView.findViewById(R.id.rApps);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        rApps.setLayoutManager(manager);
        adapeter = new Adapeter();
        rApps.setAdapter(adapeter);


        TextView tv_title = rootView.findViewById(R.id.tv_title);
        LinearLayout ll_content_container = rootView.findViewById(R.id.ll_content_container);
        View divider = rootView.findViewById(R.id.divider);

        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        ImageView imv_back = rootView.findViewById(R.id.imv_back);
        // The click only posts a ThemeFragmentBackClickMessageEvent on the default EventBus; the
        // fragment does not navigate by itself.
        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MyThemeFragment.ThemeFragmentBackClickMessageEvent());
            }
        });
        // A missing key or an unparsable color throws, which skips every theming step after it;
        // the exception is only printed, so the app list still loads.
        try {
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("theme_fragment");
            String themePath = ContextSessionData.getInstance().theme_path;

            // Set first so rows can use the title color. It stays 0, a fully transparent color
            // int, if reading the theme JSON fails before this line.
            colorText = Color.parseColor(themeJson.getString("tv_title_text_color"));

            // The content area gets either the theme's background image or a plain color, never
            // both; the toolbar below follows the same rule.
            if (ContextSessionData.getInstance().usedMainBackground()) {
                Glide.with(getContext()).load("file:///android_asset/" + ContextSessionData.getInstance().theme_path + "background.png").into((ImageView) rootView.findViewById(R.id.imv_overlay));
            } else {
                ll_content_container.setBackgroundColor( Color.parseColor(themeJson.getString("background_color")));
            }

            if (ContextSessionData.getInstance().usedToolbarBackground()) {
                Glide.with(getContext()).load("file:///android_asset/" + themePath + "toolbar_background.png").into((ImageView) rootView.findViewById(R.id.imv_toolbar));
            } else {
                fl_toolbar.setBackgroundColor( Color.parseColor(themeJson.getString("fl_toolbar_background")));
            }
            tv_title.setTextColor( Color.parseColor(themeJson.getString("tv_title_text_color")));
            Glide.with(getContext()).load("file:///android_asset/" + themePath + themeJson.getString("imv_back_icon")).into(imv_back);
            divider.setBackgroundColor( Color.parseColor(themeJson.getString("divider_background_color")));

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Started last, after the adapter exists, so onPostExecute can notify it.
        new TaskLoad().execute();


    }

    /**
     * A null ApplicationInfo yields "Unknown" instead of asking the PackageManager for a label.
     */
    private String getApplicationName(ApplicationInfo applicationInfo) {
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }

    // Stores the enabled packages as a "|"-separated list
    private void changeAppsFilter() {
        // Each enabled package is followed by a separator. For example, WhatsApp on, Viber off and
        // Telegram on gives "com.whatsapp|org.telegram.messenger|". With every app off the result
        // is an empty string, not null, so on the next load every app starts off.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < listApps.size(); i++) {
            if (listApps.get(i).isOpen) {
                builder.append(listApps.get(i).pkg + "|");
            }
        }
        Log.e("aaaaaaaaaaaaaaa", builder.toString());
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously on the main thread, and every tap rewrites the full string.
        editor.putString("apps_fillter", builder.toString()).commit();

    }

    /**
     * One listener serves all rows. The position is looked up from the clicked view at click time
     * instead of being captured when the row is bound.
     */
    class Adapeter extends RecyclerView.Adapter<AppsHolder> implements View.OnClickListener {

        @Override
        public AppsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_apps, parent, false);
            AppsHolder appsHolder = new AppsHolder(view);
            view.setOnClickListener(this);
            return appsHolder;
        }

        @Override
        public void onBindViewHolder(AppsHolder holder, int position) {
            holder.setData(listApps.get(position));
        }

        @Override
        public int getItemCount() {
            return listApps.size();
        }

        @Override
        public void onClick(View v) {
            int position = rApps.getChildAdapterPosition(v);
            // A row whose change is still animating has no adapter position.
            if (position == RecyclerView.NO_POSITION) return;
            // The model is flipped first, then the row is redrawn from it, then the filter is
            // rebuilt from the updated list.
            listApps.get(position).isOpen = !listApps.get(position).isOpen;
            notifyItemChanged(position);
            changeAppsFilter();
        }
    }

    /**
     * Written once during theming and read by every holder on bind, so rows bound before a failed
     * theme read show color 0.
     */
    int colorText = 0;

    class AppsHolder extends RecyclerView.ViewHolder {
        private ImageView im_ic;
        private TextView tv_name;
        private ImageView im_ss;

        public AppsHolder(View itemView) {
            super(itemView);
            im_ic = itemView.findViewById(R.id.im_ic_app);
            tv_name = itemView.findViewById(R.id.tv_name_app);
            im_ss = itemView.findViewById(R.id.imv_ss);
        }

        public void setData(ItemApps data) {
            // The icon is the android.resource URI built in TaskLoad from the owning package and
            // its icon resource id.
            Glide.with(getContext()).load(data.icon).into(im_ic);
            tv_name.setText(data.name);

            // The switch image is drawn only from isOpen, so a rebind always matches the model.
            im_ss.setImageResource(data.isOpen ? R.drawable.switch_on : R.drawable.switch_off);
            tv_name.setTextColor(colorText);
        }
    }

    class TaskLoad extends AsyncTask<Void, Void, ArrayList<ItemApps>> {

        @Override
        protected ArrayList<ItemApps> doInBackground(Void... params) {
            ArrayList<ItemApps> arrayList = new ArrayList<>();
            // Nothing is saved until the first switch changes, so every app starts on. After that
            // the saved filter holds the apps left on.
            String saved = preferences.getString("apps_fillter", null);
            // This runs on the AsyncTask worker thread, so the package query does not block the
            // UI.
            final List<PackageInfo> list = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
            for (int i = 0; i < list.size(); i++) {
                ApplicationInfo info = list.get(i).applicationInfo;
                String pkg = info.packageName;
                String name = getApplicationName(info);
                String ic = "android.resource://" + info.packageName + "/drawable/" + info.icon;
                Log.e("load apps: ", ic + "/" + name + "/" + pkg);
                // Only messaging apps from the supported list are shown
                if ("com.whatsapp|jp.naver.line.android|com.google.android.talk|com.google.android.apps.messaging|com.google.android.gm|com.facebook.orca|org.telegram.messenger|com.viber.voip|com.skype.raider".contains(pkg) && !pkg.equalsIgnoreCase("android")) {
                    // The membership test above is a substring check on one joined string. That is
                    // why the bare package "android", which appears inside several entries, is
                    // excluded explicitly.
                    ItemApps itemApps = new ItemApps(ic, name, pkg);
                    // Null means no filter has been saved, so every app is on. Otherwise an app is
                    // on only if its package occurs in the saved string; for example, with
                    // "com.whatsapp|" saved, WhatsApp is on and Viber is off.
                    itemApps.isOpen = saved == null || saved.contains(pkg);
                    arrayList.add(itemApps);
                }

            }
            return arrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<ItemApps> itemAppses) {
            super.onPostExecute(itemAppses);
            // Clearing and refilling happen on the main thread in one step, so the adapter never
            // binds from a half-filled list.
            listApps.clear();
            listApps.addAll(itemAppses);
            Log.e("size of app", listApps.size() + "");
            // The progress bar is hidden only inside this check, together with the refresh.
            if (adapeter != null) {
                adapeter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }

        }
    }

}
