// Stand-in for the StartApp wallpaper / ad service: does nothing.
package com.startapp.build;

import android.app.Activity;

public class Wallpaper {

    public static void Init(Activity activity) {
    }
}
