/*
 * Opens every car session on a new CarScreen, which fetches the station list when it starts.
 */
package com.evnotro.cadena.car;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;

public class CarSession extends Session {

    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        return new CarScreen(getCarContext());
    }
}
