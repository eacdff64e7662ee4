/*
 * Drives the login screen through Telefono: a full login against the test server, rejected
 * credentials, an empty field, GPS turned off, no server at all, and the exit flow. The assertions
 * read the Sesion and Conexion singletons, stored parameters, toasts and dialog text, and the
 * lines the fake server received. Those lines are split by '#' and start with a numeric code: 100
 * for login and 120 for exit.
 */
package cp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void ingresa_al_menu_sin_servicio_e_inicia_la_conexion() throws Exception
	{
		CpMobileActivity actividad = telefono.ingresar();

		// The login line carries code 100, the DNI, the password and 1.0. Only that prefix is
		// fixed; the rest of the line just has to end with '#'.
		assertTrue(telefono.recibido("100#" + Telefono.DNI + "#" + Telefono.PASSWORD + "#1.0#").endsWith("#"));
		assertNotNull(actividad.findViewById(R.id.lytMenuPrincipal));
		assertEquals(View.VISIBLE, actividad.findViewById(R.id.btnFueraDeServicio).getVisibility());
		assertEquals(View.GONE, actividad.findViewById(R.id.lytConServicio).getVisibility());
		// The session id taken from the login reply is stored as a parameter.
		assertEquals("1", telefono.parametro("id_sesion"));
		assertTrue(Conexion.getInstance().estoy_conectado);
	}

	@Test
	public void password_incorrecta_muestra_el_texto_del_servidor() throws Exception
	{
		// Only this test starts the server itself, so the rejection text comes from the server and
		// not from a failed connection.
		telefono.iniciar_servidor().iniciar();
		CpMobileActivity actividad = telefono.lanzar();
		((EditText) actividad.findViewById(R.id.txtPassword)).setText("otra");
		telefono.pulsar(actividad, R.string.ingresar);

		// The reply arrives asynchronously, so the test polls until a toast exists before it
		// compares the text.
		telefono.esperar(() -> telefono.toast() != null);
		assertEquals("Usuario o contraseña incorrectos", telefono.toast());
		assertFalse(Sesion.getInstance().tengo_sesion);
	}

	@Test
	public void un_campo_vacio_pide_usuario_y_password() throws Exception
	{
		CpMobileActivity actividad = telefono.lanzar();
		((EditText) actividad.findViewById(R.id.txtUsuario)).setText("");
		telefono.pulsar(actividad, R.string.ingresar);

		assertEquals(actividad.getString(R.string.validar_login), telefono.toast());
	}

	@Test
	public void con_el_gps_apagado_pide_activarlo() throws Exception
	{
		// Turning off only the GPS provider in the shadow location manager makes login stop at the
		// dialog that asks for it.
		shadowOf(telefono.location_manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		CpMobileActivity actividad = telefono.lanzar();
		telefono.pulsar(actividad, R.string.ingresar);

		assertEquals(actividad.getString(R.string.debe_activar_gps), telefono.mensaje_del_dialogo());
		assertFalse(Sesion.getInstance().tengo_sesion);
	}

	@Test
	public void sin_servidor_avisa_que_no_hay_conexion() throws Exception
	{
		// No server is started here, and either of the two offline messages is accepted.
		CpMobileActivity actividad = telefono.lanzar();
		telefono.pulsar(actividad, R.string.ingresar);

		telefono.esperar(() -> telefono.toast() != null);
		assertTrue(Arrays.asList(actividad.getString(R.string.sin_conexion), actividad.getString(R.string.sin_internet))
				.contains(telefono.toast()));
	}

	@Test
	public void salir_avisa_al_servidor_y_cierra_la_conexion() throws Exception
	{
		CpMobileActivity actividad = telefono.ingresar();
		telefono.pulsar(actividad, R.string.salir);
		// Confirming the exit dialog must send 120 with the DNI, close the connection, clear the
		// session and finish the activity.
		telefono.responder(AlertDialog.BUTTON_POSITIVE);

		telefono.recibido("120#" + Telefono.DNI);
		assertFalse(Conexion.getInstance().estoy_conectado);
		assertFalse(Sesion.getInstance().tengo_sesion);
		assertTrue(actividad.isFinishing());
	}

	@Test
	public void no_deja_salir_estando_ocupado() throws Exception
	{
		CpMobileActivity actividad = telefono.ingresar();
		// With disponible set to 2 after login, exit is refused with a toast and the connection
		// stays open.
		telefono.parametros("disponible = 2");
		telefono.pulsar(actividad, R.string.salir);
		telefono.responder(AlertDialog.BUTTON_POSITIVE);

		assertEquals(actividad.getString(R.string.no_puede_salir), telefono.toast());
		assertTrue(Conexion.getInstance().estoy_conectado);
	}
}
