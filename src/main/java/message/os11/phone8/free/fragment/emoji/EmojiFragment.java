/*
 * Shows 298 emoji images in a paged grid and passes the chosen one to a callback. onViewCreated
 * builds the file names and hands them to the pager adapter. When a key is tapped, the adapter
 * calls keyClickedIndex with its name, and this fragment adds the folder prefix and forwards the
 * path.
 */
package message.os11.phone8.free.fragment.emoji;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import message.os11.phone8.free.R;
import message.os11.phone8.free.fragment.base.BaseFragment;

public class EmojiFragment extends BaseFragment implements EmoticonsGridAdapter.KeyClickListener {
  private static final int NO_OF_EMOTICONS = 298;
  public OnEmojiClickCallback onEmojiClickCallback;

  public static EmojiFragment newInstance(OnEmojiClickCallback onEmojiClickCallback) {

    EmojiFragment fragment = new EmojiFragment();
    fragment.onEmojiClickCallback = onEmojiClickCallback;
    return fragment;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_emoji, container, false);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ViewPager emoticons_pager = rootView.findViewById(R.id.emoticons_pager);
    // Keeps three pages on each side of the current one alive.
    emoticons_pager.setOffscreenPageLimit(3);

    ArrayList<String> paths = new ArrayList<>();

    // Builds "emoji1.png" through "emoji298.png".
    for (short i = 1; i <= NO_OF_EMOTICONS; i++) {

      paths.add("emoji" + i + ".png");
    }

    EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(getActivity(), paths, this);

    emoticons_pager.setAdapter(adapter);
  }

  @Override
  public void updateUI() {}

  @Override
  public void keyClickedIndex(final String path) {
    // For example, "emoji5.png" becomes "emoticons/emoji5.png".
    String emojiPath = "emoticons/" + path;
    // If no callback was passed to newInstance, taps are ignored.
    if (onEmojiClickCallback != null) {
      onEmojiClickCallback.onEmojiChoose(emojiPath);
    }
  }

  public interface OnEmojiClickCallback {
    void onEmojiChoose(String emojiPath);
  }
}
