package com.evnotro.cadena.ui;

/**
 * Adds nothing to EmbedTabFragment; it only gives the audios tab its own type.
 */
public class AudiosMainFragment extends EmbedTabFragment {
}
