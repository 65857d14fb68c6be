/*
 * Keeps app-wide settings (theme path, sound and vibration switches, bubble colors, background
 * image and blur) in one shared object backed by a private SharedPreferences file. The constructor
 * reads each stored value with a default, then loads the theme's JSON asset, whose four colors
 * replace the bubble colors just read and are saved straight back. Callers change the public
 * fields and call overwritePrefData to persist them; changeTheme does both steps and reloads the
 * theme JSON. getInstance returns null until init has run.
 */
package message.os11.phone8.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextSessionData {
  public static ContextSessionData instance = null;
  public static ContextSessionData getInstance(){
    return instance;
  }
  /**
   * Creates the instance only once; later calls keep the first Context and ignore the one passed.
   */
  public static void init(Context context) {
    if (instance == null) {
      instance = new ContextSessionData(context);
    }
  }

  public ContextSessionData(Context context) {
    this.context = context;
    SharedPreferences prefs = context.getSharedPreferences("gambi.imessage_sound.pref", Context.MODE_PRIVATE);
    theme_path = prefs.getString("theme_path", "theme/default/");
    appOn = prefs.getBoolean("appOn", false);
    soundOn = prefs.getBoolean("soundOn", true);
    vibrateOn = prefs.getBoolean("vibrateOn", true);
    soundIndex = prefs.getInt("soundIndex", 0);
    bubble_left_bg_color = prefs.getInt("bubble_left_bg_color", Color.parseColor("#e5e5ea"));
    bubble_left_text_color = prefs.getInt("bubble_left_text_color", Color.parseColor("#000000"));
    bubble_right_bg_color = prefs.getInt("bubble_right_bg_color", Color.parseColor("#35c878"));
    bubble_right_text_color = prefs.getInt("bubble_right_text_color", Color.parseColor("#ffffff"));
    backgroundImageUri = prefs.getString("backgroundImageUri", "");
    blurRadius = prefs.getInt("blurRadius", 25);
    customBackgroundOn = prefs.getBoolean("customBackgroundOn", false);
    // Runs last, so a readable theme file overrides the four bubble colors loaded above; if the
    // asset cannot be opened or parsed, the stored colors stay.
    initJsonThemeFile(context);
  }

  public void overwritePrefData() {
    SharedPreferences prefs = context.getSharedPreferences("gambi.imessage_sound.pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("appOn", appOn);
    editor.putString("theme_path", theme_path);
    editor.putBoolean("soundOn", soundOn);
    editor.putBoolean("vibrateOn", vibrateOn);
    editor.putInt("soundIndex", soundIndex);
    editor.putInt("bubble_left_bg_color", bubble_left_bg_color);
    editor.putInt("bubble_left_text_color", bubble_left_text_color);
    editor.putInt("bubble_right_bg_color", bubble_right_bg_color);
    editor.putInt("bubble_right_text_color", bubble_right_text_color);
    editor.putString("backgroundImageUri", backgroundImageUri);
    editor.putInt("blurRadius", blurRadius);
    editor.putBoolean("customBackgroundOn", customBackgroundOn);
    // apply updates the in-memory preferences at once and writes to disk in the background, so the
    // call does not block.
    editor.apply();
  }

  /**
   * Order matters: the new path is saved first, then initJsonThemeFile reads that same path and
   * saves again with the theme's bubble colors.
   */
  public void changeTheme(String newThemepath) {
    theme_path = newThemepath;
    overwritePrefData();
    initJsonThemeFile(context);
  }

  /**
   * Changes fields in memory only; nothing is persisted until overwritePrefData is called, and the
   * theme JSON is not reloaded.
   */
  public void resetToDefault() {
    appOn = false;
    soundIndex = 0;
    soundOn = true;
    vibrateOn = true;
    theme_path = "theme/default/";
  }

  /**
   * Like resetToDefault, this touches memory only and needs overwritePrefData to be saved.
   */
  public void resetBubbleColorsToDefault() {
    bubble_left_bg_color = Color.parseColor("#e5e5ea");
    bubble_left_text_color = Color.parseColor("#000000");
    bubble_right_bg_color = Color.parseColor("#35c878");
    bubble_right_text_color = Color.parseColor("#ffffff");
  }

  public boolean appOn = false;
  public String theme_path;
  public boolean soundOn = true, vibrateOn = true;
  public int soundIndex, bubble_left_bg_color, bubble_left_text_color, bubble_right_bg_color, bubble_right_text_color; //theme info
  public JSONObject jsonThemeFile;
  public String backgroundImageUri = "";
  public boolean customBackgroundOn = false;
  public int blurRadius;

  Context context;
  /**
   * The asset path is built by plain concatenation, so theme_path must end with a slash:
   * theme/default/ gives theme/default/style_imessage.json.
   */
  private void initJsonThemeFile(Context c) {
    try {
      InputStream is = c.getAssets().open(theme_path+ "style_imessage.json");
      int size = is.available();

      byte[] buffer = new byte[size];

      is.read(buffer);

      is.close();

      String json = new String(buffer, "UTF-8");
      jsonThemeFile = new JSONObject(json);

      // Mine maps to right and incoming to left: my_message_color sets the right bubble
      // background, incoming_message_color the left one.
      bubble_right_bg_color = Color.parseColor(jsonThemeFile.getString("my_message_color"));
      bubble_left_text_color = Color.parseColor(jsonThemeFile.getString("incoming_message_text_color"));
      bubble_left_bg_color = Color.parseColor(jsonThemeFile.getString("incoming_message_color"));
      bubble_right_text_color = Color.parseColor(jsonThemeFile.getString("my_message_text_color"));

      overwritePrefData();
    } catch (IOException ex) {
      ex.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns false when the key is missing or not a boolean, because getBoolean throws
   * JSONException and the catch keeps the default.
   */
  public boolean usedMainBackground() {
    boolean usedMainBackground = false;
    try {
      usedMainBackground = (jsonThemeFile.getBoolean("use_main_background"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return usedMainBackground;
  }
  /**
   * Checks has first, so a theme without this key yields false without logging; a present
   * non-boolean value still logs and returns false.
   */
  public boolean usedToolbarBackground() {
    boolean usedToolbarBackground = false;
    try {
      if(jsonThemeFile.has("use_toolbar_background")) {
        usedToolbarBackground = (jsonThemeFile.getBoolean("use_toolbar_background"));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return usedToolbarBackground;
  }
}
