/*
 * Stand-in for Prince of Versions 3.x (co.infinum.princeofversions.PrinceOfVersionsCancelable),
 * not the real library: the app is written against 3.x and only 4.x, with another API, is served.
 */
package co.infinum.princeofversions;

/**
 * Handle of one check started by PrinceOfVersions.checkForUpdates.
 */
public interface PrinceOfVersionsCancelable {

    /**
     * After this the check calls back nothing.
     */
    void cancel();
}
