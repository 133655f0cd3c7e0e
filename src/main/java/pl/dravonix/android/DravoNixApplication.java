/*
 * Sets up process-wide services when the app starts. It configures the shared image loader so that
 * disk-cache files are named by the last URL segment, and it wraps the default shared preferences
 * in a settings store that activities read through getPrefs. The static instance is filled in
 * onCreate only if it is still null, and prefs stays null until onCreate has run.
 */
package pl.dravonix.android;

import android.app.Application;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import unnamed.AppLog;
import unnamed.SettingsStore;
import unnamed.PreferencesSettingsStore;

public class DravoNixApplication extends Application {

  public static DravoNixApplication instance;
  public SettingsStore prefs;

  public static DravoNixApplication getInstance() {
    if (instance == null) {
      instance = new DravoNixApplication();
    }

    return instance;
  }

  public SettingsStore getPrefs() {
    return prefs;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    AppLog.log("DravoNixApplication->", "onCreate: ");

    ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext());
    configBuilder.diskCacheFileNameGenerator(new BaseNameResolver());
    ImageLoaderConfiguration config = configBuilder.build();
    ImageLoader.getInstance().init(config);

    prefs = new PreferencesSettingsStore(PreferenceManager.getDefaultSharedPreferences(
            getApplicationContext()));

    if (instance == null) {
      instance = this;
    }
  }

  public class BaseNameResolver implements FileNameGenerator {

    @Override
    public String generate(String url) {
      return url.substring(url.lastIndexOf("/") + 1);
    }
  }
}
