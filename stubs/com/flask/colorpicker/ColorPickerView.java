// Stand-in for the flask colour picker view: the red/green/blue picker shown in its dialog, with the wheel types it names.
package com.flask.colorpicker;

import android.content.Context;

public class ColorPickerView extends com.rarepebble.colorpicker.ColorPickerView {
    public enum WHEEL_TYPE { FLOWER }

    public ColorPickerView(Context context) {
        super(context);
    }
}
