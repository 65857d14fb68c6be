/*
 * Shows one list of emoji asset names as grid cells. Each cell inflates a view or reuses one,
 * decodes the named image from the app assets into its ImageView and, on a tap, passes the name to
 * the KeyClickListener given at construction. The adapter keeps the list reference it was given,
 * so each getView reads the list as it is at that moment.
 */
package message.os11.phone8.free.fragment.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import message.os11.phone8.free.R;

/**
 * One page of emoji, each drawn from assets emoticons/<name>. A tap hands the name to the
 * listener.
 */
public class EmoticonsGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> paths;
    private KeyClickListener listener;

    public EmoticonsGridAdapter(Context context, ArrayList<String> paths, KeyClickListener listener) {
        this.context = context;
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public String getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id because the names carry no other stable key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A new view is inflated only when convertView is null. A recycled view keeps its layout
        // and gets a new image and a new click listener below.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.emoticons_item, parent, false);
        }
        final String path = paths.get(position);
        ImageView image = v.findViewById(R.id.item);
        image.setImageBitmap(getImage(path));
        // The listener is replaced on every bind so that a recycled cell reports its current name,
        // not the name it was first built for.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.keyClickedIndex(path);
            }
        });
        return v;
    }

    /**
     * Decodes on the calling thread, which is the UI thread when called from getView. It returns
     * null when the asset cannot be opened, and that leaves the ImageView empty.
     */
    private Bitmap getImage(String path) {
        try {
            InputStream is = context.getAssets().open("emoticons/" + path);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public interface KeyClickListener {
        void keyClickedIndex(String path);
    }
}
