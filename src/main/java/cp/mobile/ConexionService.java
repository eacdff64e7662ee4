/*
 * Runs while the driver has a session. It reads server settings from the parameters row and starts
 * two background threads. One loops on the connection and hands each non-blank message to the main
 * thread. The other wakes every tiempo_en_enviar_posicion seconds and asks the main thread to send
 * the latest position. Messages are routed by the field before the first '#': 213 goes back to the
 * connection, 201 stores zone data, 233 opens the talk screen and anything else opens the alerts
 * screen, with a broadcast after each. On a drop, the service shows the connecting screen, retries
 * every five seconds, then closes that screen and resends the one pending message.
 */
package cp.mobile;

import android.app.Service;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cp.mobile.utiles.LocationListenerNetwork;

/**
 * Une las pantallas con el servidor: recibe y despacha sus mensajes, reconecta cuando se corta la
 * conexion, sigue la posicion y el estado del GPS y envia la posicion cada
 * tiempo_en_enviar_posicion segundos.
 */
public class ConexionService extends Service
{
	private static final String TAG = "ConexionService";
	private static final int SEGUNDOS_ENTRE_RECONEXIONES = 5;

	/**
	 * These are shared singletons, so the screens read and write the same session, connection and
	 * position objects.
	 */
	private Conexion conexion = Conexion.getInstance();
	private Sesion sesion = Sesion.getInstance();
	private Posicion posicion = Posicion.getInstance();
	private BdUtiles bd_utiles = new BdUtiles();

	/**
	 * Both thread loops check this flag. onDestroy clears it, and they exit at their next check.
	 */
	private boolean activo = true;
	private String ip;
	private int puerto;
	private String id_sesion;
	private int segundos_entre_posiciones;
	private Thread hilo_recibir;
	private Thread hilo_posicion;

	private LocationManager location_manager;
	private LocationListenerNetwork listener_red = new LocationListenerNetwork();
	private LocationListenerNetwork listener_gps = new LocationListenerNetwork();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// los datos de la sesion que dejo el login
		ip = bd_utiles.obtener_parametro(this, "ip", sesion.usuario);
		// parseInt throws if the stored text is not numeric. The column defaults of 5000 and 30
		// parse.
		puerto = Integer.parseInt(bd_utiles.obtener_parametro(this, "puerto", sesion.usuario));
		id_sesion = bd_utiles.obtener_parametro(this, "id_sesion", sesion.usuario);
		segundos_entre_posiciones = Integer.parseInt(bd_utiles.obtener_parametro(this, "tiempo_en_enviar_posicion", sesion.usuario));

		registrar_posicion();
		startService(new Intent(this, AcelerometroService.class));

		hilo_recibir = new Thread() {
			@Override
			public void run() {
				recibir();
			}
		};
		hilo_recibir.start();

		hilo_posicion = new Thread() {
			@Override
			public void run() {
				while (activo)
				{
					// The thread sleeps before sending, so the first position goes out one
					// interval after start. For example, with 30 it goes out about 30 s later. The
					// send itself runs on the main thread through the handler.
					dormir(segundos_entre_posiciones * 1000);
					handler_enviar_posicion.sendEmptyMessage(0);
				}
			}
		};
		hilo_posicion.start();
	}

	// Mientras haya sesion: recibo cada mensaje y, si se corta la conexion, reconecto
	private void recibir()
	{
		while (activo && sesion.tengo_sesion)
		{
			if (conexion.estoy_conectado)
			{
				String mensaje = conexion.recibir().trim();
				// A reply that is blank after trimming is dropped and never reaches the handler.
				if (!mensaje.equals(""))
				{
					Message msg = new Message();
					msg.obj = mensaje;
					handler_mensaje.sendMessage(msg);
				}
			}
			else
			{
				reconectar();
			}
		}
	}

	private void reconectar()
	{
		// cierro la conexion caida: lo que se envie ahora queda como mensaje_sin_enviar
		conexion.cerrar_conexion();
		// This loop runs on the receive thread, so the screen is opened through a main-thread
		// handler.
		handler_desconectado.sendEmptyMessage(0);

		while (activo && sesion.tengo_sesion && !conexion.estoy_conectado)
		{
			Log.d(TAG, "Intento reconectarme con la ip: " + ip);
			conexion.re_conectar(ip, puerto, sesion.usuario, sesion.password, sesion.version, id_sesion);

			if (!conexion.estoy_conectado)
			{
				// After a failed attempt, the ping result is stored on the connection before the
				// five-second wait.
				conexion.rta_ping = conexion.ejecutar_ping();
				dormir(SEGUNDOS_ENTRE_RECONEXIONES * 1000);
			}
		}

		// The reconnected step runs only if the loop ended by connecting, not when the session
		// ended or the service stopped.
		if (conexion.estoy_conectado)
			handler_reconectado.sendEmptyMessage(0);
	}

	private void dormir(int milisegundos)
	{
		try
		{
			Thread.sleep(milisegundos);
		}
		catch (InterruptedException e)
		{
			Log.d(TAG, "hilo interrumpido");
		}
	}

	// Despacha en el hilo principal cada mensaje recibido
	private Handler handler_mensaje = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			procesar_mensaje(msg.obj.toString());
		}
	};

	private void procesar_mensaje(String mensaje)
	{
		// A limit of -1 keeps trailing empty fields, so indexes stay fixed positions. For example,
		// "201#1#a##b#" splits into six parts with separado[5] empty.
		String[] separado = mensaje.split("#", -1);

		if (separado[0].equals("213"))
		{
			conexion.procesar_respuesta(mensaje);
		}
		else if (separado[0].equals("201"))
		{
			// 201#dni#zona_actual#zonas_pedidas#cant_mov_por_zona#rumbo
			bd_utiles.ejecutar_sql(this, "UPDATE parametros SET zona_actual = ?, zonas_pedidas = ?, cant_mov_por_zona = ? WHERE usuario = ?",
					separado[2], separado[3], separado[4], sesion.usuario);
			sesion.rumbo = separado[5];
			// The flag tells whoever reads it that new zone data was just stored.
			sesion.actualizar_estado_de_zonas = true;
		}
		else if (separado[0].equals("233"))
		{
			abrir_pantalla(HablarActivity.class, mensaje);
		}
		else
		{
			abrir_pantalla(AlertasActivity.class, mensaje);
		}

		// The broadcast goes out after every message, whatever its code.
		sendBroadcast(new Intent("mi_broadcast"));
	}

	private void abrir_pantalla(Class<?> pantalla, String mensaje)
	{
		Intent i = new Intent(this, pantalla);
		i.putExtra("Mensaje", mensaje);
		// An activity started from a service context needs NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private Handler handler_desconectado = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent conectando = new Intent(getApplicationContext(), ConectandoActivity.class);
			conectando.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(conectando);
		}
	};

	// Ya reconectado: cierro ConectandoActivity y envio lo que no se pudo enviar
	private Handler handler_reconectado = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent cerrar = new Intent(getApplicationContext(), ConectandoActivity.class);
			cerrar.putExtra("Cerrar", true);
			// CLEAR_TOP brings the existing connecting screen forward with the Cerrar extra
			// instead of stacking a new one.
			cerrar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(cerrar);

			if (!conexion.mensaje_sin_enviar.equals(""))
			{
				String mensaje = conexion.mensaje_sin_enviar;
				// The field is cleared before the send, so it holds a message again only if enviar
				// puts one back.
				conexion.mensaje_sin_enviar = "";
				conexion.enviar(mensaje);
			}
		}
	};

	private Handler handler_enviar_posicion = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Positions are skipped while disconnected, not queued. A latitude and longitude both
			// exactly 0 count as no position yet.
			if (conexion.estoy_conectado && (posicion.latitud_movil != 0 || posicion.longitud_movil != 0))
			{
				// The format is 101#user#lat#lon#speed#heading. For example:
				// 101#dni#-34.6#-58.38#0.0#0.
				conexion.enviar("101#" + sesion.usuario + "#" + posicion.latitud_movil + "#" + posicion.longitud_movil
						+ "#" + posicion.velocidad + "#" + posicion.rumbo);
			}
		}
	};

	private void registrar_posicion()
	{
		location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		posicion.gps_provider = location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		try
		{
			String proveedor_red = location_manager.getBestProvider(LocationListenerNetwork.crearCriteriaRed(), true);
			// The network listener is registered only when the best provider is not GPS, so GPS is
			// not requested twice.
			if (proveedor_red != null && !proveedor_red.equals(LocationManager.GPS_PROVIDER))
				location_manager.requestLocationUpdates(proveedor_red, 1000, 0, listener_red);
			location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener_gps);
			// The Handler is made on the main thread, so GNSS callbacks run there.
			location_manager.registerGnssStatusCallback(estado_gps, new Handler());
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "Sin permiso para obtener la posicion: " + e);
		}
	}

	private GnssStatus.Callback estado_gps = new GnssStatus.Callback() {
		@Override
		public void onStarted() {
			actualizar_estado_gps(1);
		}

		@Override
		public void onStopped() {
			actualizar_estado_gps(2);
		}

		@Override
		public void onFirstFix(int milisegundos) {
			posicion.tiempo_en_empezar = milisegundos;
			actualizar_estado_gps(3);
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			actualizar_estado_gps(4);
		}
	};

	private void actualizar_estado_gps(int estado)
	{
		posicion.estado_gps = estado;
		// Only 3 (first fix) and 4 (satellite status) count as working. 1 (started) and 2
		// (stopped) do not.
		posicion.gps_funcionando = estado == 3 || estado == 4;
		posicion.gps_provider = location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onDestroy()
	{
		// The flag is cleared before the interrupts. dormir swallows the interruption and returns,
		// so each loop must see false and exit.
		activo = false;
		hilo_recibir.interrupt();
		hilo_posicion.interrupt();

		location_manager.removeUpdates(listener_red);
		location_manager.removeUpdates(listener_gps);
		location_manager.unregisterGnssStatusCallback(estado_gps);

		stopService(new Intent(this, AcelerometroService.class));
		super.onDestroy();
	}
}
