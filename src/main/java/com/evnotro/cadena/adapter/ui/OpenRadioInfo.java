/*
 * Callback that receives the EnvivoItem whose radio details should open.
 */
package com.evnotro.cadena.adapter.ui;

import com.evnotro.cadena.listItem.EnvivoItem;

public interface OpenRadioInfo {
    void openRadioInfo(EnvivoItem envivoItem);
}
