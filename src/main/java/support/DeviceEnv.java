/*
 * Gathers build facts and the current configuration's locale, as a language tag, into an
 * insertion-ordered map through Maps.of. Keys come out as brand, manufacturer, model, sdkInt,
 * release, locale, and sdkInt is a boxed int.
 */
package support;

import android.content.Context;
import android.os.Build;

import java.util.Map;

public final class DeviceEnv {

    private DeviceEnv() {
    }

    public static Map<String, Object> collect(Context context) {
        return Maps.of(new KeyValue[]{
                new KeyValue("brand", Build.BRAND),
                new KeyValue("manufacturer", Build.MANUFACTURER),
                new KeyValue("model", Build.MODEL),
                new KeyValue("sdkInt", Build.VERSION.SDK_INT),
                new KeyValue("release", Build.VERSION.RELEASE),
                new KeyValue("locale", context.getResources().getConfiguration().locale.toLanguageTag())});
    }
}
