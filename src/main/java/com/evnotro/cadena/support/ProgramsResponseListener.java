/*
 * Response listener type fixed to a raw ArrayList result, adding no methods.
 */
package com.evnotro.cadena.support;

import com.ralvonor.commons.support.IResponseListener;

import java.util.ArrayList;

public interface ProgramsResponseListener extends IResponseListener<ArrayList> {



}
