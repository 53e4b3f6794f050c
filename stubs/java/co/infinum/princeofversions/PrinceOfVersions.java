/*
 * Stand-in for Prince of Versions 3.x (co.infinum.princeofversions.PrinceOfVersions), not the real
 * library: the app is written against 3.x and only 4.x, with another API, is served.
 */
package co.infinum.princeofversions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks the installed versionName against a configuration of this form:
 * <pre>
 * {"android": {"minimum_version": "5.0.0", "latest_version": {"version": "5.14.315"}},
 *  "meta": {"android_title": "...", "android_new_version_text": "...", "android_need_update_text": "..."}}
 * </pre>
 * Installed below minimum_version: mandatory update; else below latest_version.version: optional
 * update; else no update. Versions are dot-separated numbers, compared part by part.
 */
public class PrinceOfVersions {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PrinceOfVersions(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Loads and checks on a worker thread; the callback runs on the main thread unless cancelled.
     */
    public PrinceOfVersionsCancelable checkForUpdates(final Loader loader, final UpdaterCallback callback) {
        final AtomicBoolean cancelled = new AtomicBoolean();
        new Thread(() -> {
            Runnable result;
            try {
                result = check(loader.load(), callback);
            } catch (Exception e) {
                result = () -> callback.onError(e);
            }
            final Runnable deliver = result;
            mainHandler.post(() -> {
                if (!cancelled.get()) {
                    deliver.run();
                }
            });
        }, "PrinceOfVersions").start();
        return () -> cancelled.set(true);
    }

    private Runnable check(String configuration, final UpdaterCallback callback) throws Exception {
        JSONObject root = new JSONObject(configuration);
        JSONObject android = root.getJSONObject("android");
        final String minimum = android.getString("minimum_version");
        JSONObject latestVersion = android.optJSONObject("latest_version");
        final String latest = latestVersion != null ? latestVersion.getString("version") : minimum;

        final Map<String, String> metadata = new HashMap<>();
        JSONObject meta = root.optJSONObject("meta");
        if (meta != null) {
            for (Iterator<String> keys = meta.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (meta.get(key) instanceof String) {
                    metadata.put(key, meta.getString(key));
                }
            }
        }

        String installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        final boolean mandatory = compare(installed, minimum) < 0;
        final boolean optional = compare(installed, latest) < 0;
        final String version = compare(latest, minimum) > 0 ? latest : minimum;
        return () -> {
            if (mandatory || optional) {
                callback.onNewUpdate(version, mandatory, metadata);
            } else {
                callback.onNoUpdate(metadata);
            }
        };
    }

    /**
     * Compares "5.14.315"-style versions; a missing part counts as 0, a non-number throws.
     */
    private static int compare(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
