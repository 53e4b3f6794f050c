package com.evnotro.cadena;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

import com.evnotro.cadena.car.CarSession;

public class Cadena3CarAppService extends CarAppService
{
    @Override
    public HostValidator createHostValidator()
    {
        return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    }

    @Override
    public Session onCreateSession()
    {
        return new CarSession();
    }

}
