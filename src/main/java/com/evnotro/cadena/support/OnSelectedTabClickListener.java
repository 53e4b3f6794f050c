/*
 * Callback interface with one method that receives a tab position.
 */
package com.evnotro.cadena.support;

public interface OnSelectedTabClickListener {

    void onSelectedTabClick(int position);

}
