/*
 * Hands the arguments of a list click, as an Android Bundle.
 */
package com.evnotro.cadena.interfaces;

import android.os.Bundle;

public interface OnListClickListener {
    void onListClick(Bundle args);
}
