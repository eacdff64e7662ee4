/*
 * Speaks the "Mensaje" extra through the platform text-to-speech engine in Spanish, unless
 * sesion.usar_tts is off.
 */
package cp.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Lee en voz alta el extra "Mensaje", salvo que sesion.usar_tts este apagado.
 */
public class TtsService extends Service implements TextToSpeech.OnInitListener
{
	private static final String TAG = "TtsService";
	private Sesion sesion = Sesion.getInstance();
	private TextToSpeech tts = null;
	private String mensaje = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Without the extra, the last stored message is kept and spoken again.
		if (intent != null && intent.getStringExtra("Mensaje") != null)
			mensaje = intent.getStringExtra("Mensaje");

		if (sesion.usar_tts)
		{
			// On the first start, speech waits for onInit. Later starts speak at once with the
			// existing engine.
			if (tts == null)
				tts = new TextToSpeech(this, this);
			else
				hablar();
		}
		return START_NOT_STICKY;
	}

	public void onInit(int estado)
	{
		if (estado != TextToSpeech.SUCCESS)
		{
			Log.d(TAG, "No se pudo iniciar el TTS");
			return;
		}

		// A missing or unsupported Spanish voice sets tts_instalado to false and nothing is
		// spoken.
		int idioma = tts.setLanguage(new Locale("es"));
		if (idioma == TextToSpeech.LANG_MISSING_DATA || idioma == TextToSpeech.LANG_NOT_SUPPORTED)
		{
			sesion.tts_instalado = false;
			Log.d(TAG, "Faltan los datos del idioma del TTS");
		}
		else
		{
			sesion.tts_instalado = true;
			hablar();
		}
	}

	private void hablar()
	{
		// QUEUE_FLUSH cuts off anything still being spoken.
		tts.speak(mensaje, TextToSpeech.QUEUE_FLUSH, null, TAG);
	}

	@Override
	public void onDestroy()
	{
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();
	}
}
