package cp.mobile.utiles;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import cp.mobile.Posicion;

import java.util.Date;

/**
 * Clase propia del android.location.LocationListener implementa los algorimos donde se
 * calcula la ubicación del movil a travez de la red.
 */

public class LocationListenerNetwork implements LocationListener {

    // Guardo momento para obtener: Velocidad (last -1 fecha/hora anterior )
    long fecha_hora_anterior = 0;

    private Posicion posicion;
    private String latitud = "";
    private String longitud = "";


    public LocationListenerNetwork() {

        posicion = Posicion.getInstance();

    }


    /////////////////////////////////// METODOS HEREDADOS DE LocationListener ///////////////////////////////////

    @Override
    public void onLocationChanged(Location location) {
        Date fecha_hora_actual;
        fecha_hora_actual = new Date();

        Log.d("Posicion", "Actualizar GPS estamos dentro del listener Network1: " + this.latitud + " longitud: " + this.longitud + " listener RED latitud: " + location.getLatitude());

        // Obtener Velocidad
        // first
        if (this.fecha_hora_anterior == 0 || posicion.latitud_movil == 0 || posicion.longitud_movil == 0) {
            // A zero timestamp or point means there is no earlier fix (or the provider dropped),
            // so this fix only records its time and computes no speed.
            this.fecha_hora_anterior = fecha_hora_actual.getTime();
        }
        // not first
        else {
            // Milliseconds become fractional seconds: 2500 ms gives 2.5 s, which is 2.5/3600 ≈
            // 0.000694 h. The previous point comes from posicion.latitud_movil/longitud_movil, so
            // this must run before they are overwritten below.
            float dif_tiempo = ((fecha_hora_actual.getTime() - this.fecha_hora_anterior) / 1000f) / 3600f;

            // Calcula distancia entre coordenada Network actual y anterior dividido por el tiempo trancurrido
            posicion.velocidad = posicion.obtener_velocidad(location.getLatitude(), location.getLongitude(), posicion.latitud_movil, posicion.longitud_movil, dif_tiempo);
        }

        // Obtener de la posicion actual
        this.latitud = String.valueOf(location.getLatitude());
        this.longitud = String.valueOf(location.getLongitude());

        Log.d("Posicion", "Actualizar GPS estamos dentro del listener Network2: " + this.latitud + " longitud: " + this.longitud + " listener RED latitud: " + location.getLatitude());

        // Obtener RUMBO
        // Rumbo a travez del angulo
        // Obterner angulo si es que anteriormente se tenia la posicion
        if (posicion.latitud_movil != 0 &&
                posicion.longitud_movil != 0) {
            // A 0.0 coordinate means there is no previous position, which is the state
            // onProviderDisabled leaves. The heading needs the old point, so it is computed before
            // latitud_movil/longitud_movil take the new fix.
            posicion.rumbo = posicion.obtener_angulo_entre_dos_puntos(
                    posicion.latitud_movil,
                    posicion.longitud_movil,
                    location.getLatitude(),
                    location.getLongitude()
            );
        }

        // Muerver posicion actual a Posicion
        posicion.latitud_movil = location.getLatitude();
        posicion.longitud_movil = location.getLongitude();

        Log.d("Posicion", "Actualizar GPS estamos dentro del listener Network3: " + posicion.latitud_movil + " longitud: " + posicion.longitud_movil + " listener RED latitud: " + location.getLatitude());

        // Obtener PRECISION
        posicion.presicion = location.getAccuracy();

        // Guardo fecha hora para velocidad
        this.fecha_hora_anterior = fecha_hora_actual.getTime();
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    @Override
    public void onProviderDisabled(String s) {
        this.latitud = "";
        this.longitud = "";

        // Setting these to 0.0 makes the next fix skip the heading step instead of using a point
        // from before the provider dropped, and the speed step too.
        posicion.latitud_movil = 0.0;
        posicion.longitud_movil = 0.0;
    }


    @Override
    public void onProviderEnabled(String s) {
        Log.d("Posicion", "Provider Enable dentro listener Network4: latidud " + this.latitud);
    }


    public String getLatitud() {
        Log.d("Posicion", "Actualizar GPS dentro listener Network5: latidud " + this.latitud);
        return latitud;
    }
    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        Log.d("Posicion", "Actualizar GPS dentro listener Network4: longitud " + this.longitud);
        return longitud;
    }
    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    /**
     * These are coarse, low-power settings with no altitude, bearing or speed required. Speed and
     * heading are instead derived in onLocationChanged from successive fixes.
     */
    public static Criteria crearCriteriaRed() {
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        c.setAltitudeRequired(false);
        c.setBearingRequired(false);
        c.setSpeedRequired(false);
        c.setCostAllowed(true);
        c.setPowerRequirement(Criteria.POWER_LOW);
        return c;
    }

}
