/*
 * Stores reader and app settings keyed by string resource ids. get and set translate each id into
 * a Config key, or into SharedPreferences for the download directory, and set tells Observable
 * observers which id changed. The constructor seeds Config from the stored CustomConfig, loads the
 * download directory and builds the values map of defaults from two parallel typed arrays. get
 * falls back to that map when Config has no value, and resetAll and notifyIfChanged use it to
 * restore defaults. Changes persist only when save runs. getInstance throws IllegalStateException
 * until the static instance field has been assigned.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.Window;
import android.view.WindowManager;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.StorageManager;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderSettingsDlg;
import com.talbeza.android.util.ScreenUtils;

import java.util.HashMap;
import java.util.Observable;

public class PublisPreferenceManager extends Observable {
  public final Context context;
  public final Config config;
  public final CustomPreferenceManager customPreferences;
  /**
   * Null until assigned, so getInstance fails until then.
   */
  public static PublisPreferenceManager instance = null;
  /**
   * Maps each key resource id to its default. Tap-area defaults depend on screen width, and the
   * page-direction and page-animation defaults are resource ids rather than plain integers.
   */
  public HashMap<Integer, Integer> values;
  public CustomConfig customConfig;
  public Window window;
  /**
   * Held only in memory until save commits it to SharedPreferences.
   */
  public String downloadDirectory;

  public PublisPreferenceManager(Context context) {
    this.context = context;
    this.config = Config.getInstance();
    // The whole CustomConfig object is stored under "syscfg". When that entry is absent, a new
    // CustomConfig supplies its own defaults.
    this.customConfig = (CustomConfig)this.config.getWithDefault("syscfg", null);
    if(this.customConfig == null) {
      this.customConfig = new CustomConfig();
    }

    CustomConfig savedConfig = this.customConfig;
    // The saved object's fields are copied into the separate Config keys that get reads, such as
    // "background" and "background_index", so both start in step.
    this.config.putIfChanged("colorfore", savedConfig.primaryIndex);
    this.config.putIfChanged("colorback", savedConfig.secondaryIndex);
    this.config.putIfChanged("background", savedConfig.tertiaryIndex);
    this.config.putIfChanged("background_index", savedConfig.quaternaryIndex);
    this.config.putIfChanged("bgfile", savedConfig.label);

    // ダウンロード先設定の取得
    String downloadTargetKey = context.getString(R.string.setting_key_download_target);
    // The preferences file is named after the same resource string that is used as the key inside
    // it.
    SharedPreferences preferences = context.getSharedPreferences(downloadTargetKey, Context.MODE_PRIVATE);
    // If the stored value is not a String, the catch removes that entry and downloadDirectory
    // stays null, so the default-path branch below still runs.
    try {
      // ダウンロード先設定を取得する
      this.downloadDirectory = preferences.getString(downloadTargetKey, null);
    } catch (ClassCastException ccEx) {
      // SharedPreferences内のダウンロード先設定がStringでない場合は削除する
      ccEx.printStackTrace();
      SharedPreferences.Editor editor = preferences.edit();
      editor.remove(downloadTargetKey);
      editor.commit();
    }
    if (this.downloadDirectory == null) {
      // ダウンロード先設定に値が存在しない場合は初期値をセットする
      String rootDirectory = MGFileManager.getWriteRoot();
      // With no stored directory, StorageManager's default path is used, and save writes it back
      // later.
      this.downloadDirectory = StorageManager.getDefaultPath();
    }

    // 値を初期化します
    int index = 0;
    // Two parallel arrays: the order array holds key resource ids, and the value array holds the
    // default at the same index. For example, the key at index 3 takes its default from index 3 of
    // the value array.
    TypedArray arrValue = context.getResources().obtainTypedArray(R.array.preference_initvalue_array);
    TypedArray key = context.getResources().obtainTypedArray(R.array.preference_initvalue_order_array);
    if(arrValue == null || key == null) {
      throw new Resources.NotFoundException("PublisPreferenceManager:The value to initialize preference is missing.");
    } else {
      this.values = new HashMap();
      int len = key.length();

      for(index = 0; index < len; ++index) {
        int keyId = key.getResourceId(index, -1);
        // Entries whose key is missing come back as -1 and are skipped, so they get no default.
        if(keyId != -1) {
          // Page direction and page animation defaults are read with getResourceId, the two
          // tap-area defaults come from tapAreaWidth, and all other defaults are read as integers,
          // giving -1 when absent.
          if(keyId != R.string.setting_key_pagedirection_by_tap && keyId != R.string.setting_key_page_animation) {
            if(keyId == R.string.setting_key_novel_tap_page_move_area) {
              this.values.put(Integer.valueOf(keyId), Integer.valueOf(this.tapAreaWidth()));
            } else if(keyId == R.string.setting_key_comic_tap_page_move_area) {
              this.values.put(Integer.valueOf(keyId), Integer.valueOf(this.tapAreaWidth()));
            } else {
              this.values.put(Integer.valueOf(keyId), Integer.valueOf(arrValue.getInteger(index, -1)));
            }
          } else {
            this.values.put(Integer.valueOf(keyId), Integer.valueOf(arrValue.getResourceId(index, -1)));
          }
        }
      }

      // Typed arrays must be recycled once read, and both are read only inside this loop.
      arrValue.recycle();
      key.recycle();
      // customPreferences is final, so it must be assigned on every path that does not throw.
      this.customPreferences = new CustomPreferenceManager();
    }
  }

  public static PublisPreferenceManager getInstance() {
    if(instance == null) {
      throw new IllegalStateException("PublisPreferenceManager:PublisPrefenceManager is not initialized");
    } else {
      return instance;
    }
  }

  public void save() {
    this.config.putIfChanged("syscfg", this.customConfig);
    this.config.save();
    String downloadTargetKey = this.context.getString(R.string.setting_key_download_target);
    SharedPreferences preferences = this.context.getSharedPreferences(downloadTargetKey, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(downloadTargetKey, this.downloadDirectory);
    editor.commit();
  }

  /**
   * Thirty percent of the screen width, truncated toward zero. For example, a width of 1080 gives
   * 324.
   */
  public int tapAreaWidth() {
    return (int)((float)ScreenUtils.getScreenWidth(this.context) * 0.3F);
  }

  /**
   * Only the three brightness keys read the values map. Font, font size index and font percent
   * return fixed 0, 2 and 100, and any other id throws NotFoundException.
   */
  public Object defaultValue(int keyid) {
    switch(keyid) {
    case R.string.setting_key_comic_brightness:
    case R.string.setting_key_follow_system_brightness:
    case R.string.setting_key_novel_brightness:
      return this.values.get(Integer.valueOf(keyid));
    case R.string.setting_key_font:
      return Integer.valueOf(0);
    case R.string.setting_key_fontsize:
      return Integer.valueOf(2);
    case R.string.setting_key_fontsize_percent:
      return Integer.valueOf(100);
    default:
      throw new Resources.NotFoundException("Not found specified key Id");
    }
  }

  /**
   * Most keys return a Config integer, falling back to the values default. The download target
   * returns the in-memory String, offline view mode returns a Boolean, and ids that match no case
   * go to customPreferences.
   */
  public Object get(int keyid) {
    switch(keyid) {
    case R.string.setting_key_comic_brightness:
    case R.string.setting_key_follow_system_brightness:
      return this.config.getInteger(this.context.getString(keyid), this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_comic_tap_page_move_area:
      return this.config.getInteger("comic_tap_page_move_area", this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_doublespread:
      return this.config.getInteger("doublespread", this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_download_target:
      return this.downloadDirectory;
    case R.string.setting_key_fontsize:
      // The size index is derived from the stored percent: below 80 gives 0, 80 to 89 gives 1, 110
      // to 119 gives 3, 120 and up gives 4, and anything else gives 2. The percents that set
      // writes (74, 86, 100, 113, 126) fall into buckets 0 to 4, so set and then get returns the
      // same index.
      int sizePercent = this.config.getInteger("fontsizepercent", Integer.valueOf(100));
      byte sizeIndex;
      if(sizePercent < 80) {
        sizeIndex = 0;
      } else if(80 <= sizePercent && sizePercent < 90) {
        sizeIndex = 1;
      } else if(110 <= sizePercent && sizePercent < 120) {
        sizeIndex = 3;
      } else if(120 <= sizePercent) {
        sizeIndex = 4;
      } else {
        sizeIndex = 2;
      }

      return Integer.valueOf(sizeIndex);
    case R.string.setting_key_fontsize_percent:
      return this.config.getInteger("fontsizepercent", this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_gcm:
      return this.config.getInteger("gcm", this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_gcm_sequel:
      return this.config.getInteger("gcm_sequel", this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_line_space:
      // "lsratio" is stored 10 higher than the value shown, so a stored 15 reads as 5. set adds
      // the 10 back.
      return Integer.valueOf(this.config.getInteger("lsratio", this.values.get(Integer.valueOf(keyid))).intValue() - 10);
    case R.string.setting_key_novel_brightness:
      return this.config.getInteger(this.context.getString(keyid), this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_novel_tap_page_move_area:
      return this.config.getInteger("novel_tap_page_move_area", this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_page_animation:
      // Page animation is read from a fresh ReaderSettingsDlg as a button id, not from a Config
      // key.
      return Integer.valueOf((new ReaderSettingsDlg()).getPageAnimButtonId());
    case R.string.setting_key_pagedirection_by_tap:
      return this.config.getInteger("tapflip", this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_rubi_size:
      return this.config.getInteger("rubratio", this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_slide_speed:
      return this.config.getInteger("slideanimspeed", this.values.get(Integer.valueOf(keyid)));
    case R.string.setting_key_sound:
      return this.config.getInteger("sound", this.values.get(Integer.valueOf(keyid)));
    default:
      switch (keyid) {
        case R.string.pref_book_shelf_guide_view:
            return this.config.getInteger(this.context.getString(keyid), 2);
        case R.string.pref_offline_content_view_mode:
            return this.config.getBoolean(this.context.getString(keyid), false);
        default:
            switch (keyid) {
                case R.string.setting_key_text_direction:
                    return this.config.getInteger("directionindex", this.values.get(Integer.valueOf(keyid)));
                case R.string.setting_key_binding:
                    return this.config.getInteger("binding", this.values.get(Integer.valueOf(keyid)));
                case R.string.setting_key_background:
                    // "background" is 0 for default, 1 for a file or 2 for a preset. For a preset,
                    // the preset index is returned instead: background 2 with background_index 5
                    // returns 5, while background 1 returns 1.
                    Integer value2 = this.config.getInteger("background", Integer.valueOf(0));
                    if (value2.intValue() == 2) {
                        value2 = this.config.getInteger("background_index", Integer.valueOf(0));
                    }

                    return value2;
                case R.string.setting_key_font:
                    return this.config.getInteger("fontname", this.values.get(Integer.valueOf(keyid)));
                default:
                    // getValue is called without the key id, and a null result is reported as an
                    // unknown key.
                    Object o = customPreferences.getValue();
                    if (o == null) {
                        throw new Resources.NotFoundException("PublisPreferenceManager:Not found specified key Id");
                    } else {
                        return o;
                    }
            }
      }
    }
  }

  /**
   * Walks every key in the order array and restores each one that differs from its default, with
   * one notification per restored key.
   */
  public void resetAll() {
    TypedArray key = this.context.getResources().obtainTypedArray(R.array.preference_initvalue_order_array);
    int len = key.length();

    for(int i = 0; i < len; ++i) {
      int keyId = key.getResourceId(i, -1);
      this.notifyIfChanged(keyId);
    }
    key.recycle();

  }

  public void notifyIfChanged(int keyId) {
    // Ids of zero or below, including the -1 for missing array entries, are ignored.
    if(keyId <= 0) {
      return;
    }
    // get's result is parsed from its string form, so this expects keys whose value prints as an
    // integer.
    int currentValue = Integer.parseInt(this.get(keyId).toString());
    // The line-space default is reduced by 10 to match get's offset. For example, a default of 15
    // is compared as 5.
    int defaultValue = this.values.get(Integer.valueOf(keyId)).intValue() - (keyId == R.string.setting_key_line_space ? 10 : 0);
    if(currentValue != defaultValue) {
      Object value;
      if(keyId == R.string.setting_key_line_space) {
        value = Integer.valueOf(this.values.get(Integer.valueOf(keyId)).intValue() - 10);
      } else if(keyId == R.string.setting_key_fontsize_percent) {
        value = this.values.get(Integer.valueOf(keyId));
      } else {
        value = this.values.get(Integer.valueOf(keyId));
      }

      // The default goes back through set, so offsets and side effects apply: a line-space value
      // of 5 is stored as lsratio 15. The notification below is sent whether or not set has
      // already sent one.
      this.set(keyId, value);
      this.setChanged();
      this.notifyObservers(Integer.valueOf(keyId));
      this.clearChanged();
    }
  }

  /**
   * Writes only when the percent differs from the stored one, with a fallback of 100. It sends no
   * notification itself.
   */
  public final void setFontSizePercent(int percent) {
    int currentFontSize = this.config.getInteger("fontsizepercent", Integer.valueOf(100)).intValue();
    if(currentFontSize == percent) {
      return;
    } else {
      this.config.putIfChanged("fontsizepercent", percent);
    }
  }

  /**
   * The value is classified as String, Boolean or, failing those, Integer, so any other type fails
   * at the Integer cast. The unused slots keep -1, false and null.
   */
  public void set(int keyid, Object value) {
    // notifyId stays -1 for the two brightness keys, which update the window instead of notifying
    // observers.
    int notifyId = -1;
    int intValue = -1;
    boolean booleanValue = false;
    String stringValue = null;
    if(value instanceof String) {
      stringValue = (String)value;
    } else if(value instanceof Boolean) {
      booleanValue = ((Boolean)value).booleanValue();
    } else {
      intValue = ((Integer)value).intValue();
    }

    switch(keyid) {
    case R.string.setting_key_touchavailable_area_range:
      // Stored 16 higher than the given value, so 4 becomes "taparea" 20.
      this.config.putIfChanged("taparea", intValue + 16);
      notifyId = R.string.setting_key_touchavailable_area_range;
      break;
    case R.string.setting_key_comic_brightness:
      this.config.putIfChanged(this.context.getString(keyid), intValue);
      // Brightness takes effect at once on the attached window.
      this.applyBrightness(PublisPreferenceManager.BrightnessType.COMIC);
      break;
    case R.string.setting_key_follow_system_brightness:
      this.config.putIfChanged(this.context.getString(keyid), intValue);
      notifyId = R.string.setting_key_follow_system_brightness;
      break;
    case R.string.setting_key_comic_tap_page_move_area:
      this.config.putIfChanged("comic_tap_page_move_area", intValue);
      notifyId = R.string.setting_key_comic_tap_page_move_area;
      break;
    case R.string.setting_key_doublespread:
      this.config.putIfChanged("doublespread", intValue);
      notifyId = R.string.setting_key_doublespread;
      break;
    case R.string.setting_key_download_target:
      this.downloadDirectory = stringValue;
      notifyId = R.string.setting_key_download_target;
      break;
    case R.string.setting_key_fontsize:
      // Maps index 0 to 4 onto 74, 86, 100, 113 and 126 percent, and any other index to 100.
      switch(intValue) {
      case 0:
    	this.setFontSizePercent(74);
        break;
      case 1:
        this.setFontSizePercent(86);
        break;
      case 2:
        this.setFontSizePercent(100);
        break;
      case 3:
    	this.setFontSizePercent(113);
        break;
      case 4:
        this.setFontSizePercent(126);
        break;
      default:
        this.setFontSizePercent(100);
      }
      notifyId = R.string.setting_key_fontsize;
      break;
    case R.string.setting_key_fontsize_percent:
      this.setFontSizePercent(intValue);
      notifyId = R.string.setting_key_fontsize_percent;
      break;
    case R.string.setting_key_gcm:
      this.config.putIfChanged("gcm", intValue);
      notifyId = R.string.setting_key_gcm;
      break;
    case R.string.setting_key_gcm_sequel:
      this.config.putIfChanged("gcm_sequel", intValue);
      notifyId = R.string.setting_key_gcm_sequel;
      break;
    case R.string.setting_key_line_space:
      this.config.putIfChanged("lsratio", intValue + 10);
      notifyId = R.string.setting_key_line_space;
      break;
    case R.string.setting_key_novel_brightness:
      this.config.putIfChanged(this.context.getString(keyid), intValue);
      this.applyBrightness(PublisPreferenceManager.BrightnessType.NOVEL);
      break;
    case R.string.setting_key_novel_tap_page_move_area:
      this.config.putIfChanged("novel_tap_page_move_area", intValue);
      notifyId = R.string.setting_key_novel_tap_page_move_area;
      break;
    case R.string.setting_key_page_animation:
      // The button id is turned into an animation type before it is stored under "pageanim".
      int animeType = (new ReaderSettingsDlg()).getAnimationForButtonId(intValue);
      this.config.putIfChanged("pageanim", animeType);
      notifyId = R.string.setting_key_page_animation;
      break;
    case R.string.setting_key_pagedirection_by_tap:
      this.config.putIfChanged("tapflip", intValue);
      notifyId = R.string.setting_key_pagedirection_by_tap;
      break;
    case R.string.setting_key_rubi_size:
      this.config.putIfChanged("rubratio", intValue);
      notifyId = R.string.setting_key_rubi_size;
      break;
    case R.string.setting_key_slide_speed:
      this.config.putIfChanged("slideanimspeed", intValue);
      notifyId = R.string.setting_key_slide_speed;
      break;
    case R.string.setting_key_sound:
      this.config.putIfChanged("sound", intValue);
      notifyId = R.string.setting_key_sound;
      break;
    default:
      switch (keyid) {
        case R.string.pref_book_shelf_guide_view:
            this.config.putIfChanged(this.context.getString(keyid), intValue);
            notifyId = R.string.pref_book_shelf_guide_view;
            break;
        case R.string.pref_offline_content_view_mode:
            this.config.putIfChanged(this.context.getString(keyid), booleanValue);
            notifyId = R.string.pref_offline_content_view_mode;
            break;
        default:
            switch (keyid) {
                case R.string.setting_key_binding:
                    this.config.putIfChanged("binding", intValue);
                    notifyId = R.string.setting_key_binding;
                    break;
                case R.string.setting_key_background:

                    // 0 selects the default background. A positive value selects a preset through
                    // "background_index". A String leaves intValue at -1 and selects an image
                    // file. CustomConfig is updated as well, so save keeps "syscfg" in step. A
                    // negative Integer writes nothing but still notifies.
                    if (intValue == 0) {
                        this.config.putIfChanged("background", 0);
                        this.customConfig.tertiaryIndex = 0;
                    } else if (intValue > 0) {
                        this.config.putIfChanged("background", 2);
                        this.config.putIfChanged("background_index", intValue);
                        this.customConfig.tertiaryIndex = 2;
                        this.customConfig.quaternaryIndex = intValue;
                    } else if (stringValue != null) {
                        this.config.putIfChanged("background", 1);
                        this.config.putIfChanged("bgfile", stringValue);
                        this.customConfig.tertiaryIndex = 1;
                        this.customConfig.label = stringValue;
                    }

                    notifyId = R.string.setting_key_background;
                    break;
                case R.string.setting_key_font:
                    this.config.putIfChanged("fontname", intValue);
                    notifyId = R.string.setting_key_font;
                    break;
                default:
                    // Unknown ids take their notify id from customPreferences.getMode, and a
                    // negative mode sends no notification.
                    notifyId = this.customPreferences.getMode();
                    break;
            }
      }
    }

    // Observable sends notifications only after setChanged, and clearChanged resets the flag for
    // the next call.
    if(notifyId >= 0) {
      this.setChanged();
      this.notifyObservers(Integer.valueOf(notifyId));
      this.clearChanged();
    }

  }

  /**
   * Does nothing until a window is attached. When follow-system brightness is anything but 1, the
   * chosen setting is divided by 100 onto the window, so 50 becomes 0.5. Otherwise the window is
   * left unchanged.
   */
  public final void applyBrightness(PublisPreferenceManager.BrightnessType type) {
    if(this.window == null) {
      return;
    }

    int customBrightness = 0;
    if (Integer.parseInt(this.get(R.string.setting_key_follow_system_brightness).toString()) != 1) {
        WindowManager.LayoutParams attributes = this.window.getAttributes();
        if (type == PublisPreferenceManager.BrightnessType.NOVEL) {
            customBrightness = R.string.setting_key_novel_brightness;
        } else {
            customBrightness = R.string.setting_key_comic_brightness;
        }
        attributes.screenBrightness = Float.parseFloat(this.get(customBrightness).toString())
                / 100.0F;
        // 明るさが0以下の場合は最小値を設定する
        if (attributes.screenBrightness <= 0.0F) {
            // A value of 0 or below is raised to 0.01.
            attributes.screenBrightness = 0.01f;
        }
        this.window.setAttributes(attributes);
    }
  }

  /**
   * Chooses which brightness key applyBrightness reads: the novel key or the comic key.
   */
  public enum BrightnessType {
    NOVEL,
    COMIC;

    private BrightnessType() {
    }
  }
}
