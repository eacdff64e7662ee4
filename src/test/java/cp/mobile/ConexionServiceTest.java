/*
 * End-to-end Robolectric tests. A Telefono rule logs in against a test server and drives the app
 * through server messages, button presses, location fixes and accelerometer events. The tests
 * check that a reply updates the screen that waits for it. They check that codes 204, 201 and 233
 * open or update the matching screens and stored parameters. A dropped connection must show the
 * connecting screen and resend the queued panic. Panic must be held back only when the driver is
 * free without a service, positions must reach the server as 101, and a sharp accelerometer
 * reading must report a possible crash.
 */
package cp.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConexionServiceTest
{
	/**
	 * JUnit makes a new test-class instance per test method, so each test gets its own Telefono.
	 */
	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void la_respuesta_llega_a_la_pantalla_que_la_espera() throws Exception
	{
		// With disponible = 1 before login, the menu shows the Libre button.
		telefono.parametros("disponible = 1");
		CpMobileActivity menu = telefono.ingresar();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnLibre).getVisibility());

		telefono.pulsar(menu, R.string.libre);
		telefono.responder(AlertDialog.BUTTON_POSITIVE);

		// recibido returns the message the server got that starts with the given prefix.
		telefono.recibido("105#" + Telefono.DNI);
		// After the reply, the toast reports the vehicle busy, and disponible is stored as 0.
		telefono.esperar(() -> menu.getString(R.string.movil_ocupado).equals(telefono.toast()));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnFueraDeServicio).getVisibility());
		assertEquals("0", telefono.parametro("disponible"));
	}

	@Test
	public void un_mensaje_del_operador_abre_su_alerta_y_se_guarda() throws Exception
	{
		telefono.ingresar();
		// Code 204 falls into the default branch of procesar_mensaje, so the alerts screen opens.
		telefono.servidor.enviar("204#" + Telefono.DNI + "#Pase por la base");

		// abrir_pedida returns the activity the app asked to start.
		AlertasActivity alerta = telefono.abrir_pedida(AlertasActivity.class);
		assertEquals("Pase por la base", telefono.mensaje_del_dialogo());
		assertEquals("Pase por la base", telefono.parametro("ultimo_mensaje"));
		assertEquals(1, telefono.bd.obtener_registros(alerta, "SELECT * FROM mensajes WHERE remitente = 'Operador'").size());
		// The spoken text is the generic notice, not the message itself.
		assertEquals(alerta.getString(R.string.tiene_un_nuevo_mensaje), telefono.hablado());
	}

	@Test
	public void el_estado_de_zonas_llega_a_su_pantalla() throws Exception
	{
		telefono.parametros("disponible = 1");
		telefono.ingresar();
		EstadoDeZonasActivity zonas = telefono.abrir(EstadoDeZonasActivity.class, null);

		// The fields after the DNI are the current zone, requested zones, vehicles per zone and
		// heading. Code 201 stores the first three and the heading goes to Sesion.rumbo.
		telefono.servidor.enviar("201#" + Telefono.DNI + "#Zona 5 - Posicion 2#5(3) | 7(1)#5(4) | 7(2)#Hacia el norte");
		telefono.esperar(() -> "Hacia el norte".equals(Sesion.getInstance().rumbo));
		// A real sleep followed by an idle lets the zones screen's pending work run before the
		// table is read.
		Thread.sleep(1100);
		telefono.idle();

		assertEquals("Zona 5 - Posicion 2", telefono.parametro("zona_actual"));
		assertEquals("5", texto(zonas.tabla, 1, 0));
		assertEquals("2", texto(zonas.tabla, 1, 1));
		assertEquals("7", texto(zonas.tabla, 4, 0));
		assertEquals("1", texto(zonas.tabla, 4, 1));
		assertEquals("2", texto(zonas.tabla, 7, 1));
		assertEquals("Hacia el norte", texto(zonas.tabla_rumbo, 1, 0));

		// actualizar vuelve a dibujar con lo que hay ahora
		telefono.parametros("zonas_pedidas = '', cant_mov_por_zona = ''");
		telefono.pulsar(zonas, R.string.actualizar);
		assertEquals(2, zonas.tabla.getChildCount());
	}

	/**
	 * This throws ClassCastException if the cell is not a TextView inside a TableRow.
	 */
	private String texto(TableLayout tabla, int fila, int columna)
	{
		return ((TextView) ((TableRow) tabla.getChildAt(fila)).getChildAt(columna)).getText().toString();
	}

	@Test
	public void la_voz_de_la_base_abre_hablar_y_se_escucha() throws Exception
	{
		telefono.ingresar();
		// The bytes are not real audio. They are only written to a file and handed to the player.
		byte[] voz = "audio AMR de la base".getBytes();
		// The last field 0 keeps the talk screen open. The later call with 1 closes it while
		// playback continues.
		telefono.servidor.enviar("233#" + Telefono.DNI + "#" + Base64.encodeBase64String(voz) + "#0");

		telefono.abrir_pedida(HablarActivity.class);
		// The main looper is advanced 1.6 s so the screen's delayed steps run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

		Sesion sesion = Sesion.getInstance();
		File recibido = new File(sesion.ruta_cpmobile + "mensaje_base.amr");
		assertArrayEquals(voz, Files.readAllBytes(recibido.toPath()));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sesion.mPlayer).getState());
		assertEquals(DataSource.toDataSource(recibido.getPath()), shadowOf(sesion.mPlayer).getDataSource());

		// solo para escuchar: sin pantalla, se cierra y la voz sigue sonando
		telefono.servidor.enviar("233#" + Telefono.DNI + "#" + Base64.encodeBase64String(voz) + "#1");
		HablarActivity escuchar = telefono.abrir_pedida(HablarActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertTrue(escuchar.isFinishing());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sesion.mPlayer).getState());
		assertEquals(DataSource.toDataSource(recibido.getPath()), shadowOf(sesion.mPlayer).getDataSource());
	}

	@Test
	public void se_corta_la_conexion_y_vuelve() throws Exception
	{
		telefono.ingresar();
		// Stopping the server sends the service into reconectar, which opens the connecting
		// screen.
		telefono.servidor.detener();
		telefono.abrir_pedida(ConectandoActivity.class);

		// sin conexion, el panico queda esperando
		EstadoDeGPSActivity gps = telefono.abrir(EstadoDeGPSActivity.class, null);
		// While disconnected, the panic code 114 is held in mensaje_sin_enviar instead of being
		// sent.
		gps.activar_panico(null);
		assertEquals("114#" + Telefono.DNI, Conexion.getInstance().mensaje_sin_enviar);

		// Once a new server is up, the reconnect login is checked to end in "#1". The held 114 is
		// then resent, and the connecting screen finishes through the Cerrar extra.
		telefono.iniciar_servidor().iniciar();
		assertTrue(telefono.recibido("100#" + Telefono.DNI).endsWith("#1"));
		telefono.recibido("114#" + Telefono.DNI);
		assertTrue(telefono.abrir_pedida(ConectandoActivity.class).isFinishing());
	}

	@Test
	public void sin_conexion_salir_cierra_la_aplicacion() throws Exception
	{
		telefono.ingresar();
		telefono.servidor.detener();
		ConectandoActivity conectando = telefono.abrir_pedida(ConectandoActivity.class);

		// Salir on the connecting screen ends the session, finishes the menu and stops
		// ConexionService.
		telefono.pulsar(conectando, R.string.salir);
		assertTrue(conectando.isFinishing());
		CpMobileActivity cerrar = telefono.abrir_pedida(CpMobileActivity.class);
		assertTrue(cerrar.isFinishing());
		assertFalse(Sesion.getInstance().tengo_sesion);
		assertEquals(ConexionService.class.getName(), shadowOf(telefono.app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void el_panico_se_envia_salvo_libre_sin_servicio() throws Exception
	{
		telefono.parametros("disponible = 1");
		CpMobileActivity menu = telefono.ingresar();
		EstadoDeGPSActivity gps = telefono.abrir(EstadoDeGPSActivity.class, null);
		Button panico = gps.findViewById(R.id.btnActivarPanico);

		// Free with no service, pressing panic sends nothing and panico_activado stays 0.
		telefono.pulsar(gps, R.string.panico);
		assertEquals("0", telefono.parametro("panico_activado"));

		telefono.con_servicio();
		// With a service, panic sends 114, stores 1, and the button turns orange once the looper
		// runs.
		telefono.pulsar(gps, R.string.panico);
		assertEquals("114#" + Telefono.DNI, telefono.recibido("114#"));
		assertEquals("1", telefono.parametro("panico_activado"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		telefono.esperar(() -> panico.getCurrentTextColor() == Color.parseColor("#ed9613"));

		// el panico termina con la sesion: en la proxima se envia otra vez
		telefono.parametros("tengo_servicio = 0, disponible = 0");
		telefono.pulsar(menu, R.string.salir);
		telefono.responder(AlertDialog.BUTTON_POSITIVE);
		telefono.recibido("120#" + Telefono.DNI);
		telefono.ingresar();
		telefono.pulsar(telefono.abrir(EstadoDeGPSActivity.class, null), R.string.panico);
		telefono.recibido("114#" + Telefono.DNI);
	}

	@Test
	public void la_posicion_llega_al_gps_y_al_servidor() throws Exception
	{
		// An interval of 1 s lets the position thread send within the test's wait.
		telefono.parametros("tiempo_en_enviar_posicion = 1");
		telefono.ingresar();
		EstadoDeGPSActivity gps = telefono.abrir(EstadoDeGPSActivity.class, null);
		telefono.posicion(-34.6, -58.38, 5);

		// No speed or heading is set by the fix, so the message carries 0.0 and 0.
		assertEquals("101#" + Telefono.DNI + "#-34.6#-58.38#0.0#0", telefono.recibido("101#"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(gps.getString(R.string.latitud) + ": -34.6", ((TextView) gps.findViewById(R.id.txtLatitud)).getText().toString());
		assertEquals(gps.getString(R.string.estado) + ": " + gps.getString(R.string.conectado),
				((TextView) gps.findViewById(R.id.txtEstadoGPS)).getText().toString());
		assertEquals(gps.getString(R.string.habilitado), ((TextView) gps.findViewById(R.id.txtGPSProvider)).getText().toString());
		assertTrue(Posicion.getInstance().gps_funcionando);
	}

	@Test
	public void un_choque_del_acelerometro_avisa_al_operador() throws Exception
	{
		telefono.ingresar();
		AcelerometroService acelerometro = telefono.iniciar_pedido(AcelerometroService.class);
		SensorManager sensores = (SensorManager) telefono.app.getSystemService(android.content.Context.SENSOR_SERVICE);
		Sensor sensor = sensores.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// quieto y parado, a 20 eventos por segundo: no hay aviso
		for (int i = 0; i < 5; i++)
			acelerometro.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] { 0, 9.8f, 0 }).setTimestamp(i * 50000000L).build());
		telefono.idle();
		assertTrue(Sesion.getInstance().mostrar_aviso);

		// This reading has a magnitude of sqrt(900+1600+25), about 50.2 m/s². Sent through the
		// sensor manager, it makes the app send 231 and show the crash alert.
		shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { 30, 40, 5 }).setTimestamp(250000000L).build());
		telefono.idle();

		telefono.recibido("231#" + Telefono.DNI);
		telefono.abrir_pedida(AlertasActivity.class);
		assertEquals("Se le informó al operador que se ha detectado un posible choque", telefono.mensaje_del_dialogo());

		// detenido, deja de escuchar el acelerometro
		acelerometro.onDestroy();
		assertFalse(shadowOf(sensores).hasListener(acelerometro));
	}
}
