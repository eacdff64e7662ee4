/*
 * Tests the service lifecycle end to end on a Robolectric phone. A local dispatch server pushes
 * operator messages such as 210 (new service), 211, 251 and 206, and the app reacts by asking for
 * screens that the Telefono rule then opens. The test answers the dialogs and then checks two
 * things: the lines the server received (110 with SI, NO, TO or OC, 107, 111 and 141), and the
 * parametros table. Most tests call ingresar() first, because the server only reaches the phone
 * once it has logged in and ConexionService has started.
 */
package cp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest
{
	/**
	 * Every 110 reply should start with this text: the date and phone come from servicio_nuevo,
	 * and the trailing # lets each test append the answer and the coupon id 55.
	 */
	private static final String RESPUESTA = "110#" + Telefono.DNI + "#2026-12-17 10:30:00#4444-5555#";

	/**
	 * JUnit runs Telefono.before() ahead of each test and after() behind it, so each test gets
	 * reset singletons, a fresh free port written into parametros, and its screens, services and
	 * server torn down afterward.
	 */
	@Rule
	public Telefono telefono = new Telefono();

	/**
	 * Before calling this, ingresar() must have connected the phone; otherwise the server's enviar
	 * only prints that no phone is connected, and abrir_pedida fails after its 15 s wait.
	 */
	private AlertasActivity recibir_servicio(String id_comando, int segundos, String asignacion) throws Exception
	{
		telefono.servidor.enviar(telefono.servicio_nuevo(id_comando, segundos, asignacion));
		return telefono.abrir_pedida(AlertasActivity.class);
	}

	@Test
	public void acepta_un_servicio_nuevo_y_lo_ve_y_lo_escucha() throws Exception
	{
		telefono.parametros("disponible = 1");
		telefono.ingresar();
		AlertasActivity alerta = recibir_servicio("77", 30, "AUTO");
		// The dialog text ends in the countdown. Replacing 30 with 29 lets the check pass whether
		// or not the first tick has run yet.
		assertEquals(alerta.getString(R.string.nuevo_servicio) + "\n\t\t\t\t\t\t\t\t  29", telefono.mensaje_del_dialogo().replace("30", "29"));

		telefono.responder(AlertDialog.BUTTON_POSITIVE);
		assertEquals(RESPUESTA + "SI#55", telefono.recibido("110#"));
		// The position is stored exactly as the 210 message sent it, in arc seconds (-124573), not
		// converted to degrees.
		assertEquals("1", telefono.parametro("tengo_servicio"));
		assertEquals("-124573", telefono.parametro("latitud"));

		// The 210 address field "Calle 5-Juan-Timbre" comes back split on '-' into address, name
		// and note, as the next three checks show.
		VerServicioActivity servicio = telefono.abrir_pedida(VerServicioActivity.class);
		assertEquals("Calle 5", ((TextView) servicio.findViewById(R.id.txtDireccion)).getText().toString());
		assertEquals("Nombre\nJuan", ((TextView) servicio.findViewById(R.id.txtNombre)).getText().toString());
		assertEquals("Observación\nTimbre", ((TextView) servicio.findViewById(R.id.txtObservacion)).getText().toString());
		assertEquals("Ciudad\nRosario", ((TextView) servicio.findViewById(R.id.txtCiudad)).getText().toString());
		assertEquals("Fecha y hora\n2026-12-17 10:30:00", ((TextView) servicio.findViewById(R.id.txtFechaHora)).getText().toString());
		// hablado() starts the requested TtsService and completes its engine init, so the spoken
		// sentence is read only after the speech engine has started.
		assertEquals("Calle 5 de Rosario. Para Juan. Observación: Timbre", telefono.hablado());
	}

	@Test
	public void con_un_servicio_lo_informa_al_servidor() throws Exception
	{
		// con_servicio() stores an accepted service before login, so the 141 report is sent right
		// after ingresar(). Note that its field order (phone, then date) differs from 110.
		telefono.con_servicio();
		telefono.ingresar();
		assertEquals("141#" + Telefono.DNI + "#1#4444-5555#2026-12-17 10:30:00", telefono.recibido("141#"));
	}

	@Test
	public void rechazar_o_no_responder_contesta_no_y_to() throws Exception
	{
		telefono.parametros("disponible = 1");
		telefono.ingresar();
		recibir_servicio("77", 30, "AUTO");
		telefono.responder(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(RESPUESTA + "NO#55", telefono.recibido("110#"));
		assertEquals("0", telefono.parametro("tengo_servicio"));

		// With a 1-second window and no button pressed, the app itself sends TO. recibido() keeps
		// the main looper running so that timer can fire.
		AlertasActivity alerta = recibir_servicio("78", 1, "AUTO");
		assertEquals(RESPUESTA + "TO#55", telefono.recibido("110#"));
		telefono.esperar(alerta::isFinishing);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// la respuesta en el ultimo segundo no va seguida de un TO
		recibir_servicio("79", 1, "AUTO");
		// The NO is consumed by recibido(). The test then sleeps 1500 ms, past the 1 s timer, and
		// idles to run any late callback. esperar with 0 seconds scans the received list once
		// without blocking, so null means no TO followed.
		telefono.responder(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(RESPUESTA + "NO#55", telefono.recibido("110#"));
		Thread.sleep(1500);
		telefono.idle();
		Thread.sleep(200);
		assertNull(telefono.servidor.esperar("110#", 0));
	}

	@Test
	public void ocupado_rechaza_solo_el_automatico_y_el_repetido_se_ignora() throws Exception
	{
		// disponible = 2 is the busy state that the 107 tests also reach.
		telefono.parametros("disponible = 2");
		telefono.ingresar();
		// Clearing the shadow's dialog record means the null check below only sees dialogs opened
		// after this point.
		ShadowAlertDialog.reset();
		// In the busy state an AUTO assignment is refused with OC, and no dialog is shown.
		AlertasActivity alerta = recibir_servicio("77", 30, "AUTO");
		assertEquals(RESPUESTA + "OC#55", telefono.recibido("110#"));
		assertTrue(alerta.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A MANUAL assignment still shows the dialog while busy.
		recibir_servicio("78", 30, "MANUAL");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.reset();

		// A second 210 with the same command id 78 is dropped: the screen finishes without showing
		// a dialog.
		alerta = recibir_servicio("78", 30, "MANUAL");
		assertTrue(alerta.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pasa_a_ocupado_cerca_del_domicilio() throws Exception
	{
		telefono.con_servicio();
		CpMobileActivity menu = telefono.ingresar();
		// LATITUD is -124573/3600 ≈ -34.60361°, which is the service point stored by con_servicio.
		// The accuracy of 5 is passed as the fix's accuracy.
		telefono.posicion(Telefono.LATITUD, Telefono.LONGITUD, 5);
		// A null intent is passed, so the screen takes the service from parametros.
		VerServicioActivity servicio = telefono.abrir(VerServicioActivity.class, null);

		telefono.pulsar(servicio, R.string.ocupado);
		telefono.responder(AlertDialog.BUTTON_POSITIVE);
		// The last field is the destination zone; 0 means none was given.
		assertEquals("107#" + Telefono.DNI + "#2026-12-17 10:30:00#4444-5555#0", telefono.recibido("107#"));
		telefono.esperar(servicio::isFinishing);
		assertEquals("2", telefono.parametro("disponible"));
		assertEquals("0", telefono.parametro("tengo_servicio"));

		// volver() pauses and resumes the menu, which is how it picks up the state saved while the
		// other screen was on top.
		telefono.volver(menu);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnOcupadoPrincipal).getVisibility());
	}

	@Test
	public void no_pasa_a_ocupado_lejos_ni_sin_gps() throws Exception
	{
		telefono.con_servicio();
		telefono.ingresar();
		// -34.62° is about 0.0164° of latitude, roughly 1.8 km, from the service point.
		telefono.posicion(Telefono.LATITUD_LEJOS, Telefono.LONGITUD, 5);
		VerServicioActivity servicio = telefono.abrir(VerServicioActivity.class, null);

		telefono.pulsar(servicio, R.string.ocupado);
		assertEquals(servicio.getString(R.string.no_se_puede_ocupar), telefono.mensaje_del_dialogo());

		// With GPS switched off, the same button gives a different refusal.
		Shadows.shadowOf(telefono.location_manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		telefono.pulsar(servicio, R.string.ocupado);
		assertEquals(servicio.getString(R.string.debe_habilitar_gps), telefono.mensaje_del_dialogo());
	}

	@Test
	public void anota_la_zona_de_destino_si_existe() throws Exception
	{
		telefono.con_servicio();
		// This flag is set before login; the test then opens ZonaDeDestinoActivity directly.
		telefono.parametros("anotar_zona_destino = 1");
		telefono.ingresar();
		telefono.posicion(Telefono.LATITUD, Telefono.LONGITUD, 5);
		ZonaDeDestinoActivity destino = telefono.abrir(ZonaDeDestinoActivity.class, null);
		EditText zona = destino.findViewById(R.id.txtNumeroDeZona);

		zona.setText("9");
		telefono.pulsar(destino, R.string.destino);
		// Zone 9 is not in the server's zone list (1, 2, 3, 5, 7), so it answers 213#…#107#0. The
		// message arrives asynchronously, which is why esperar is used.
		assertEquals("107#" + Telefono.DNI + "#2026-12-17 10:30:00#4444-5555#9", telefono.recibido("107#"));
		telefono.esperar(() -> destino.getString(R.string.zona_no_existente).equals(telefono.mensaje_del_dialogo()));

		zona.setText("5");
		telefono.pulsar(destino, R.string.destino);
		// This read consumes the second 107 so it does not stay in the server's list.
		telefono.recibido("107#");
		telefono.esperar(destino::isFinishing);
		assertEquals("2", telefono.parametro("disponible"));
	}

	@Test
	public void el_mapa_deshabilitado_avisa() throws Exception
	{
		telefono.con_servicio();
		// The server is created but not started, so the login reply can carry ver_mapa_en_movil =
		// 0. Because servidor is then non-null, ingresar() does not build another one.
		telefono.iniciar_servidor().ver_mapa_en_movil = "0";
		telefono.servidor.iniciar();
		telefono.ingresar();
		VerServicioActivity servicio = telefono.abrir(VerServicioActivity.class, null);

		telefono.pulsar(servicio, R.string.mapa);
		assertEquals(servicio.getString(R.string.sin_mapa), telefono.toast());
	}

	@Test
	public void desde_el_menu_pide_servicio_negativo_y_ocupado_cerca() throws Exception
	{
		telefono.con_servicio();
		CpMobileActivity menu = telefono.ingresar();
		telefono.posicion(Telefono.LATITUD, Telefono.LONGITUD, 5);
		// A stored service makes the menu show the with-service layout.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.lytConServicio).getVisibility());

		telefono.pulsar(menu, R.string.servicio_negativo);
		telefono.responder(AlertDialog.BUTTON_POSITIVE);
		// Cancelling sends 111 with the coupon id 55 from con_servicio.
		assertEquals("111#" + Telefono.DNI + "#2026-12-17 10:30:00#4444-5555#55", telefono.recibido("111#"));
		telefono.esperar(() -> menu.getString(R.string.solicitud_de_servicio_negativo).equals(telefono.toast()));
		assertEquals("0", telefono.parametro("tengo_servicio"));
		assertEquals("1", telefono.parametro("disponible"));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnLibre).getVisibility());

		// The service is stored again and the layout is refreshed by hand, so the ocupado button
		// is visible before it is pressed.
		telefono.con_servicio();
		menu.actualizar_layout();
		telefono.pulsar(menu, R.string.ocupado);
		telefono.responder(AlertDialog.BUTTON_POSITIVE);
		assertEquals("107#" + Telefono.DNI + "#2026-12-17 10:30:00#4444-5555#0", telefono.recibido("107#"));
		telefono.esperar(() -> menu.findViewById(R.id.btnOcupadoPrincipal).getVisibility() == View.VISIBLE);
		assertEquals("2", telefono.parametro("disponible"));
	}

	@Test
	public void desde_el_menu_lejos_no_deja_cancelar_ni_ocupar() throws Exception
	{
		telefono.con_servicio();
		CpMobileActivity menu = telefono.ingresar();
		// Being far away blocks both cancelling and going busy from the menu, and each shows its
		// own dialog.
		telefono.posicion(Telefono.LATITUD_LEJOS, Telefono.LONGITUD, 5);

		telefono.pulsar(menu, R.string.servicio_negativo);
		assertEquals(menu.getString(R.string.no_se_puede_cancelar), telefono.mensaje_del_dialogo());
		telefono.pulsar(menu, R.string.ocupado);
		assertEquals(menu.getString(R.string.no_se_puede_ocupar), telefono.mensaje_del_dialogo());
	}

	@Test
	public void el_cliente_cancela_y_se_cierra_la_alerta_abierta() throws Exception
	{
		telefono.parametros("disponible = 1");
		telefono.ingresar();
		// A 3-second alert is left unanswered, and a service is stored so the cancel has something
		// to clear.
		AlertasActivity nuevo = recibir_servicio("77", 3, "AUTO");
		telefono.con_servicio();

		telefono.servidor.enviar("211#" + Telefono.DNI + "#Cancelado");
		AlertasActivity cancelado = telefono.abrir_pedida(AlertasActivity.class);
		assertEquals(cancelado.getString(R.string.servicio_cancelado), telefono.mensaje_del_dialogo());
		assertEquals("0", telefono.parametro("tengo_servicio"));
		// A cancel also empties the stored address, not only tengo_servicio.
		assertEquals("", telefono.parametro("direccion"));
		telefono.esperar(nuevo::isFinishing);

		// la alerta cerrada no contesta TO cuando se le acaba el tiempo
		Thread.sleep(3500);
		telefono.idle();
		Thread.sleep(200);
		assertNull(telefono.servidor.esperar("110#", 0));

		// ni cuando la cancelacion llega en su ultimo segundo
		AlertasActivity ultimo = recibir_servicio("78", 1, "AUTO");
		telefono.servidor.enviar("211#" + Telefono.DNI + "#Cancelado");
		telefono.abrir_pedida(AlertasActivity.class);
		Thread.sleep(1500);
		telefono.idle();
		Thread.sleep(200);
		assertTrue(ultimo.isFinishing());
		assertNull(telefono.servidor.esperar("110#", 0));

		// sin servicio, la pantalla del servicio se cierra sin fallar
		assertTrue(telefono.abrir(VerServicioActivity.class, null).isFinishing());
	}

	@Test
	public void el_operador_despacha_o_no_autoriza() throws Exception
	{
		telefono.con_servicio();
		telefono.ingresar();
		telefono.servidor.enviar("251#" + Telefono.DNI);
		AlertasActivity despacho = telefono.abrir_pedida(AlertasActivity.class);
		assertEquals(despacho.getString(R.string.despacho_el_operador), telefono.mensaje_del_dialogo());
		assertEquals("2", telefono.parametro("disponible"));
		assertEquals("0", telefono.parametro("tengo_servicio"));

		telefono.servidor.enviar("206#" + Telefono.DNI + "#Autorizado#True");
		// An authorized 206 opens an alert that finishes at once and leaves the busy state (2)
		// unchanged.
		assertTrue(telefono.abrir_pedida(AlertasActivity.class).isFinishing());
		assertEquals("2", telefono.parametro("disponible"));

		telefono.servidor.enviar("206#" + Telefono.DNI + "#No autorizado#False");
		telefono.abrir_pedida(AlertasActivity.class);
		// A refused 206 shows the server's own text and sets disponible to 0.
		assertEquals("No autorizado", telefono.mensaje_del_dialogo());
		assertEquals("0", telefono.parametro("disponible"));
	}
}
