/*
 * Entry point for the car app library. It decides which hosts may bind, and gives each session its
 * own CarSession.
 */
package com.evnotro.cadena;

import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

import com.evnotro.cadena.car.CarSession;

public class Cadena3CarAppService extends CarAppService
{
    @Override
    public HostValidator createHostValidator()
    {
        // Any host while debugging; otherwise only the car hosts the car app library lists.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;

        // The allowlist comes from the car app library's bundled sample hosts array.
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public Session onCreateSession()
    {
        // Each session the host opens gets a fresh CarSession, and no state is shared between
        // sessions.
        return new CarSession();
    }

}
