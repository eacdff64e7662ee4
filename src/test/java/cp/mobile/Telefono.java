package cp.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import despacho.ServidorDespacho;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Un telefono para las pruebas: tarjeta de memoria montada, GPS encendido, permisos dados, voz en
 * espanol, y el servidor de despacho (stand-in) en un puerto libre al que apuntan los parametros.
 * Hace la parte del sistema: abre las pantallas y los servicios que la aplicacion pide.
 */
public class Telefono extends ExternalResource
{
	public static final String DNI = "30111222";
	public static final String PASSWORD = "clave";

	public final BdUtiles bd = new BdUtiles();
	public Application app;
	public LocationManager location_manager;
	public ServidorDespacho servidor;
	public int puerto;
	private final List<ActivityController<?>> actividades = new ArrayList<ActivityController<?>>();
	private final List<ServiceController<?>> servicios = new ArrayList<ServiceController<?>>();

	@Override
	protected void before() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		location_manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// los singletons sobreviven de prueba en prueba: cada prueba empieza un proceso nuevo
		for (Class<?> c : new Class<?>[] { Sesion.class, Conexion.class, Posicion.class })
		{
			Field instancia = c.getDeclaredField("instance");
			instancia.setAccessible(true);
			instancia.set(null, null);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.RECORD_AUDIO);
		shadowOf(location_manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
		shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1500, 0));

		try (ServerSocket libre = new ServerSocket(0))
		{
			puerto = libre.getLocalPort();
		}
		parametros("puerto = ?, ultimo_usuario = ?, ultimo_password = ?", puerto, DNI, PASSWORD);
	}

	public void parametros(String asignaciones, Object... valores)
	{
		bd.ejecutar_sql(app, "UPDATE parametros SET " + asignaciones, valores);
	}

	public String parametro(String campo)
	{
		return bd.obtener_parametro(app, campo, "");
	}

	public ServidorDespacho iniciar_servidor() throws Exception
	{
		servidor = new ServidorDespacho(puerto, DNI, PASSWORD);
		return servidor;
	}

	@Override
	protected void after()
	{
		for (ServiceController<?> s : servicios)
			s.destroy();
		for (ActivityController<?> a : actividades)
		{
			if (!a.get().isDestroyed())
				a.pause().stop().destroy();
		}
		if (servidor != null)
			servidor.detener();

		Sesion.getInstance().tengo_sesion = false;
		Conexion.getInstance().cerrar_conexion();
	}

	/** Abre una pantalla como lo hace el sistema. */
	public <T extends Activity> T abrir(Class<T> clase, Intent intent)
	{
		ActivityController<T> controlador = Robolectric.buildActivity(clase, intent).setup();
		actividades.add(controlador);
		return controlador.get();
	}

	/** Vuelve a la pantalla, como cuando se cierra la que estaba encima. */
	public void volver(Activity actividad)
	{
		for (ActivityController<?> a : actividades)
		{
			if (a.get() == actividad)
				a.pause().resume();
		}
		idle();
	}

	public CpMobileActivity lanzar()
	{
		return abrir(CpMobileActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Espera que la aplicacion pida abrir una pantalla de esa clase, y la abre. */
	public <T extends Activity> T abrir_pedida(Class<T> clase) throws InterruptedException
	{
		long limite = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < limite)
		{
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent == null)
			{
				idle();
				Thread.sleep(20);
			}
			else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(clase.getName()))
				return abrir(clase, intent);
		}
		throw new AssertionError("no se pidio abrir " + clase.getSimpleName());
	}

	/** Inicia el proximo servicio que la aplicacion pidio de esa clase. */
	public <T extends Service> T iniciar_pedido(Class<T> clase)
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (intent.getComponent().getClassName().equals(clase.getName()))
			{
				ServiceController<T> controlador = Robolectric.buildService(clase, intent).create().startCommand(0, 1);
				servicios.add(controlador);
				return controlador.get();
			}
		}
		throw new AssertionError("no se pidio iniciar " + clase.getSimpleName());
	}

	/** Ingresa desde la pantalla de login contra el servidor, e inicia el servicio de conexion. */
	public CpMobileActivity ingresar() throws Exception
	{
		if (servidor == null)
			iniciar_servidor().iniciar();
		CpMobileActivity actividad = lanzar();
		pulsar(actividad, R.string.ingresar);
		esperar(() -> Sesion.getInstance().tengo_sesion);
		iniciar_pedido(ConexionService.class);
		return actividad;
	}

	/** Obtiene el mapa desde Configuracion: lo baja del servidor y lo descomprime. */
	public void bajar_mapas() throws InterruptedException
	{
		ConfiguracionActivity configuracion = abrir(ConfiguracionActivity.class, null);
		pulsar(configuracion, R.string.obtener_mapa);
		responder(AlertDialog.BUTTON_POSITIVE);
		esperar(() -> configuracion.getString(R.string.mensaje_obtener_mapa).equals(mensaje_del_dialogo()));
	}

	/** Pulsa el boton (o la vista) que muestra ese texto. */
	public void pulsar(Activity actividad, int texto)
	{
		View vista = buscar(actividad.getWindow().getDecorView(), actividad.getString(texto));
		assertNotNull("no hay un boton " + actividad.getString(texto), vista);
		vista.performClick();
		idle();
	}

	private View buscar(View vista, String texto)
	{
		if (vista instanceof TextView && vista.isShown() && ((TextView) vista).getText().toString().equals(texto))
			return vista;
		if (vista instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
			{
				View encontrada = buscar(((ViewGroup) vista).getChildAt(i), texto);
				if (encontrada != null)
					return encontrada;
			}
		}
		return null;
	}

	/** Responde el ultimo dialogo con su boton (AlertDialog.BUTTON_POSITIVE o BUTTON_NEGATIVE). */
	public void responder(int boton)
	{
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no hay dialogo", dialogo);
		dialogo.getButton(boton).performClick();
		idle();
	}

	public String mensaje_del_dialogo()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	public String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** Un fix de posicion del GPS, y el GPS estable. */
	public void posicion(double latitud, double longitud, float precision)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitud);
		fix.setLongitude(longitud);
		fix.setAccuracy(precision);
		fix.setTime(System.currentTimeMillis());
		shadowOf(location_manager).simulateLocation(fix);
		shadowOf(location_manager).simulateGnssStatusFirstFix(1500);
		idle();
	}

	/** El punto del servicio de prueba (en segundos de arco, como los manda el servidor), y uno lejano. */
	public static final double LATITUD = -124573 / 3600.0, LONGITUD = -210174 / 3600.0, LATITUD_LEJOS = -34.62;

	/** 210 del operador: un servicio nuevo en ese punto. */
	public String servicio_nuevo(String id_comando, int segundos, String asignacion)
	{
		return "210#" + DNI + "#2026-12-17 10:30:00#4444-5555#Calle 5-Juan-Timbre#" + segundos + "#" + id_comando
				+ "#-124573#-210174#Rosario##901#55#" + asignacion;
	}

	/** El movil tiene asignado el servicio de prueba, como queda al aceptarlo. */
	public void con_servicio()
	{
		parametros("tengo_servicio = 1, disponible = 1, fecha_hora_servicio = '2026-12-17 10:30:00', direccion = 'Calle 5-Juan-Timbre', "
				+ "telefono = '4444-5555', latitud = '-124573', longitud = '-210174', ciudad = 'Rosario', id_cupon_auto = '55', usuario = ?", DNI);
	}

	/** Inicia el TtsService que pidio la aplicacion, deja que el motor de voz arranque y devuelve lo que dijo. */
	public String hablado() throws InterruptedException
	{
		iniciar_pedido(TtsService.class);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		return tts.getLastSpokenText();
	}

	public void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Deja correr la aplicacion (hilo principal y los suyos) hasta que se cumpla la condicion. */
	public void esperar(BooleanSupplier condicion) throws InterruptedException
	{
		long limite = System.currentTimeMillis() + 15000;
		while (!condicion.getAsBoolean())
		{
			assertTrue("se agoto la espera", System.currentTimeMillis() < limite);
			idle();
			Thread.sleep(20);
		}
	}

	/** Espera que el servidor reciba un mensaje que empiece asi, dejando correr la aplicacion. */
	public String recibido(String prefijo) throws InterruptedException
	{
		long limite = System.currentTimeMillis() + 15000;
		String mensaje;
		while ((mensaje = servidor.esperar(prefijo, 0)) == null && System.currentTimeMillis() < limite)
		{
			idle();
			Thread.sleep(20);
		}
		assertNotNull("el servidor no recibio " + prefijo, mensaje);
		return mensaje;
	}
}
