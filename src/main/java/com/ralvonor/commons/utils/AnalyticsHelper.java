package com.ralvonor.commons.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Clase que se encarga de enviar todos los datos necesarios a la vista de analytics.
 *
 */
public class AnalyticsHelper {

    private static final String TAG = AnalyticsHelper.class.getName();
    public static final String GA_ID = "UA-00000000-0";
    public static final String TRACKING_SITE = "cadena3-android";


    private static final Locale LOCALE_SPANISH = new Locale("es", "ES");

    // Constructor privado: clase de utilidades estaticas
    private AnalyticsHelper(){}

    /**
     * Metodo para llamar a Google Analytics (pasando los parametros)
     *
     * @param context
     * @param actionType
     * @param label
     * @param site
     * @param prop
     */
    public static void track(Context context, String actionType, String label, String site, String prop) {
        // Lowercasing happens before the try, so a null actionType or label throws
        // NullPointerException to the caller instead of being logged.
        Log.d(TAG, "Analytics.track: " + actionType.toLowerCase(Locale.US) + " | " + label.toLowerCase(Locale.US));
        try {
            // registerView forwards to analyticsTracking, which sends the event once.
            registerView(context, actionType.toLowerCase(Locale.US), label.toLowerCase(Locale.US), site, prop);
        }catch (Exception e) {
            Log.e(TAG, "track: ", e);
        }
    }

    /**
     * Metodo para llamar a Google Analytics (valores por defecto)
     *
     * @param context
     * @param actionType
     * @param label
     */
    public static void track(Context context, String actionType, String label) {
        // This overload lowercases with the es-ES locale, while the five-argument overload uses
        // Locale.US.
        Log.d(TAG, "Analytics.track: " + actionType.toLowerCase(LOCALE_SPANISH) + " | " + label.toLowerCase(LOCALE_SPANISH));
        try {
            registerView(context, actionType.toLowerCase(LOCALE_SPANISH), label.toLowerCase(LOCALE_SPANISH));
        }catch (Exception e){
            Log.e(TAG, "track: ",e);
        }
    }

    //Metodo que realiza el envio de datos a GA.
    private static void registerView(Context context, String actionType, String label, String site, String prop) {
        analyticsTracking(context, actionType, label, site, prop);
    }

    private static void analyticsTracking(Context context, String actionType, String label, String site, String prop) {

        // The site argument is used as the tracking id and prop as the event category. A new
        // Tracker is requested on every call.
        Tracker mTracker = GoogleAnalytics.getInstance(context).newTracker(site);
        HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder().setCategory(prop).setAction(actionType).setLabel(label);
        mTracker.send(eb.build());//Envia una peticion.
    }

    /**
     * Null input throws. For example, "  Año Nuevo! " becomes "año nuevo!", then "ano nuevo!",
     * then "ano-nuevo-". \p{Alnum} matches only ASCII here, so letters that do not decompose to
     * ASCII become "-".
     */
    public static String beautifyString(String in) {
        return Normalizer.normalize(in.toLowerCase(Locale.US).trim(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replaceAll("[^\\p{Alnum}]+", "-");
    }

    private static void registerView(Context context, String actionType, String label) {
        analyticsTracking(context, actionType, label);
    }

    private static void analyticsTracking(Context context, String actionType, String label) {

        // The three-argument path always sends to GA_ID with TRACKING_SITE as the category.
        Tracker mTracker = GoogleAnalytics.getInstance(context).newTracker(GA_ID);
        mTracker.send(new HitBuilders.EventBuilder().setCategory(TRACKING_SITE).setAction(actionType).setLabel(label).build());//Envio de peticion.
    }
}
