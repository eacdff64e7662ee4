/*
 * Runs the main activity under Robolectric, with the Telefono JUnit rule supplying stored
 * parameters, logins and the application. One test checks the first launch: it starts the splash
 * screen, fills the login fields from the last saved user and password, and the splash finishes
 * within two seconds of main-looper time. The other checks that destroyed screens give back what
 * they took: the menu's wake lock, its one receiver for the "mi_broadcast" action, and the refresh
 * threads of three status screens.
 */
package cp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CpMobileActivityTest
{
	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void primer_inicio_muestra_splash_y_login_con_el_ultimo_usuario() throws Exception
	{
		telefono.parametros("ultimo_usuario = ?, ultimo_password = ?", "30999888", "otra");
		CpMobileActivity actividad = telefono.lanzar();

		// Takes the SplashActivity that the launch started, so its state can be checked after the
		// clock moves.
		SplashActivity splash = telefono.abrir_pedida(SplashActivity.class);
		assertEquals("30999888", ((EditText) actividad.findViewById(R.id.txtUsuario)).getText().toString());
		assertEquals("otra", ((EditText) actividad.findViewById(R.id.txtPassword)).getText().toString());
		// The splash only closes through delayed main-looper work, so the clock must advance
		// before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void al_cerrarse_las_pantallas_sueltan_lo_que_tomaron() throws Exception
	{
		telefono.ingresar();
		ActivityController<CpMobileActivity> menu = Robolectric.buildActivity(CpMobileActivity.class).setup();
		// Read right after setup, so the latest wake lock is the one the menu just acquired.
		PowerManager.WakeLock pantalla = ShadowPowerManager.getLatestWakeLock();
		// Counted before teardown, because destroying the menu must remove exactly one such
		// registration.
		int receptores = receptores();
		menu.pause().stop().destroy();
		assertFalse(pantalla.isHeld());
		assertEquals(receptores - 1, receptores());

		// los hilos que refrescan estas pantallas terminan con ellas
		for (Class<? extends Activity> clase : Arrays.asList(EstadoDeGPSActivity.class, EstadoDeZonasActivity.class, MensajesActivity.class))
			Robolectric.buildActivity(clase).setup().pause().stop().destroy();
		// Gives each refresh thread time to see that its screen is gone and return before the
		// stack traces are scanned.
		Thread.sleep(2500);
		// A frame whose class name is one of these activities followed by $ and digits is an
		// anonymous inner class of that screen, so it means one of its threads is still alive.
		for (StackTraceElement[] pila : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement linea : pila)
				assertFalse(linea.getClassName(), linea.getClassName().matches("cp\\.mobile\\.(EstadoDeGPS|EstadoDeZonas|Mensajes)Activity\\$\\d+"));
		}
	}

	/**
	 * Counts only receivers whose filter has the mi_broadcast action, so receivers for other
	 * actions never change the result.
	 */
	private int receptores()
	{
		int cuantos = 0;
		for (ShadowApplication.Wrapper receptor : shadowOf(telefono.app).getRegisteredReceivers())
		{
			if (receptor.getIntentFilter().hasAction("mi_broadcast"))
				cuantos++;
		}
		return cuantos;
	}
}
