// Stand-in for the StartApp rating dialog (an ad / rating service): never shows anything.
package com.startapp.build;

import android.app.Activity;

public class RateDialog {

    public static RateDialog build(Activity activity) {
        return new RateDialog();
    }

    public boolean showRate() {
        return false;
    }
}
