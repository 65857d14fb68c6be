/*
 * Hosts a handwriting canvas with a seven-color palette, a clear button, a send button, and a
 * button that opens HandWritingActivity for a larger drawing. Index i in idRadioButton, imageColor
 * and arrColorDefault names the same color, and choose holds the selected index. The selected
 * swatch is drawn as an outline and the others as filled squares. Sending passes the canvas points
 * and image id to sendHandWritingListener, while a drawing returned from HandWritingActivity is
 * forwarded as a file Uri through sentImage. The first touch on the canvas shows send and clear
 * and hides the big-paint button, and clear restores that starting state.
 */
package message.os11.phone8.free.fragment.morefeature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import message.os11.phone8.free.R;
import message.os11.phone8.free.activity.HandWritingActivity;
import message.os11.phone8.free.custom.handwriting.MyHandWritingCanvas;
import message.os11.phone8.free.custom.handwriting.PointPaint;
import message.os11.phone8.free.fragment.base.BaseFragment;

public class MyHandWritingFragment extends BaseFragment implements View.OnClickListener {

    public long threadId;
    public static final int KEY_BIG_PAINT = 1;
    private ArrayList<String> arrColorDefault;
    /**
     * For example, index 1 is rb_blue, and it pairs with "#01bafd" in arrColorDefault.
     */
    private int[] idRadioButton = {R.id.rb_red, R.id.rb_blue, R.id.rb_orange,
            R.id.rb_green, R.id.rb_yellow, R.id.rb_pink, R.id.rb_white};
    /**
     * Sized 7 to match the length of idRadioButton, since both are walked by the same index.
     */
    private ImageView[] imageColor = new ImageView[7];
    /**
     * Index of the selected color; updateArrColor resets it to 0.
     */
    private int choose;

    public static MyHandWritingFragment newInstance() {
        return new MyHandWritingFragment();
    }

    public MyHandWritingCanvas handWritingCanvas;
    public ImageView imClearPaint, imBigPaint, imSentTabMedia;
    public SendHandWritingListener sendHandWritingListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrColorDefault = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hand_writing, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handWritingCanvas = view.findViewById(R.id.hand_writing_canvas);
        for (int i = 0; i < idRadioButton.length; i++) {
            imageColor[i] = view.findViewById(idRadioButton[i]);
            imageColor[i].setOnClickListener(this);
        }
        // Must run after the loop above, because it sets drawables on every entry of imageColor
        // and the canvas color.
        updateArrColor();
        for (int i = 0; i < idRadioButton.length; i++) {
            if (choose != i) {
                imageColor[i].setImageDrawable(drawableDefault(arrColorDefault.get(i)));
            } else {
                imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
            }
        }
        // The callback reads the three button fields only when a touch starts on the canvas. By
        // then the lookups below have assigned them.
        handWritingCanvas.startTouch = new MyHandWritingCanvas.StartTouch() {
            @Override
            public void startTouch() {
                imSentTabMedia.setVisibility(View.VISIBLE);
                imClearPaint.setVisibility(View.VISIBLE);
                imBigPaint.setVisibility(View.GONE);
            }
        };

        imBigPaint = view.findViewById(R.id.im_paint_top);
        imBigPaint.setOnClickListener(this);
        imSentTabMedia = view.findViewById(R.id.im_paint_sent);
        imSentTabMedia.setOnClickListener(this);
        imClearPaint = view.findViewById(R.id.im_clear_paint);
        imClearPaint.setOnClickListener(this);
    }

    @Override
    public void updateUI() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                switch (requestCode) {
                    case KEY_BIG_PAINT:
                        // The extra "data" carries a file path string, which is wrapped as a file
                        // Uri for the listener.
                        String uri = data.getStringExtra("data");
                        if (sendHandWritingListener != null){
                            sendHandWritingListener.sentImage(Uri.fromFile(new File(uri)));
                        }
                        break;
                }
            }
        }
        // Runs after every result, whatever its code, so the selection returns to index 0 and the
        // canvas takes the first color.
        updateArrColor();
    }

    public interface SendHandWritingListener{
        void sentMedia(ArrayList<PointPaint> arrPointPaint, int idImage, MyHandWritingFragment handWritingFragment);
        void sentImage(Uri uri);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_clear_paint:
                // Wipes the strokes, background and point list, then swaps the buttons back to the
                // state before any touch.
                handWritingCanvas.clearPaint();
                handWritingCanvas.setBackground(0);
                handWritingCanvas.setArrPointPaint(null);
                imClearPaint.setVisibility(View.GONE);
                imSentTabMedia.setVisibility(View.GONE);
                imBigPaint.setVisibility(View.VISIBLE);
                break;
            case R.id.im_paint_top:
                // The drawing comes back in onActivityResult under KEY_BIG_PAINT.
                startActivityForResult(new Intent(getActivity(), HandWritingActivity.class), KEY_BIG_PAINT);
                break;
            case R.id.im_paint_sent:
                if (sendHandWritingListener != null){
                    // Passes the canvas's current points and image id, plus this fragment, to the
                    // listener.
                    sendHandWritingListener.sentMedia(handWritingCanvas.arrPointPaint, handWritingCanvas.idImage, MyHandWritingFragment.this);
                }
                break;
            default:
                // Any palette tap lands here. The old swatch is drawn filled first, then the
                // tapped index becomes choose, is outlined and sets the canvas color. For example,
                // with choose at 0, tapping rb_green fills index 0, sets choose to 3 and gives the
                // canvas "#0bff01".
                imageColor[choose].setImageDrawable(drawableDefault(arrColorDefault.get(choose)));
                for (int i = 0; i < idRadioButton.length; i++) {
                    if (v.getId() == idRadioButton[i]) {
                        choose = i;
                        imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
                        handWritingCanvas.setColor(Color.parseColor(arrColorDefault.get(i)));
                        break;
                    }
                }
                break;
        }
    }


    private void updateArrColor() {
        arrColorDefault.add("#ed1b24");
        arrColorDefault.add("#01bafd");
        arrColorDefault.add("#ff7e00");
        arrColorDefault.add("#0bff01");
        arrColorDefault.add("#fffc00");
        arrColorDefault.add("#ff00fc");
        arrColorDefault.add("#ffffff");

        choose = 0;
        handWritingCanvas.setColor(Color.parseColor(arrColorDefault.get(choose)));
        for (int i = 0; i < idRadioButton.length; i++) {
            if (choose == i) {
                imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
            } else {
                imageColor[i].setImageDrawable(drawableDefault(arrColorDefault.get(i)));
            }
        }
    }

    /**
     * Filled square of size size_pick_paint, used for swatches that are not selected.
     */
    private GradientDrawable drawableDefault(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor(color));
        drawable.setSize((int) getResources().getDimension(R.dimen.size_pick_paint),
                (int) getResources().getDimension(R.dimen.size_pick_paint));
        return drawable;
    }

    /**
     * Unfilled square with a 10-pixel stroke in the color, marking the selected swatch at the same
     * size.
     */
    private GradientDrawable drawableChoose(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(10, Color.parseColor(color));
        drawable.setSize((int) getResources().getDimension(R.dimen.size_pick_paint),
                (int) getResources().getDimension(R.dimen.size_pick_paint));
        return drawable;
    }
}
