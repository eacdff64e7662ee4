/*
 * Unit tests for the nearness check and the bearing in Posicion, and for how the network location
 * listener updates speed. The gps helper builds a Posicion with a given GPS state and accuracy.
 * esta_cerca compares the distance with the allowed radius only for states 3 and 4 with accuracy
 * up to 30. It answers true when the radius is zero, either point is 0,0, accuracy is 31, or the
 * state is 1 or 2.
 */
package cp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import cp.mobile.utiles.LocationListenerNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosicionTest
{
	private static final double LAT = -34.6037, LON = -58.3816;
	// unos 55 m y unos 110 m al norte del servicio
	private static final double LAT_CERCA = LAT + 0.0005, LAT_LEJOS = LAT + 0.001;

	private Posicion gps(int estado, float precision)
	{
		Posicion posicion = new Posicion();
		posicion.estado_gps = estado;
		posicion.presicion = precision;
		return posicion;
	}

	@Test
	public void con_el_gps_estable_compara_la_distancia_con_la_permitida()
	{
		assertTrue(gps(3, 10).esta_cerca(LAT, LON, LAT_CERCA, LON, 75));
		assertFalse(gps(3, 10).esta_cerca(LAT, LON, LAT_LEJOS, LON, 75));
		// State 4 with accuracy 30 still compares: about 110 m is more than 75 but fits within
		// 150.
		assertFalse(gps(4, 30).esta_cerca(LAT, LON, LAT_LEJOS, LON, 75));
		assertTrue(gps(4, 30).esta_cerca(LAT, LON, LAT_LEJOS, LON, 150));
	}

	@Test
	public void si_no_puede_juzgar_la_posicion_la_da_por_cerca()
	{
		assertTrue(gps(3, 10).esta_cerca(LAT, LON, LAT_LEJOS, LON, 0));
		assertTrue(gps(3, 31).esta_cerca(LAT, LON, LAT_LEJOS, LON, 75));
		assertTrue(gps(1, 10).esta_cerca(LAT, LON, LAT_LEJOS, LON, 75));
		assertTrue(gps(2, 10).esta_cerca(LAT, LON, LAT_LEJOS, LON, 75));
		assertTrue(gps(3, 10).esta_cerca(0.0, 0.0, LAT_LEJOS, LON, 75));
		assertTrue(gps(3, 10).esta_cerca(LAT, LON, 0.0, 0.0, 75));
	}

	@Test
	public void el_rumbo_se_mide_desde_el_norte_en_cada_cuadrante()
	{
		Posicion posicion = new Posicion();
		// Bearings run clockwise from north with latitude first: north-east gives 45, south-east
		// 135, south-west 225 and north-west 315.
		assertEquals(45, posicion.obtener_angulo_entre_dos_puntos(0, 0, 1, 1));
		assertEquals(135, posicion.obtener_angulo_entre_dos_puntos(0, 0, -1, 1));
		assertEquals(225, posicion.obtener_angulo_entre_dos_puntos(0, 0, -1, -1));
		assertEquals(315, posicion.obtener_angulo_entre_dos_puntos(0, 0, 1, -1));
	}

	@Test
	public void sin_el_punto_anterior_no_calcula_la_velocidad() throws InterruptedException
	{
		// Posicion is a shared singleton, so speed is reset before the fixes arrive.
		Posicion.getInstance().velocidad = 0;
		LocationListenerNetwork listener = new LocationListenerNetwork();
		listener.onLocationChanged(fix(LAT, LON));
		// Turning off the provider between the two fixes drops the earlier point, so the second
		// fix updates the latitude but leaves speed at 0.
		listener.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
		Thread.sleep(50);
		listener.onLocationChanged(fix(LAT_LEJOS, LON));
		assertEquals(0, Posicion.getInstance().velocidad, 0);
		assertEquals(LAT_LEJOS, Posicion.getInstance().latitud_movil, 0);
	}

	private Location fix(double latitud, double longitud)
	{
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitud);
		fix.setLongitude(longitud);
		return fix;
	}
}
