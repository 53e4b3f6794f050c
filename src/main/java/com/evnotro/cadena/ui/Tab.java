package com.evnotro.cadena.ui;

import androidx.fragment.app.Fragment;

import com.evnotro.cadena.interfaces.TabbedFragment;

/**
 * Esta es la clase padre de los tabs
 * Implementa una interfaz comun
 */


public abstract class Tab extends Fragment implements TabbedFragment{

    /**
     * No-op defaults, so subclasses override only the hooks they need.
     */
    public void stop(){}

    public void reload(){}

    public void setCurrentVisible(boolean isCurrentVisible){}
}
