/*
 * Stand-in for Prince of Versions 3.x (co.infinum.princeofversions.UpdaterCallback), not the real
 * library: the app is written against 3.x and only 4.x, with another API, is served.
 */
package co.infinum.princeofversions;

import java.util.Map;

/**
 * Result of a check, called on the main thread. metadata holds the string values of "meta".
 */
public interface UpdaterCallback {

    /**
     * version is the one to update to; isMandatory when the installed one is below the minimum.
     */
    void onNewUpdate(String version, boolean isMandatory, Map<String, String> metadata);

    void onNoUpdate(Map<String, String> metadata);

    /**
     * The configuration could not be loaded or read.
     */
    void onError(Throwable error);
}
