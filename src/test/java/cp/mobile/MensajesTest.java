/*
 * Tests messaging and voice features after a Telefono login: the message list and quick replies,
 * reading messages aloud, asking to install speech data, the request to talk with base, and
 * sending recorded audio. Messages are inserted straight into the mensajes table and the screens
 * read them back. Outgoing traffic is checked as '#'-separated lines with code 104 for text, 106
 * for the talk request and 133 for voice; the incoming 204 line is sent by the server.
 */
package cp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MensajesTest
{
	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void lista_los_mensajes_y_envia_un_mensaje_rapido() throws Exception
	{
		telefono.ingresar();
		telefono.bd.ejecutar_sql(telefono.app, "INSERT INTO mensajes (mensaje, remitente, fecha_hora, usuario) VALUES "
				+ "('Pase por la base', 'Operador', '2026-12-17 09:00:00', ?)", Telefono.DNI);
		MensajesActivity mensajes = telefono.abrir(MensajesActivity.class, null);
		LinearLayout lista = mensajes.findViewById(R.id.lytMensajes);
		assertEquals(1, lista.getChildCount());
		// Each entry shows the text and then the date reformatted as day/month/year.
		assertTrue(((TextView) lista.getChildAt(0)).getText().toString().endsWith("Pase por la base\n17/12/2026 09:00:00"));

		Spinner rapidos = mensajes.findViewById(R.id.cmbMensajesRapidos);
		// There are five quick replies. Selecting index 1 only copies its text into the input
		// after idle lets the selection listener run.
		assertEquals(5, rapidos.getCount());
		rapidos.setSelection(1);
		telefono.idle();
		EditText texto = mensajes.findViewById(R.id.txtEnviarMensaje);
		assertEquals("Estoy en camino", texto.getText().toString());

		telefono.pulsar(mensajes, R.string.enviar);
		// The text goes out as code 104, the DNI and the text.
		assertEquals("104#" + Telefono.DNI + "#Estoy en camino", telefono.recibido("104#"));
		telefono.esperar(() -> "Ha enviado el mensaje".equals(telefono.toast()));
		// The sent message is also stored locally with remitente Chofer.
		assertEquals(1, telefono.bd.obtener_registros(mensajes, "SELECT * FROM mensajes WHERE remitente = 'Chofer' AND mensaje = 'Estoy en camino'").size());
		// un texto con marcas se muestra tal cual
		telefono.bd.ejecutar_sql(telefono.app, "INSERT INTO mensajes (mensaje, remitente, fecha_hora, usuario) VALUES "
				+ "('<img src=''x''>Venga <b>ya</b>', 'Operador', '2026-12-17 09:05:00', ?)", Telefono.DNI);
		// Waits past the list's refresh period so its thread reloads. The list then holds the
		// first message, the sent one and the new one.
		Thread.sleep(2100);
		telefono.idle();
		assertEquals(3, lista.getChildCount());
		// The markup is shown as literal text; the doubled SQL quotes are stored as single quotes.
		assertTrue(((TextView) lista.getChildAt(2)).getText().toString().contains("<img src='x'>Venga <b>ya</b>"));
	}

	@Test
	public void lee_en_voz_alta_el_mensaje_tocado_y_el_ultimo() throws Exception
	{
		telefono.parametros("permitir_editar_mensaje = 0");
		telefono.ingresar();
		telefono.bd.ejecutar_sql(telefono.app, "INSERT INTO mensajes (mensaje, remitente, fecha_hora, usuario) VALUES "
				+ "('Primero', 'Operador', datetime(), ?), ('Segundo', 'Operador', datetime(), ?)", Telefono.DNI, Telefono.DNI);
		MensajesActivity mensajes = telefono.abrir(MensajesActivity.class, null);
		// With permitir_editar_mensaje at 0, the input field cannot take focus.
		assertFalse(mensajes.findViewById(R.id.txtEnviarMensaje).isFocusable());

		((LinearLayout) mensajes.findViewById(R.id.lytMensajes)).getChildAt(0).performClick();
		// Tapping an entry speaks its text, which is read back through telefono.hablado.
		assertEquals("Primero", telefono.hablado());

		telefono.pulsar(mensajes, R.string.escuchar_ultimo);
		// The listen-to-last button speaks the most recently inserted message.
		assertEquals("Segundo", telefono.hablado());
	}

	@Test
	public void sin_los_datos_del_idioma_pide_instalarlos() throws Exception
	{
		// After the shadow speech engine is reset, the alert speaks nothing and tts_instalado
		// stays false.
		ShadowTextToSpeech.reset();
		CpMobileActivity menu = telefono.ingresar();
		// A 204 line from the server with a text opens the alerts screen.
		telefono.servidor.enviar("204#" + Telefono.DNI + "#Pase por la base");
		telefono.abrir_pedida(AlertasActivity.class);
		assertNull(telefono.hablado());
		assertFalse(Sesion.getInstance().tts_instalado);

		telefono.volver(menu);
		// Back on the menu, the missing language data leads to the intent that installs it.
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(telefono.app).getNextStartedActivity().getAction());
	}

	@Test
	public void pide_hablar_con_base_o_avisa_que_no_hay_voz() throws Exception
	{
		// Voice messages are set to 2 on the fake server before it starts. With that value the
		// button asks for confirmation and then sends 106.
		telefono.iniciar_servidor().habilitar_mensaje_de_voz = "2";
		telefono.servidor.iniciar();
		CpMobileActivity menu = telefono.ingresar();

		telefono.pulsar(menu, R.string.hablar_con_base);
		telefono.responder(AlertDialog.BUTTON_POSITIVE);
		assertEquals("106#" + Telefono.DNI, telefono.recibido("106#"));
		telefono.esperar(() -> menu.getString(R.string.llamar_al_operador).equals(telefono.toast()));

		// Changing the session field directly, with no new login, switches the button to the
		// no-voice toast.
		Sesion.getInstance().habilitar_mensaje_de_voz = "0";
		telefono.pulsar(menu, R.string.hablar_con_base);
		assertEquals(menu.getString(R.string.sin_mensajes_de_voz), telefono.toast());
	}

	@Test
	public void manda_la_voz_grabada_al_soltar_el_boton() throws Exception
	{
		CpMobileActivity menu = telefono.ingresar();
		telefono.pulsar(menu, R.string.hablar_con_base);
		HablarActivity hablar = telefono.abrir_pedida(HablarActivity.class);
		TextView boton = hablar.findViewById(R.id.btnHablar);

		// Pressing starts the recorder. The test then writes its own bytes to the output path the
		// shadow recorder reports.
		boton.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		// lo que graba el microfono
		byte[] voz = "audio AMR del chofer".getBytes();
		try (FileOutputStream grabado = new FileOutputStream(shadowOf(Sesion.getInstance().mRecorder).getOutputPath()))
		{
			grabado.write(voz);
		}
		// Releasing the button sends 133 with the DNI and the recorded bytes in Base64.
		boton.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));

		assertEquals("133#" + Telefono.DNI + "#" + Base64.encodeBase64String(voz), telefono.recibido("133#"));
	}
}
