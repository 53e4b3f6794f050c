/*
 * Chooses the first messenger screen from the stored login state. A logged-in user gets a
 * MensajeroListFragment when multipleMensajeros is set, or a ChatFragment otherwise. Anyone else
 * gets LoginMensajeroFragment, which calls back here after signup with the same customer, layout
 * and flag.
 */
package com.ralvonor.mensajero.ui;

import android.content.Context;

import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.mensajero.support.DataBaseManager;

public class MensajeroFragmentFactory {

   /**
    * A single instance is created eagerly; the factory has no fields besides constants.
    */
   private static final MensajeroFragmentFactory instance = new MensajeroFragmentFactory();
   private final static String TAG = MensajeroFragmentFactory.class.getSimpleName();

   private MensajeroFragmentFactory() {

   }

   public static MensajeroFragmentFactory getInstance() {
      return instance;
   }

   /**
    * isLoguedIn is checked on every call, so the choice follows the latest stored state.
    */
   public VolleyFragment getMensajeroFragment(Context context, String customer, String provider, int idLayout, boolean multipleMensajeros) {
      DataBaseManager dataBaseManager = DataBaseManager.getInstance(context);
      boolean isKnownUser = dataBaseManager.isLoguedIn();
      VolleyFragment fragment;
      if(isKnownUser) {
         if(multipleMensajeros) {
            MensajeroListFragment mensajeroListFragment = new MensajeroListFragment();
            mensajeroListFragment.setIdLayout(idLayout);
            mensajeroListFragment.setOpenCustomer(customer);
            fragment = mensajeroListFragment;
         } else {
            ChatFragment chatFragment = new ChatFragment();
            chatFragment.setCustomer(customer);
            fragment = chatFragment;
         }
      } else {
         // The login screen also receives idLayout, because it passes that id back here to
         // navigate after signup.
         LoginMensajeroFragment loginFragment = new LoginMensajeroFragment();
         loginFragment.setMultipleMensajeros(multipleMensajeros);
         loginFragment.setCustomer(customer);
         loginFragment.setIdLayout(idLayout);
         fragment = loginFragment;
      }


      return fragment;
   }
}
