/*
 * Shows one server-rendered map image with house and mobile icons on it. onCreate reads the house
 * position, makes a square image area from the longer screen side, and starts two loops: every
 * second one moves the mobile icon, and every ten seconds the other checks whether a new map is
 * needed. A request sends a '#'-separated command through Conexion. The reply carries the image as
 * Base64 plus its top-left and bottom-right coordinates, which setear_imagen and the icon methods
 * use to place both points. The volatile flags update_movil and update_mapa end the loops, and
 * each exit path clears both.
 */
package cp.mobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;

public class MapaServidorActivity extends Activity {
	
	//conexion
	private Conexion conexion = Conexion.getInstance();
	private Alertas alertas = new Alertas();
	private BdUtiles bd_utiles = new BdUtiles();

	//parametros
	private Sesion sesion = Sesion.getInstance();
	private Posicion posicion = Posicion.getInstance();

	//movimiento del mapa
	private int currentX;
	private int currentY;

	//fondo mapa
	private Drawable fondo_mapa;
	private LinearLayout container;
	private LinearLayout layout_movil;
	private LinearLayout layout_casa;
	private ImageView icono_movil;
	private ImageView icono_casa;

	/**
	 * Latitude and longitude of the image's top-left and bottom-right corners, set from each
	 * server reply and used to turn a position into pixels.
	 */
	private double izq_sup_latitud;
	private double izq_sup_longitud;
	private double der_inf_latitud;
	private double der_inf_longitud;

	/**
	 * Volatile so the loops on their own threads see a false written on the UI thread.
	 */
	private volatile boolean update_movil = true;
	private volatile boolean update_mapa = true;
	
	private int ancho_pantalla;
	private int alto_pantalla;
	private int lado_max;
	private int ancho_imagen;
	private int alto_imagen;

	/**
	 * Last pixel positions of the icons inside the image; the map loop measures the distance
	 * between them.
	 */
	private int x_movil = 0;
	private int y_movil = 0;

	private int x_casa = 0;
	private int y_casa = 0;

	/**
	 * Flag from the last server reply; while it is other than "False", the map loop asks for no
	 * new map.
	 */
	private String ultima_capa = "False";

	//constantes
	private int ancho_icono = 24;
	private int alto_icono = 24;

	/**
	 * Both handlers are created with the activity on the UI thread, so the loops post here and
	 * views are only touched on that thread.
	 */
	private Handler handler_actualizar_mapa = new Handler()
	{
		public void handleMessage(Message msg)
		{
			crear_mapa();
		}
	};

	private Handler handler_setear_posicion_del_movil = new Handler()
	{
		public void handleMessage(Message msg)
		{
			setear_posicion_del_movil();
		}
	};
	private double lat_casa;
	private double lon_casa;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ver_mapa);
		container = (LinearLayout) findViewById(R.id.mapa);
		layout_casa = new LinearLayout(this);
		layout_movil = new LinearLayout(this);
		icono_movil = new ImageView(this);
		icono_casa  = new ImageView(this);

		String lat_casa_str = bd_utiles.obtener_parametro(MapaServidorActivity.this, "latitud", sesion.usuario);
		// The stored float is divided by 3600, as in MapaActivity.
		lat_casa = Float.parseFloat(lat_casa_str)/3600;
		String lon_casa_str = bd_utiles.obtener_parametro(MapaServidorActivity.this, "longitud", sesion.usuario);
		lon_casa = Float.parseFloat(lon_casa_str)/3600;

		// Order matters: the image size comes from the screen size, and centring needs both.
		obtener_tam_pantalla();
		obtener_tam_imagen();
		centrar_imagen();
		actualizar_mapa();
		actualizar_movil();
	}

	//obtengo los tamaños de la pantalla
	public void obtener_tam_pantalla()
	{
		Display display = getWindowManager().getDefaultDisplay();
		ancho_pantalla = display.getWidth();
		alto_pantalla = display.getHeight();
	}

	public void obtener_tam_imagen()
	{
		// The image is a square with the longer screen side, so on 480x800 it is 800x800 in either
		// orientation and a rotation needs no resize.
		lado_max = alto_pantalla;
		if(ancho_pantalla > alto_pantalla)
			lado_max = ancho_pantalla;

		ancho_imagen = lado_max;
		alto_imagen = lado_max;
	}

	public void centrar_imagen()
	{
		int hor_vert = this.getResources().getConfiguration().orientation;
		switch(hor_vert)
		{
			case Configuration.ORIENTATION_PORTRAIT:
					// This centres the short side. On an 800x480 screen, (800-480)/2 = 160.
					container.scrollTo((lado_max - Math.min(ancho_pantalla, alto_pantalla))/2, 0);
					break;
			case Configuration.ORIENTATION_LANDSCAPE:
					container.scrollTo(0, (lado_max - Math.min(ancho_pantalla, alto_pantalla))/2);
					break;
		}
	}

	//movimiento del mapa
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case (MotionEvent.ACTION_DOWN):currentX = (int) event.getRawX();
					currentY = (int) event.getRawY();
					break;
			case (MotionEvent.ACTION_MOVE):int x = (int) event.getRawX();
					int y = (int) event.getRawY();
					container.scrollBy(currentX - x, currentY - y);
					// Scroll is clamped on each axis to 0 through image size minus container size;
					// an 800-wide image in a 480-wide container allows 0 to 320.
					if(container.getScrollX() < 0)
						container.scrollTo(0, container.getScrollY());
					if(container.getScrollY() < 0)
						container.scrollTo(container.getScrollX(), 0);
					if(container.getScrollX() > ancho_imagen - container.getWidth())
						container.scrollTo(ancho_imagen - container.getWidth(), container.getScrollY());
					if(container.getScrollY() > alto_imagen - container.getHeight())
						container.scrollTo(container.getScrollX(), alto_imagen - container.getHeight());
					currentX = x;
					currentY = y;
					break;
		}
		return true;
	}

	// cada 10seg pido el mapa al servidor, también se llama a setear_posicion_del_movil() si se sale de los limites de la imagen
	public void actualizar_mapa()
	{
		Thread actualizar_mapa = new Thread()
		{
			public void run()
			{
				// pedir_mapa starts true so the first pass asks for a map at once.
				boolean pedir_mapa = true;
				boolean primera_distancia = true;
				int dist_maxima = 0;
				int mitad_dist = 0;
				while (update_mapa)
				{
					int distancia = posicion.obtener_distancia(x_casa, y_casa, x_movil, y_movil);
					// The first non-zero distance sets a band from half of it to three times that
					// half: 200 gives 100 to 300, and so does 201 through integer division.
					if(primera_distancia  && distancia != 0)
					{
						mitad_dist = distancia / 2;
						dist_maxima = mitad_dist * 3;
						primera_distancia = false;
					}
					// Leaving the band while the flag is "False" asks for a new map if the
					// distance is still smaller than the image side, and otherwise only moves the
					// mobile icon; either way, the band is rebuilt from the next non-zero
					// distance.
					if((distancia < mitad_dist || distancia > dist_maxima) && ultima_capa.equals("False"))
					{
						if (distancia < lado_max)
							pedir_mapa = true;
						else
						{
							handler_setear_posicion_del_movil.sendEmptyMessage(0);
						}
						primera_distancia = true;
					}
					if(pedir_mapa)
					{
						// The request goes through the handler so crear_mapa runs on the UI
						// thread.
						handler_actualizar_mapa.sendEmptyMessage(0);
						pedir_mapa = false;
					}
					try
					{
						sleep(10000);
					}
					catch (InterruptedException e)
					{
						System.out.println(e.getMessage());
					}
				}
			}
		};
		actualizar_mapa.start();
	}

	public void setear_imagen()
	{
		FrameLayout frame_mapa = (FrameLayout) findViewById(R.id.frame_mapa);
		ViewGroup.LayoutParams frame_mapa_parametros = frame_mapa.getLayoutParams();
		frame_mapa_parametros.width = ancho_imagen;
		frame_mapa_parametros.height = alto_imagen;
		frame_mapa.setLayoutParams(frame_mapa_parametros);
		frame_mapa.setBackgroundDrawable(fondo_mapa);
		// Each layout is removed before being added because this runs after every reply, and a
		// view that already has a parent cannot be added again; adding the mobile layout last
		// keeps it above the house.
		frame_mapa.removeView(layout_casa);
		frame_mapa.addView(layout_casa);
		frame_mapa.removeView(layout_movil);
		frame_mapa.addView(layout_movil);

		//casa
		Bitmap casa = BitmapFactory.decodeResource(getResources(), R.drawable.casa);
		icono_casa.setImageBitmap(casa);
		// These are the params the frame gave the layout when it was added just above, resized to
		// cover the whole image so scroll offsets are measured from the image's corner.
		ViewGroup.LayoutParams layout_casa_parametros = layout_casa.getLayoutParams();
		layout_casa_parametros.width = ancho_imagen;
		layout_casa_parametros.height = alto_imagen;
		layout_casa.setLayoutParams(layout_casa_parametros);
		// The house is placed here because it only moves when the corner coordinates change; the
		// mobile is placed by its one-second loop.
		setear_posicion_de_la_casa();
		layout_casa.removeView(icono_casa);
		layout_casa.addView(icono_casa);

		//movil
		Bitmap movil_libre = BitmapFactory.decodeResource(getResources(), R.drawable.libre);
		icono_movil.setImageBitmap(movil_libre);
		ViewGroup.LayoutParams layout_movil_parametros = layout_movil.getLayoutParams();
		layout_movil_parametros.width = ancho_imagen;
		layout_movil_parametros.height = alto_imagen;
		layout_movil.setLayoutParams(layout_movil_parametros);
		layout_movil.removeView(icono_movil);
		layout_movil.addView(icono_movil);
	}

	// muevo el icono del movil cada 1 seg
	public void actualizar_movil()
	{
		Thread mover_movil = new Thread()
		{
			public void run()
			{
				while (update_movil)
				{
					handler_setear_posicion_del_movil.sendEmptyMessage(0);
					try
					{
						sleep(1000);
					}
					catch (InterruptedException e)
					{
						System.out.println(e.getMessage());
					}
				}
			}
		};
		mover_movil.start();
	}

	// calculo donde pintar el icono del movil
	public void setear_posicion_del_movil()
	{
		// Converts the mobile position to pixels in the image from the corner coordinates, then
		// scrolls the full-image layout by the negated point plus 18 (half the icon plus 6). The
		// icon's corner ends 18 pixels left of and above the point: x 100 gives scroll -82 and an
		// icon at 82.
		int[] posicion_icono = posicion.obtener_x_y(der_inf_latitud, der_inf_longitud, izq_sup_latitud, izq_sup_longitud, posicion.latitud_movil, posicion.longitud_movil, ancho_imagen, alto_imagen);
		x_movil = posicion_icono[0];
		y_movil = posicion_icono[1];
		layout_movil.scrollTo(-x_movil + (ancho_icono/2) + 6, -y_movil + (alto_icono/2) + 6);
	}

	public void setear_posicion_de_la_casa()
	{

		// Same placement as the mobile icon, using the house position.
		int[] posicion_icono = posicion.obtener_x_y(der_inf_latitud, der_inf_longitud, izq_sup_latitud, izq_sup_longitud, lat_casa, lon_casa, ancho_imagen, alto_imagen);
		x_casa = posicion_icono[0];
		y_casa = posicion_icono[1];
		layout_casa.scrollTo(-x_casa + (alto_icono/2) + 6, -y_casa + (alto_icono/2) + 6);
	}

	public void crear_mapa()
	{
		// Fields are joined by '#': the code 232, the user, screen width and height, house
		// latitude and longitude, then the current mobile latitude and longitude.
		String comando = "232#" + sesion.usuario + "#" + ancho_pantalla + "#" + alto_pantalla + "#" + lat_casa + "#" + lon_casa + "#" + posicion.latitud_movil + "#" + posicion.longitud_movil;
		enviar_comando(comando);
	}

	public void enviar_comando(String comando)
	{
		// The loader stays until respuesta_comando hides it; the reply arrives as a Handler
		// message whose obj holds the text.
		alertas.mostrar_cargador(MapaServidorActivity.this);
		conexion.enviar_comando(comando, new Handler()
		{
			public void handleMessage(Message msg)
			{
				respuesta_comando(msg.obj.toString());
			}
		});
	}

	public void respuesta_comando(String respuesta)
	{
		alertas.ocultar_cargador();
		String[] separado = respuesta.split("#");
		// A reply is accepted only when field 0 is 213 and field 2 is 1. Fields 3 to 8 are then
		// the Base64 image, top-left latitude and longitude, bottom-right latitude and longitude,
		// and the flag kept in ultima_capa.
		if (separado[0].trim().equals("213") && separado[2].trim().equals("1"))
		{
			String imagen = separado[3].trim();
			izq_sup_latitud = Double.parseDouble(separado[4].trim());
			izq_sup_longitud = Double.parseDouble(separado[5].trim());
			der_inf_latitud = Double.parseDouble(separado[6].trim());
			der_inf_longitud = Double.parseDouble(separado[7].trim());
			ultima_capa = separado[8].trim();
			try
			{
				// Any failure while decoding or showing the image stops both loops and closes the
				// screen with the error text.
				byte[] bytes = Base64.decodeBase64(imagen.getBytes());
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				fondo_mapa = Drawable.createFromStream(bais, "");
				setear_imagen();
			}
			catch (Exception e)
			{
				update_movil = false;
				update_mapa = false;
				finish();
				alertas.mostrar_toast(MapaServidorActivity.this, "No se pudo mostrar el mapa: " + e.getMessage());
			}
		}
		else
		{
			// Any other reply ends the screen the same way.
			update_movil = false;
			update_mapa = false;
			finish();
			alertas.mostrar_toast(MapaServidorActivity.this, "No se pudo mostrar el mapa");
		}
	}


	//cuando cambia la orientacion vuelvo a centrar la imagen
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Recentring is enough, since the square image fits both orientations and centrar_imagen
		// uses the shorter side whichever way the screen turns.
		centrar_imagen();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Each loop checks its flag only after sleeping, so the map loop may run up to 10 seconds
		// after this.
		update_movil = false;
		update_mapa = false;
	}

	/**
	 * Takes the tapped View, the signature a layout's android:onClick attribute requires; it stops
	 * both loops and closes the screen.
	 */
	public void atras(View boton)
	{
		update_movil = false;
		update_mapa = false;
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// los hilos terminan con la pantalla, salga por donde salga
		update_movil = false;
		update_mapa = false;
		super.onDestroy();
	}
}
