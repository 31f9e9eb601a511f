package ru.alrelia.application;

import android.graphics.Bitmap;

import com.facebook.FacebookSdk;
import com.vk.sdk.VKSdk;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import ru.alrelia.R;
import ru.alrelia.exception.ExceptionHandler;
import ru.alrelia.util.SettingsHelper;

/**
 * Restores the saved settings before the first screen routes, installs the crash reporter and
 * initialises the SDKs. It also carries the cropped avatar from CropImageActivity to
 * ResultActivity.
 */
public class Application extends android.app.Application {

    private Bitmap mCropped;

    @Override
    public void onCreate() {
        super.onCreate();

        // ExceptionHandler keeps the handler that is the default at its construction, so it is
        // created before it replaces that default.
        ExceptionHandler exceptionHandler = new ExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        // LaunchActivity routes on these values, so they are read back before any screen starts.
        SettingsHelper.restoreSessionToken(this);
        SettingsHelper.restoreWelcomeShown(this);
        SettingsHelper.restoreUserEntered(this);
        SettingsHelper.restoreLoadedItems(this);
        SettingsHelper.restoreSkipMap(this);
        SettingsHelper.restoreTracksToDownload(this);
        SettingsHelper.restoreErrorOccurredWhileBuying(this);
        SettingsHelper.restoreFrequency(this);
        SettingsHelper.restoreListConfiguration(this);
        SettingsHelper.restoreSelectedStreamItem(this);

        // The VK app id is the integer resource com_vk_sdk_AppId; the Facebook app id comes from
        // the manifest meta-data that points at facebook_app_id.
        VKSdk.initialize(this);
        FacebookSdk.sdkInitialize(this);
        YandexMetrica.activate(this,
                YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex_api_key)).build());
    }

    public void setCropped(Bitmap cropped) {
        mCropped = cropped;
    }

    public Bitmap getCropped() {
        return mCropped;
    }
}
