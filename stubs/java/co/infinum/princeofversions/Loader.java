/*
 * Stand-in for Prince of Versions 3.x (co.infinum.princeofversions.Loader), not the real library:
 * the app is written against 3.x and only 4.x, with another API, is served.
 */
package co.infinum.princeofversions;

/**
 * Source of the update configuration (JSON text, see PrinceOfVersions).
 */
public interface Loader {

    /**
     * Returns the configuration text. Called on a worker thread.
     */
    String load() throws Exception;
}
