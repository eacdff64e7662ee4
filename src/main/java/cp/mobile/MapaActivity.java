/*
 * Shows a tiled map around a house position and a mobile position, and the user pans it by
 * dragging. onCreate reads both positions and sizes a RelativeLayout to the whole grid from Map.
 * Then obtener_pos_tile_centro picks the centre tile and scroll, and armar_mapa lays out the
 * tiles, the icons and the joining line. A coordinate pair of 0,0 means that position is unknown,
 * and each drawing step checks for it. Dragging past the edge of the grid shifts the centre tile
 * by one and rebuilds, so panning never hits an end; a missing tile closes the activity and, when
 * both positions are known, opens MapaServidorActivity.
 */
package cp.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MapaActivity extends Activity {

	//utiles
	private Sesion sesion = Sesion.getInstance();
	private Posicion posicion = Posicion.getInstance();
	private BdUtiles bd_utiles = new BdUtiles();
	private Alertas alertas = new Alertas();
	private int ancho_icono = 24;
	private int alto_icono = 24;
	
	//mapa
	private Map map;
	private int tam_tile;
	/**
	 * Tile indices of the centre tile from Map.obtener_tile; indices 0 and 1 are changed in place
	 * while dragging, and index 2 is passed unchanged to Map.obtener_imagen.
	 */
	private int[] pos_tile_centro;
	/**
	 * Tiles per side of the square grid; with 3 the grid spans offsets -1 to 1 around the centre
	 * tile.
	 */
	private int cant_tiles;
	private int ancho_mapa;
	private int alto_mapa;
	/**
	 * Last raw touch coordinates, kept so each move event becomes a scroll delta.
	 */
	private int currentX;
	private int currentY;
	private int ancho_pantalla;
	private int alto_pantalla;

	//objetos
	private DibujarLinea dibujar_linea;
	private LinearLayout layout_movil;

	private FrameLayout lytContainer;
	private RelativeLayout rlMapa;	
	
	//threads y handlers
	private Handler handler_setear_posicion_del_movil = new Handler()
	{
		// Rereads the mobile position; when the house is known it recomputes the zoom and redraws
		// the line. A new zoom needs a new centre tile and a full rebuild; otherwise only the
		// mobile icon's layout is scrolled, which moves the icon without touching the tiles.
		public void handleMessage(Message msg)
		{
			obtener_lat_lon_movil();
			int nuevo_z = z;
			if(lat_casa != 0 && lon_casa != 0)
			{
				nuevo_z = map.obtener_z(lat_casa, lon_casa, lat_movil, lon_movil);
				dibujar_linea();
			}
			if(nuevo_z != z)
			{
				z = nuevo_z;
				obtener_pos_tile_centro();
				armar_mapa();
			}
			else
			{
				int[] pos_icono_movil = map.obtener_coordenadas(lat_movil, lon_movil, pos_tile_centro);
				layout_movil.scrollTo(pos_icono_movil[0] + ancho_icono/2, pos_icono_movil[1] + alto_icono/2);
			}
		}
	};
	private boolean actualizar_movil = false;

	//para poner iconos de casa y movil
	private double lat_casa;
	private double lon_casa;
	private double lat_movil;
	private double lon_movil;

	/**
	 * Zoom passed to Map.obtener_tile; it stays 15 until both positions are known, when
	 * obtener_pos_tile_centro replaces it with Map.obtener_z.
	 */
	private int z = 15;
	
	//en caso que no se pueda obtener el mapa local, obtengo el mapa del servidor
	private boolean mapa_servidor = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapa);

		// Both positions must be read before the centre is chosen, because obtener_pos_tile_centro
		// decides from them which point to centre on.
		obtener_lat_lon_casa();
		obtener_lat_lon_movil();

		Display display = getWindowManager().getDefaultDisplay();
		ancho_pantalla = display.getWidth();
		alto_pantalla = display.getHeight();
		map = new Map(ancho_pantalla, alto_pantalla);
		tam_tile = map.tam_tile;
		cant_tiles = map.cant_tiles;
		ancho_mapa = map.obtener_ancho_mapa();
		alto_mapa = map.obtener_alto_mapa();

		lytContainer = (FrameLayout)findViewById(R.id.lytContainer);
		rlMapa = new RelativeLayout(this);
		
		// The map layout is as big as the whole tile grid, and setear_icono reuses these params so
		// icon offsets share the grid's origin.
		tam_layout = new ViewGroup.LayoutParams(ancho_mapa, alto_mapa);
		
		rlMapa.setLayoutParams(tam_layout);
		lytContainer.addView(rlMapa);
		
		// The centre tile comes first because armar_mapa places every tile relative to
		// pos_tile_centro.
		obtener_pos_tile_centro();
		armar_mapa();
	}

	private void obtener_lat_lon_casa() {
		String lat_casa_str = bd_utiles.obtener_parametro(MapaActivity.this, "latitud", sesion.usuario);
		// A stored "None" becomes 0, which the class treats as no house; any other value is parsed
		// as a float and divided by 3600, so 7200 becomes 2.0.
		if(lat_casa_str.equals("None"))
			lat_casa = 0;
		else
			lat_casa = Float.parseFloat(lat_casa_str)/3600;
		String lon_casa_str = bd_utiles.obtener_parametro(MapaActivity.this, "longitud", sesion.usuario);
		if(lon_casa_str.equals("None"))
			lon_casa = 0;
		else
			lon_casa = Float.parseFloat(lon_casa_str)/3600;		
	}

	private void obtener_lat_lon_movil() {
		lat_movil = posicion.latitud_movil;
		lon_movil = posicion.longitud_movil;		
	}

	private int drawable_casa = R.drawable.casa;
	private int drawable_movil = R.drawable.libre;
	/**
	 * Centres on the house when the mobile is 0,0, and on the mobile when the house is 0,0. It
	 * uses the midpoint, with a zoom from Map.obtener_z, when all four values are non-zero, and
	 * 0,0 when only one value of a pair is zero. It then stores that point's tile and scrolls the
	 * container to it.
	 */
	private void obtener_pos_tile_centro() {
		double lat_medio;
		double lon_medio;
		
		if(lat_movil == 0 && lon_movil == 0)
		{
			lat_medio = lat_casa;
			lon_medio = lon_casa;
		}
		else
		{
			if(lat_casa == 0 && lon_casa == 0)
			{
				lat_medio = lat_movil;
				lon_medio = lon_movil;
			}
			else
			{
				if(lat_casa != 0 && lon_casa != 0 && lat_movil != 0 && lon_movil != 0)
				{
					z = map.obtener_z(lat_casa, lon_casa, lat_movil, lon_movil);
					double[] punto_medio = map.obtener_punto_medio(lat_casa, lon_casa, lat_movil, lon_movil);
					lat_medio = punto_medio[0];
					lon_medio = punto_medio[1];
				}
				else
				{
					lat_medio = 0;
					lon_medio = 0;
				}
			}
		}

		pos_tile_centro = map.obtener_tile(z, lat_medio, lon_medio);
		centrar_mapa(lat_medio, lon_medio);
	}

	private void armar_mapa()
	{
		if(!mapa_servidor)
		{
			// Tiles, icons and the line are all removed so each rebuild starts from an empty
			// layout.
			rlMapa.removeAllViews();
			
			// Columns run left to right from offset -(n-1)/2 and rows run top to bottom from
			// +(n-1)/2 down; with cant_tiles 3, the first row is tiles x-1..x+1 at y+1 and the
			// last row is at y-1. x and y count grid cells for Map.ubicar_imagen.
			int temp_x = -(cant_tiles-1)/2;
			int temp_y = (cant_tiles-1)/2;
			int x = 0;
			int y = 0;
			for(int i = 0;i < cant_tiles;i++)
			{
				for(int j = 0;j < cant_tiles;j++)
				{
					Drawable drawable = map.obtener_imagen(pos_tile_centro[0] + temp_x, pos_tile_centro[1] + temp_y, pos_tile_centro[2]);
					// A single missing tile aborts the whole build. Setting mapa_servidor makes
					// later calls, such as from a drag still in progress, do nothing.
					if(drawable == null)
					{
						finish();
						if(lat_casa != 0 && lon_casa != 0 && lat_movil != 0 && lon_movil != 0)
						{
							Log.d("MapaActivity", "tengo que llamar a MapaServidorActivity");
							mapa_servidor = true;
							Intent intent = new Intent(MapaActivity.this, MapaServidorActivity.class);
							startActivity(intent);
						}
						else
						{
							alertas.mostrar_toast(MapaActivity.this, getString(R.string.sin_mapa_servidor));
						}
						return;
					}
					ImageView imagen = new ImageView(this); 
					imagen.setImageDrawable(drawable);
					RelativeLayout.LayoutParams ubicacion = map.ubicar_imagen(x, y);
					rlMapa.addView(imagen, ubicacion);
					temp_x++;
					x++;
				}
				temp_x = -(cant_tiles-1)/2;
				x = 0;
				temp_y--;
				y++;
			}
			// Icons are added after the tiles so they draw on top; only the mobile layout is kept,
			// so the handler can move it later.
			if(lat_casa != 0 && lon_casa != 0)
				setear_icono(drawable_casa, lat_casa, lon_casa);
			
			if(lat_movil != 0 && lon_movil != 0)
				layout_movil = setear_icono(drawable_movil, lat_movil, lon_movil);

			if(lat_casa != 0 && lon_casa != 0 && lat_movil != 0 && lon_movil != 0)
				dibujar_linea();
		}
	}
	
	private ViewGroup.LayoutParams tam_layout;

	/**
	 * Wraps the icon in a layout the size of the whole map and scrolls that layout so the icon
	 * lands on the point. A scroll shifts content the opposite way, so coordinates (-100,-50) give
	 * a scroll of (-88,-38) and put the icon's corner at (88,38).
	 */
	private LinearLayout setear_icono(int drawable, double latitud, double longitud)
	{
		ImageView icono = new ImageView(this);
		Bitmap imagen = BitmapFactory.decodeResource(getResources(), drawable);
		icono.setImageBitmap(imagen);
		
		LinearLayout layout_icono = new LinearLayout(this);
		layout_icono.setLayoutParams(tam_layout);
		rlMapa.addView(layout_icono);
		int[] pos_icono = map.obtener_coordenadas(latitud, longitud, pos_tile_centro);
		layout_icono.scrollTo(pos_icono[0] + ancho_icono/2, pos_icono[1] + alto_icono/2);

		layout_icono.addView(icono);
		
		return layout_icono;
	}
	
	private void dibujar_linea() {
		// The previous line is removed first so only one line exists at a time.
		rlMapa.removeView(dibujar_linea);
		int[] pos_icono_casa = map.obtener_coordenadas(lat_casa, lon_casa, pos_tile_centro);
		int[] pos_icono_movil = map.obtener_coordenadas(lat_movil, lon_movil, pos_tile_centro);
		// Endpoints are negated to match how setear_icono turns the same coordinates into screen
		// positions through scrollTo.
		dibujar_linea = new DibujarLinea(this,
											-pos_icono_casa[0],
											-pos_icono_casa[1],
											-pos_icono_movil[0],
											-pos_icono_movil[1]);
		// Inserting at childCount-2 places the line just below the last two children, which after
		// armar_mapa are the house and mobile icons, so the icons stay above it.
		int capa = rlMapa.getChildCount();
		rlMapa.addView(dibujar_linea, capa - 2);
	}

	public void centrar_mapa(double latitud, double longitud)
	{
		int[] xy_medio = map.obtener_coordenadas(latitud, longitud, pos_tile_centro);
		// This scrolls so the point lands in the middle of the screen. The screen size used is the
		// one read in onCreate, or again after a rotation.
		lytContainer.scrollTo(-xy_medio[0] - (ancho_pantalla/2), -xy_medio[1] - (alto_pantalla/2));
	}

	@SuppressWarnings("unused")
	private void hilo_actualizar_movil()
	{
		actualizar_movil = true;
		Thread mover_movil = new Thread()
		{
			public void run()
			{
				while(actualizar_movil)
				{
					handler_setear_posicion_del_movil.sendEmptyMessage(0);
					try
					{
						sleep(1000);
					}
					catch(InterruptedException e)
					{
						System.out.println("error en el sleep de hilo_actualizar_movil");
					}
				}
			}
		};
		mover_movil.start();		
	}

	//si cambio la orientacion del dispositivo, vuelvo a poner todo en su lugar
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The screen size is read again before recentring because centrar_mapa uses it; both
		// orientation branches rebuild the same way, and any other orientation only updates the
		// size.
		super.onConfigurationChanged(newConfig); 
		// la pantalla giro: el mapa se centra con su nuevo ancho y alto
		Display display = getWindowManager().getDefaultDisplay();
		ancho_pantalla = display.getWidth();
		alto_pantalla = display.getHeight();
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			obtener_pos_tile_centro();
			armar_mapa();
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			obtener_pos_tile_centro();
			armar_mapa();
		}
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case (MotionEvent.ACTION_DOWN):
					// Raw screen coordinates are used so the delta does not depend on the
					// container's own scroll.
					currentX = (int)event.getRawX();
					currentY = (int)event.getRawY();
					break;
			case (MotionEvent.ACTION_MOVE):
					int x = (int)event.getRawX();
					int y = (int)event.getRawY();
					lytContainer.scrollBy(currentX - x, currentY - y);
					
					// Past the left edge, the scroll moves forward one tile and the centre tile
					// moves one column left, so after the rebuild the same ground stays under the
					// finger; with tam_tile 256, a scroll of -10 becomes 246.
					if(lytContainer.getScrollX() < 0)
					{
						lytContainer.scrollTo(lytContainer.getScrollX() + tam_tile, lytContainer.getScrollY());
						pos_tile_centro[0] = pos_tile_centro[0] - 1;
						armar_mapa();
					}
					// Rows use the opposite sign: scrolling above the top raises the centre row
					// index by one, matching armar_mapa, where the top row has the highest index.
					if(lytContainer.getScrollY() < 0)
					{
						lytContainer.scrollTo(lytContainer.getScrollX(), lytContainer.getScrollY() + tam_tile);
						pos_tile_centro[1] = pos_tile_centro[1] + 1;
						armar_mapa();
					}
					// The right and bottom limits are the map size minus the visible container
					// size.
					if(lytContainer.getScrollX() > ancho_mapa - lytContainer.getWidth())
					{
						lytContainer.scrollTo(lytContainer.getScrollX() - tam_tile, lytContainer.getScrollY());
						pos_tile_centro[0] = pos_tile_centro[0] + 1;
						armar_mapa();
					}
					if(lytContainer.getScrollY() > alto_mapa - lytContainer.getHeight())
					{
						lytContainer.scrollTo(lytContainer.getScrollX(), lytContainer.getScrollY() - tam_tile);
						pos_tile_centro[1] = pos_tile_centro[1] - 1;
						armar_mapa();
					}
					currentX = x;
					currentY = y;
					break;
		}
		// Returning true consumes every event, so the move events of a drag keep arriving.
		return true;
	}
	
	public void onBackPressed()
	{
		// Clearing the flag stops the update loop; finish is called directly instead of the
		// default back handling.
		actualizar_movil = false;
		finish();
	}	
}
