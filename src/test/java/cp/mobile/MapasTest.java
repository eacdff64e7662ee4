/*
 * Tests the configuration screen, the download and display of map tiles, the map the server draws,
 * the check on downloaded updates, and the background tasks that delete and unzip files while
 * reporting progress. Values saved in configuration are read back as stored parameters, and a
 * later login runs with them. The map tests use Telefono to log in, set a service and a mobile
 * position, and download tiles. Their assertions count child views and read scroll offsets, where
 * the negated scroll is a position on screen. Progreso and Respuestas record the progress values
 * and listener results of BorrarArchivo and DescomprimirArchivo, and the last two tests poll until
 * a result arrives.
 */
package cp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MapasTest
{
	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void configuracion_guarda_lo_que_usa_el_proximo_login() throws Exception
	{
		// The screen opens with the test defaults: the loopback first IP, the rule's port and
		// anotar-en-zona checked.
		ConfiguracionActivity configuracion = telefono.abrir(ConfiguracionActivity.class, null);
		EditText puerto = configuracion.findViewById(R.id.txtPuerto);
		assertEquals("127.0.0.1", ((EditText) configuracion.findViewById(R.id.txtPrimeraIp)).getText().toString());
		assertEquals(String.valueOf(telefono.puerto), puerto.getText().toString());
		assertTrue(((CheckBox) configuracion.findViewById(R.id.chbPermitirAnotarEnZona)).isChecked());

		// un puerto vacio deja el que estaba, y lo demas se guarda
		puerto.setText("");
		((EditText) configuracion.findViewById(R.id.txtTiempoEnEnviarPosicion)).setText("15");
		// Saving with an empty port keeps the stored port, while the 15 typed into
		// tiempo_en_enviar_posicion is saved.
		telefono.pulsar(configuracion, R.string.guardar);
		assertEquals(String.valueOf(telefono.puerto), telefono.parametro("puerto"));
		assertEquals("15", telefono.parametro("tiempo_en_enviar_posicion"));

		configuracion = telefono.abrir(ConfiguracionActivity.class, null);
		// Binding port 0 makes the system pick a free port; the socket is closed at once, leaving
		// only the number.
		try (ServerSocket libre = new ServerSocket(0))
		{
			telefono.puerto = libre.getLocalPort();
		}
		((EditText) configuracion.findViewById(R.id.txtPuerto)).setText(String.valueOf(telefono.puerto));
		((EditText) configuracion.findViewById(R.id.txtSegundaIp)).setText("127.0.0.2");
		((EditText) configuracion.findViewById(R.id.txtTiempoEnEnviarPosicion)).setText("10");
		((CheckBox) configuracion.findViewById(R.id.chbPermitirAnotarEnZona)).setChecked(false);
		((CheckBox) configuracion.findViewById(R.id.chbAnotarZonaDestino)).setChecked(true);
		((CheckBox) configuracion.findViewById(R.id.chbPermitirEditarMensaje)).setChecked(false);
		// A full save finishes the screen and stores each checkbox as "1" or "0".
		telefono.pulsar(configuracion, R.string.guardar);
		assertTrue(configuracion.isFinishing());
		assertEquals("127.0.0.2", telefono.parametro("segunda_ip"));
		assertEquals("10", telefono.parametro("tiempo_en_enviar_posicion"));
		assertEquals("0", telefono.parametro("permitir_anotar_en_zona"));
		assertEquals("1", telefono.parametro("anotar_zona_destino"));
		assertEquals("0", telefono.parametro("permitir_editar_mensaje"));

		// The login that follows runs with the settings just saved and must still deliver a 100
		// line with the DNI.
		telefono.ingresar();
		telefono.recibido("100#" + Telefono.DNI);
	}

	@Test
	public void obtener_mapa_borra_baja_y_descomprime() throws Exception
	{
		// A tile planted before the download must be gone afterwards, which shows that the old
		// maps folder is cleared.
		File viejo = new File(Sesion.getInstance().ruta_at + "mapas/1/1/1.png");
		viejo.getParentFile().mkdirs();
		viejo.createNewFile();
		telefono.iniciar_servidor().iniciar();

		telefono.bajar_mapas();
		assertFalse(viejo.exists());
		// The zip itself does not remain once it has been unpacked.
		assertFalse(new File(Sesion.getInstance().ruta_at + "mapas.zip").exists());
		// The expected file is the zoom-16 tile that holds the server's position, stored as
		// mapas/zoom/x/y.png.
		int[] tile = new Map(0, 0).obtener_tile(16, telefono.servidor.latitud, telefono.servidor.longitud);
		assertTrue(new File(Sesion.getInstance().ruta_at + "mapas/16/" + tile[0] + "/" + tile[1] + ".png").isFile());
	}

	@Test
	public void obtener_mapa_sin_servidor_muestra_el_error() throws Exception
	{
		ConfiguracionActivity configuracion = telefono.abrir(ConfiguracionActivity.class, null);
		telefono.pulsar(configuracion, R.string.obtener_mapa);
		telefono.responder(AlertDialog.BUTTON_POSITIVE);
		// The failure comes from background work, so the test polls the dialog until its message
		// starts with the download error.
		telefono.esperar(() -> telefono.mensaje_del_dialogo().startsWith("Error al descargar el archivo"));
	}

	@Test
	public void el_mapa_muestra_los_tiles_la_casa_el_movil_y_la_linea() throws Exception
	{
		// The service point is at LATITUD and the mobile is set 0.003 degrees north of it, so the
		// map has two distinct points.
		telefono.con_servicio();
		telefono.ingresar();
		telefono.bajar_mapas();
		telefono.posicion(Telefono.LATITUD + 0.003, Telefono.LONGITUD, 5);
		VerServicioActivity servicio = telefono.abrir(VerServicioActivity.class, null);
		telefono.pulsar(servicio, R.string.mapa);
		MapaActivity mapa = telefono.abrir_pedida(MapaActivity.class);

		FrameLayout contenedor = mapa.findViewById(R.id.lytContainer);
		RelativeLayout grilla = (RelativeLayout) contenedor.getChildAt(0);
		// 5 x 5 tiles, la linea debajo de los iconos, la casa y el movil
		assertEquals(28, grilla.getChildCount());
		assertTrue(grilla.getChildAt(0) instanceof ImageView);
		assertTrue(grilla.getChildAt(25) instanceof DibujarLinea);
		LinearLayout casa = (LinearLayout) grilla.getChildAt(26);
		LinearLayout movil = (LinearLayout) grilla.getChildAt(27);
		// el movil esta al norte de la casa: mas arriba en el mapa
		assertTrue(-movil.getScrollY() < -casa.getScrollY());
		assertEquals(casa.getScrollX(), movil.getScrollX(), 1);

		// al girar, el punto medio queda en el centro de la pantalla girada
		int antes_x = contenedor.getScrollX(), antes_y = contenedor.getScrollY();
		// The portrait width and height are read before rotating, to compute the expected shift.
		int ancho = mapa.getWindowManager().getDefaultDisplay().getWidth(), alto = mapa.getWindowManager().getDefaultDisplay().getHeight();
		RuntimeEnvironment.setQualifiers("+land");
		// el Display recuerda su tamano unos milisegundos
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		mapa.onConfigurationChanged(mapa.getResources().getConfiguration());
		// Swapping the sides moves the screen centre by half their difference. For example, 320
		// wide and 470 high shifts scroll x by (320 - 470) / 2 = -75 and scroll y by +75.
		assertEquals(antes_x + (ancho - alto) / 2, contenedor.getScrollX());
		assertEquals(antes_y + (alto - ancho) / 2, contenedor.getScrollY());

		View primer_tile = grilla.getChildAt(0);
		int x = contenedor.getScrollX();
		// The drag moves right by the current scroll plus 10, which would take scroll x to -10.
		// The map must instead rebuild its grid, so the first tile is a new view, scroll stays
		// non-negative and the count is still 28.
		arrastrar(mapa, 100, 100, 100 + x + 10, 100);
		assertTrue(contenedor.getScrollX() >= 0);
		assertNotSame(primer_tile, grilla.getChildAt(0));
		assertEquals(28, grilla.getChildCount());
	}

	/**
	 * Sends down, move and up events 10 ms apart, then idles the looper so the drag handlers
	 * finish before the assertions run.
	 */
	private void arrastrar(MapaActivity mapa, int x1, int y1, int x2, int y2)
	{
		long t = SystemClock.uptimeMillis();
		mapa.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		mapa.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
		mapa.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
		telefono.idle();
	}

	@Test
	public void sin_tiles_pide_el_mapa_al_servidor_o_avisa() throws Exception
	{
		telefono.con_servicio();
		telefono.ingresar();
		// With no mobile position yet, the map closes at once and shows the sin_mapa_servidor
		// toast.
		MapaActivity sin_movil = telefono.abrir(MapaActivity.class, null);
		assertTrue(sin_movil.isFinishing());
		assertEquals(sin_movil.getString(R.string.sin_mapa_servidor), telefono.toast());

		telefono.posicion(Telefono.LATITUD + 0.003, Telefono.LONGITUD, 5);
		// With a position but no tiles on disk, MapaActivity finishes and starts
		// MapaServidorActivity in its place.
		assertTrue(telefono.abrir(MapaActivity.class, null).isFinishing());
		MapaServidorActivity servidor = telefono.abrir_pedida(MapaServidorActivity.class);
		// The 232 request carries the DNI and ends with the mobile's latitude and longitude.
		assertTrue(telefono.recibido("232#" + Telefono.DNI + "#").endsWith("#" + (Telefono.LATITUD + 0.003) + "#" + Telefono.LONGITUD));
		// Polls until the image from the server has been set as the frame background.
		telefono.esperar(() -> ((FrameLayout) servidor.findViewById(R.id.frame_mapa)).getBackground() != null);
		// el icono del movil se ubica en la siguiente vuelta de su hilo
		Thread.sleep(1100);
		telefono.idle();

		FrameLayout imagen = servidor.findViewById(R.id.frame_mapa);
		View casa = imagen.getChildAt(0);
		View movil = imagen.getChildAt(1);
		// The frame width bounds both axes in the check below.
		int lado = imagen.getLayoutParams().width;
		// los dos iconos dentro de la imagen, el movil mas arriba
		for (View icono : new View[] { casa, movil })
		{
			// Each icon's position inside the image is 18 minus its scroll, and it must lie
			// strictly between 0 and the side.
			int x = -(icono.getScrollX() - 18), y = -(icono.getScrollY() - 18);
			assertTrue(x > 0 && x < lado && y > 0 && y < lado);
		}
		assertTrue(-movil.getScrollY() < -casa.getScrollY());
	}

	@Test
	public void el_mapa_del_servidor_rechazado_se_cierra() throws Exception
	{
		telefono.con_servicio();
		telefono.ingresar();
		MapaServidorActivity servidor = telefono.abrir(MapaServidorActivity.class, null);
		telefono.recibido("232#");
		// After the 232 request is seen, the screen must finish on its own and show the failure
		// toast.
		telefono.esperar(servidor::isFinishing);
		assertEquals("No se pudo mostrar el mapa", telefono.toast());
	}

	@Test
	public void la_actualizacion_con_otra_firma_se_borra() throws Exception
	{
		try (ServerSocket libre = new ServerSocket(0))
		{
			// The download port is one that was found free and then released before the server
			// starts.
			telefono.iniciar_servidor().puerto_descarga = String.valueOf(libre.getLocalPort());
		}
		telefono.servidor.iniciar();
		CpMobileActivity menu = telefono.ingresar();

		// The update error toast appears some time after login, so it is polled for. Afterwards no
		// CpMobile.apk may be left.
		telefono.esperar(() -> menu.getString(R.string.error_actualizacion).equals(telefono.toast()));
		assertFalse(new File(Sesion.getInstance().ruta_cpmobile + "CpMobile.apk").exists());
	}

	/** Un ProgressDialog que recuerda cada avance. */
	static class Progreso extends ProgressDialog
	{
		/**
		 * Holds each setProgress value in call order, so tests can check that it never goes down
		 * and what the last value is.
		 */
		List<Integer> avances = new ArrayList<Integer>();

		Progreso()
		{
			super(org.robolectric.RuntimeEnvironment.getApplication());
		}

		@Override
		public void setProgress(int valor)
		{
			// Only records the value without calling super, so the dialog's own progress never
			// changes.
			avances.add(valor);
		}
	}

	/**
	 * Keeps the result of whichever callback fired last. Null means no callback yet, and the tests
	 * poll on that.
	 */
	static class Respuestas implements MiListener
	{
		String respuesta;

		public void listener_respuesta_borrar(String r) { respuesta = r; }
		public void listener_respuesta_descargar(String r) { respuesta = r; }
		public void listener_respuesta_descomprimir(String r) { respuesta = r; }
	}

	@Test
	public void borrar_avanza_hasta_100_en_carpetas_anidadas() throws Exception
	{
		File raiz = new File(Sesion.getInstance().ruta_at, "mapas");
		for (String archivo : new String[] { "12/1/1.png", "12/1/2.png", "12/2/1.png", "13/x" })
		{
			new File(raiz, archivo).getParentFile().mkdirs();
			new File(raiz, archivo).createNewFile();
		}
		// The tree holds four files and five folders below the root, counting the empty folder 14.
		new File(raiz, "14").mkdirs();
		Progreso progreso = new Progreso();
		Respuestas respuestas = new Respuestas();
		BorrarArchivo borrar = new BorrarArchivo(raiz.getPath(), progreso);
		borrar.set_listener(respuestas);
		borrar.execute();
		telefono.esperar(() -> respuestas.respuesta != null);

		// The listener receives an empty string when the task succeeds.
		assertEquals("", respuestas.respuesta);
		assertFalse(raiz.exists());
		// Nine values are expected, matching the four files plus the five folders below the root.
		assertEquals(9, progreso.avances.size());
		for (int i = 1; i < progreso.avances.size(); i++)
			assertTrue(progreso.avances.get(i) >= progreso.avances.get(i - 1));
		assertEquals(100, (int) progreso.avances.get(8));
	}

	@Test
	public void descomprime_carpetas_y_archivos() throws Exception
	{
		File zip = new File(Sesion.getInstance().ruta_at, "prueba.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream salida = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// Two folders have entries of their own, but mapas/16/6 has none, so extraction must
			// create missing parent folders itself.
			salida.putNextEntry(new ZipEntry("mapas/"));
			salida.putNextEntry(new ZipEntry("mapas/15/3/"));
			salida.putNextEntry(new ZipEntry("mapas/15/3/4.png"));
			salida.write("tile".getBytes());
			salida.putNextEntry(new ZipEntry("mapas/16/6/8.png"));
			salida.write("otro".getBytes());
		}
		File destino = new File(Sesion.getInstance().ruta_at, "destino");
		Progreso progreso = new Progreso();
		Respuestas respuestas = new Respuestas();
		DescomprimirArchivo descomprimir = new DescomprimirArchivo(zip.getPath(), destino.getPath(), progreso);
		descomprimir.set_listener(respuestas);
		descomprimir.execute();
		telefono.esperar(() -> respuestas.respuesta != null);

		assertEquals("", respuestas.respuesta);
		assertEquals("tile", new String(java.nio.file.Files.readAllBytes(new File(destino, "mapas/15/3/4.png").toPath())));
		assertEquals("otro", new String(java.nio.file.Files.readAllBytes(new File(destino, "mapas/16/6/8.png").toPath())));
		// Only the last progress value is fixed, and it must be 100.
		assertEquals(100, (int) progreso.avances.get(progreso.avances.size() - 1));
	}
}
