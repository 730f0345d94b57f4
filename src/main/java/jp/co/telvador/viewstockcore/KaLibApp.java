/*
 * Application class that, on startup, sets up the settings, cache and font subsystems and records
 * the app's data directory. When notifications are enabled, it registers a push handler that sends
 * opened notifications into MainActivity with extras naming the target screen. It also reacts to
 * settings changes by reconfiguring bitmap handling and locale, clears bitmaps on low memory, and
 * can end the process once the last activity closes with no books open. A single shared Book is
 * kept for other components to set and read.
 */
package jp.co.telvador.viewstockcore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Module;
import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;

import java.io.File;
import java.util.List;

import jp.co.telvador.viewstockcore.core.SwitchSetting;
import jp.co.telvador.viewstockcore.core.epub.Configuration;

import nl.siegmann.epublib.domain.Book;

import org.ebookdroid.common.bitmaps.BitmapManager;
import org.ebookdroid.common.cache.CacheManager;
import org.ebookdroid.common.settings.AppSettings;
import org.ebookdroid.common.settings.SettingsManager;
import org.emdev.BaseDroidApp;
import org.emdev.common.android.VMRuntimeHack;
import org.emdev.common.fonts.FontManager;
import org.emdev.utils.concurrent.Flag;
import org.json.JSONException;
import org.json.JSONObject;

public class KaLibApp extends BaseDroidApp {
    /**
     * Set at the end of initForPdf, so it signals that the settings, cache and font setup has
     * finished.
     */
    public static final Flag initialized = new Flag();
    private Book sharedBook;

    @Override
    protected void addApplicationModules(List<Module> modules) {

        modules.add(new KaLibAppModule());
    }

    public static File INT_STORAGE;

    @Override
    public void onCreate() {
        super.onCreate();

        initForPdf();
        // The parent of the cache directory is the app's private data root; other code reads it
        // through this static field.
        INT_STORAGE = getCacheDir().getParentFile();

        SwitchSetting switchSetting = new SwitchSetting(getApplicationContext());
        SwitchSetting.SwitchItem[] swList = switchSetting.getList();

        // Push notifications are handled when the switch is on or no switch list exists
        if(switchSetting.isActive("通知ON/OFF.db")||swList==null) {
            GrowthPush.getInstance().setReceiveHandler(new DefaultReceiveHandler(new BaseReceiveHandler.Callback() {
                @Override
                public void onOpen(Context context, Intent intent) {
                    super.onOpen(context, intent);
                    Log.d(APP_NAME, "testOnOpen");

                    Intent selectedIntent = new Intent(context, MainActivity.class);
                    JSONObject json;
                    String conts = "";
                    String contsName = "";
                    // The "show" extra holds JSON with genre and name. Example: {"genre":"store"}
                    // sets conts, then getString("name") throws, so contsName stays "" and the
                    // default store URL is used. Missing or unparsable JSON leaves conts empty, so
                    // neither branch below runs.
                    if (intent.getExtras().getString("show") != null) {
                        String showJson = intent.getExtras().getString("show");

                        try {
                            json = new JSONObject(showJson);
                            conts = json.getString("genre");
                            contsName = json.getString("name");
                            Log.d("PUSH", "<genre:>" + conts + "<name:>" + contsName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // A store notification with an empty name opens the default store index.
                    // Otherwise the name itself is used as the store URL.
                    if (conts.equals("store")) {
                        selectedIntent.putExtra("toActivity", "StoreActivity");
                        if (contsName.isEmpty()) {
                            selectedIntent.putExtra("storeUrl", Configuration.KALIB_ROOT_URL_HTTP(KaLibApp.this.getApplicationContext()) + "/store/index.php");
                        } else {
                            selectedIntent.putExtra("storeUrl", contsName);
                        }

                        // The activity is started from the Application context rather than an
                        // Activity, which requires FLAG_ACTIVITY_NEW_TASK.
                        selectedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        KaLibApp.this.startActivity(selectedIntent);
                    } else if (conts.equals("coffee")) {
                        // For coffee, the URL is handed over through PackageResourceLocalizer
                        // instead of as an intent extra.
                        PackageResourceLocalizer.setCoffeeBreakUrl(contsName);
                        selectedIntent.putExtra("toActivity", "CoffeeBreakActivity");
                        selectedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        KaLibApp.this.startActivity(selectedIntent);
                    }
                }
            }));
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BitmapManager.clear("on Low Memory: ");
    }

    public static void onActivityClose(boolean finalClose) {
        // System.exit ends the whole process, so it runs only on a final close with no books still
        // open.
        if (finalClose && !SettingsManager.hasOpenedBooks()) {
            Log.i(APP_NAME, "Application finished");
            System.exit(0);
        }
    }

    @Override
    public void onAppSettingsChanged(final AppSettings oldSettings, final AppSettings newSettings, final AppSettings.Diff diff) {
        // bitmapSize is an exponent. For example, 8 gives a part size of 1 << 8 = 256.
        BitmapManager.setPartSize(1 << newSettings.bitmapSize);
        BitmapManager.setUseEarlyRecycling(newSettings.useEarlyRecycling);
        BitmapManager.setUseBitmapHack(newSettings.useBitmapHack);
        BitmapManager.setUseNativeTextures(newSettings.useNativeTextures);
        setAppLocale(newSettings.lang);
    }

    private void initForPdf() {
        SettingsManager.init(this);
        CacheManager.init(this);
        FontManager.init();

        // The heap is preallocated using the just-loaded current settings, before the listener is
        // registered.
        VMRuntimeHack.preallocateHeap(AppSettings.current().heapPreallocate);
        SettingsManager.addListener(this);
        // The current settings are applied once as if they had just changed. The method reads only
        // newSettings, so the null old settings and diff are never touched.
        onAppSettingsChanged(null, AppSettings.current(), null);

        initialized.set();
    }

	public Book getSharedBook() {
		return sharedBook;
	}

	public void setSharedBook(Book sharedBook) {
		this.sharedBook = sharedBook;
	}

}
