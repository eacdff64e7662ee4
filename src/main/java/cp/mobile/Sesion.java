package cp.mobile;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

/**
 * Process-wide singleton whose public fields are read and written directly by the activities.
 */
public class Sesion {
	// Singleton
	private static Sesion instance = null;
	
	// Usuario
	public boolean tengo_sesion = false;
	public String usuario = "";
	public String password = "";
	public String ultimo_id_mensaje = "";
	
	// Ultimo mensaje de voz
	public String ultimo_id_mensaje_de_voz = "";

	// Flag Actualizar menu
	public boolean actualizar_menu = false;
	
	// Mostrar aviso
	public boolean mostrar_aviso = true;
	
	// Actualizar zonas
	public boolean actualizar_estado_de_zonas = false;
	
	// Para saber si el TTS esta instalado y si se puede usar
	public boolean tts_instalado = true;
	
	// Para que se muestre el splash al principio
	public boolean mostrar_splash = true;

	// Para habilitar el mapa en movil
	public String ver_mapa_en_movil = "0";
	
	// Para habilitar el mensaje de voz
	public String habilitar_mensaje_de_voz = "0";
	
	// Archivo de voz
	public String archivo_de_voz = "";
	
	// MediaPlayer para reproducir el archivo
	public MediaPlayer mPlayer = null;
	
	// Grabador
	public MediaRecorder mRecorder = null;
	
	// Utilizar el TTS
	public boolean usar_tts = true;
	
	// Rutas en el almacenamiento externo
	public String ruta_at = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Airtrack/";
	/**
	 * Built from ruta_at, so it must stay declared after it. Java initialises fields in textual
	 * order and rejects forward references.
	 */
	public String ruta_cpmobile  = ruta_at + "CpMobile/";
	
	// Version
	public String version = "";
	
	// Cancelado
	public volatile boolean cancelado = false;
	
	// Datos de la posicion del movil
	public String rumbo = "";

	// Distancia permitida para marcar posiciones
	public int distancia_permitida = 75;
	
	// Mostrar direccion en los mensajes
	public boolean mostrar_direccion = false;
	
	// Singleton
	public static Sesion getInstance() {
      if(instance == null) {
         instance = new Sesion();
      }
      return instance;
    }

	// Iniciar la sesion
	public void iniciar_sesion(String u, String p) {
		tengo_sesion = true;
		usuario = u;
		password = p;
	}
	
	// Para cerrar la sesion
	public void cerrar_sesion() {
		// Only the flag is cleared. usuario and password keep their values until the next
		// iniciar_sesion.
		tengo_sesion = false;
	}
}
