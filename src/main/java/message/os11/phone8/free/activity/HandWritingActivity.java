/*
 * Lets the user draw on a canvas view in one of seven swatch colors and returns the drawing as a
 * PNG file path. onCreate sizes the drawing area, fills the swatches and shows the clear and send
 * buttons when the canvas reports a first touch. A long press on a swatch opens the color picker
 * for it; confirming recolors that swatch, and also the pen when it is the selected swatch.
 * Sending saves the canvas as a PNG and returns its path in the "data" extra with RESULT_OK, while
 * back, the close button or a failed write return RESULT_CANCELED.
 */
package message.os11.phone8.free.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rarepebble.colorpicker.ColorPickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import message.os11.phone8.free.R;
import message.os11.phone8.free.custom.handwriting.MyHandWritingCanvas;

public class HandWritingActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    public static long NO_PERSEN = -1;
    /**
     * Parallel to idImage and arrColorDefault: index i is the same swatch in all three, so each
     * must keep seven entries.
     */
    private ImageView[] imColor = new ImageView[7];
    private int[] idImage = new int[]{R.id.im_color_1,R.id.im_color_2,R.id.im_color_3,R.id.im_color_4
            ,R.id.im_color_5,R.id.im_color_6,R.id.im_color_7};
    private ImageView imClearPaint,imDone;
    private RelativeLayout rlPickColor;
    private ColorPickerView pickerView;
    /**
     * choose is the index of the swatch drawn as selected and used for the pen, set to 0 in
     * onCreate; chooseLong is the swatch last long-pressed, whose color the picker edits.
     */
    private int choose,chooseLong;
    private MyHandWritingCanvas myPaint;
    private ArrayList<String> arrColorDefault;
    private long threadId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_writing);
        arrColorDefault = new ArrayList<>();
        arrColorDefault.add("#ed1b24");
        arrColorDefault.add("#01bafd");
        arrColorDefault.add("#ff7e00");
        arrColorDefault.add("#0bff01");
        arrColorDefault.add("#fffc00");
        arrColorDefault.add("#ff00fc");
        arrColorDefault.add("#ffffff");
        choose = 0;
        RelativeLayout rlPaint = findViewById(R.id.rl_big_paint);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlPaint.getLayoutParams();
        // Makes the drawing area nearly square: height is screen width minus R.dimen._40dp, so a
        // 1080 px wide screen with that dimension at 120 px gives 960 px.
        params.height = (int) (getResources().getDisplayMetrics().widthPixels-getResources().getDimension(R.dimen._40dp));
        rlPaint.setLayoutParams(params);

        myPaint = findViewById(R.id.view_big_paint);
        imClearPaint = findViewById(R.id.im_clear_paint);
        imDone = findViewById(R.id.im_paint_sent);
        rlPickColor = findViewById(R.id.rl_pick_color);
        pickerView = findViewById(R.id.picker_view);
        // The pen starts with the first swatch color, since choose is 0.
        myPaint.setColor(Color.parseColor(arrColorDefault.get(choose)));
        for (int i = 0; i < imColor.length; i++) {
            imColor[i] = findViewById(idImage[i]);
            // The selected swatch is drawn as an outline only, the others as filled squares.
            imColor[i].setImageDrawable(i == choose ? drawableChoose(arrColorDefault.get(i)) : drawableDefault(arrColorDefault.get(i)));
            // Swatches get only long-click listeners, so a short tap on one does nothing and
            // colors change only through the picker.
            imColor[i].setOnLongClickListener(this);
        }
        for (int id : new int[]{R.id.im_paint_done, R.id.im_clear_paint, R.id.im_paint_sent, R.id.tv_cancel, R.id.tv_done}) {
            findViewById(id).setOnClickListener(this);
        }
        // The canvas calls this when a touch starts, showing the clear and send buttons; the clear
        // button hides them again, and any exception here is ignored.
        myPaint.startTouch = new MyHandWritingCanvas.StartTouch() {
            @Override
            public void startTouch() {
                try {
                    imClearPaint.setVisibility(View.VISIBLE);
                    imDone.setVisibility(View.VISIBLE);
                } catch (Exception e){

                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.im_paint_done:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.im_clear_paint:
                // Resets the background, strokes and stored points, then hides clear and makes
                // send invisible, returning the screen to its untouched look.
                myPaint.setBackground(0);
                myPaint.clearPaint();
                myPaint.setArrPointPaint(null);
                imClearPaint.setVisibility(View.GONE);
                imDone.setVisibility(View.INVISIBLE);
                break;
            case R.id.im_paint_sent:
                // Every file directly in the app's own Pictures folder is deleted before the new PNG
                // is written, so only the latest drawing remains. The name is the current time in
                // milliseconds.
                String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
                String pathImage = path + "/" + System.currentTimeMillis() + ".png";
                File tempFile = new File(path);
                if (!tempFile.exists()) {
                    tempFile.mkdirs();
                } else {
                    for (String aChildren : tempFile.list()) {
                        new File(tempFile, aChildren).delete();
                    }
                }

                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(pathImage);
                    Bitmap bitmap = viewToBitmap(myPaint);
                    // compress reports failure by returning false rather than throwing, so that
                    // case is turned into an IOException to reach the same cancel path.
                    boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.close();
                    if (!written) throw new IOException("PNG not written: " + pathImage);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed write returns no image, the same as back.
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                }
                // Reached only after a successful write; the caller reads the file path from the
                // "data" extra.
                Intent intent = new Intent();
                intent.putExtra("data", pathImage);
                setResult(RESULT_OK, intent);
                finish();
                break;

            case R.id.tv_cancel:
                rlPickColor.setVisibility(View.GONE);
                break;
            case R.id.tv_done:
                // Editing an unselected swatch only repaints it filled; editing the selected one
                // repaints its outline and sets the pen color. arrColorDefault is left as it was,
                // so the next long press on that swatch starts the picker from its original color.
                if(chooseLong!=choose) {
                    imColor[chooseLong].setImageDrawable(drawableDefault(pickerView.getColor()));
                }else {
                    imColor[chooseLong].setImageDrawable(drawableChoose(pickerView.getColor()));
                    myPaint.setColor(pickerView.getColor());
                }
                setColor(pickerView.getColor());
                rlPickColor.setVisibility(View.GONE);
                break;
        }
    }

    private void setColor(int color){

    }

    @Override
    public boolean onLongClick(View v) {
        // Finds the long-pressed swatch by matching the view id against idImage, records it in
        // chooseLong and seeds the picker with that swatch's color from arrColorDefault before
        // showing the picker.
        for (int i = 0; i < idImage.length; i++) {
            if(idImage[i]==v.getId()){
                chooseLong = i;
                pickerView.setColor(Color.parseColor(arrColorDefault.get(i)));
                rlPickColor.setVisibility(View.VISIBLE);
                break;
            }
            
        }
        // Returns true for any view, consuming the long click so no regular click follows it.
        return true;
    }

    /**
     * Filled square for unselected swatches; this overload parses a hex string such as #ed1b24,
     * the int overload below takes a color already resolved by the picker.
     */
    private GradientDrawable drawableDefault(String color) {
        GradientDrawable shape = new GradientDrawable();

        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor(color));
        shape.setSize((int) getResources().getDimension(R.dimen.size_pick_paint),(int) getResources().getDimension(R.dimen.size_pick_paint));
        return shape;
    }
    private GradientDrawable drawableDefault(int color) {
        GradientDrawable shape = new GradientDrawable();

        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setSize((int) getResources().getDimension(R.dimen.size_pick_paint),(int) getResources().getDimension(R.dimen.size_pick_paint));
        return shape;
    }
    /**
     * Outline-only square with a 10 px stroke marks the selected swatch; no fill color is set, so
     * its interior stays empty.
     */
    private GradientDrawable drawableChoose(String color) {
        GradientDrawable shape = new GradientDrawable();

        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setStroke(10,Color.parseColor(color));
        shape.setSize((int) getResources().getDimension(R.dimen.size_pick_paint),(int) getResources().getDimension(R.dimen.size_pick_paint));
        return shape;
    }
    private GradientDrawable drawableChoose(int color) {
        GradientDrawable shape = new GradientDrawable();

        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setStroke(10,color);
        shape.setSize((int) getResources().getDimension(R.dimen.size_pick_paint),(int) getResources().getDimension(R.dimen.size_pick_paint));
        return shape;
    }
    /**
     * Renders the view's current content at its laid-out size into an ARGB_8888 bitmap, so the PNG
     * keeps transparency wherever the view draws nothing.
     */
    public Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Back returns no image, the same as the close button.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
