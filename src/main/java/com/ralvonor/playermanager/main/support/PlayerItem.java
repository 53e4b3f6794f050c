/*
 * Immutable holder of one audio. It has a title, a source URI, and an analytics event string and
 * an action string for play and for stop, all fixed in the constructor.
 */
package com.ralvonor.playermanager.main.support;

/**
 * One audio to play: its title, the analytics action and label sent on play and on stop, and the
 * source URI.
 */
public class PlayerItem {

    private final String title;
    private final String playEventTracking;
    private final String playActionTracking;
    private final String stopEventTracking;
    private final String stopActionTracking;
    private final String source;

    /**
     * Order matters. The four tracking arguments are all Strings, so swapping play with stop, or
     * event with action, still compiles and sends the wrong analytics.
     */
    public PlayerItem(String title, String playEventTracking, String playActionTracking,
                      String stopEventTracking, String stopActionTracking, String source) {
        this.title = title;
        this.playEventTracking = playEventTracking;
        this.playActionTracking = playActionTracking;
        this.stopEventTracking = stopEventTracking;
        this.stopActionTracking = stopActionTracking;
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public String getPlayEventTracking() {
        return playEventTracking;
    }

    public String getPlayActionTracking() {
        return playActionTracking;
    }

    public String getStopEventTracking() {
        return stopEventTracking;
    }

    public String getStopActionTracking() {
        return stopActionTracking;
    }

    public String getSource() {
        return source;
    }
}
