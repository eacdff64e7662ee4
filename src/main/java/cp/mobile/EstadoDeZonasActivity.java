/*
 * Shows the unit's current zone and position, its pending requested zones and per-zone unit counts
 * as Android tables, reading each value through BdUtiles for the session user. onCreate finds the
 * two tables, fills them once with setear_datos, and then starts a polling thread. That thread
 * watches the shared Sesion flag actualizar_estado_de_zonas and, through a Handler, makes
 * setear_datos run again on the activity's thread. The volatile ver_estado_de_zonas flag, written
 * on the UI thread and read by the loop, keeps that thread alive. The menu refresh runs between
 * onResume and onPause.
 */
package cp.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cp.mobile.utiles.Menu;

public class EstadoDeZonasActivity extends Activity {

	private final static String TAG = "EstadoDeZonasActivity";	
	private Sesion sesion = Sesion.getInstance();
	private BdUtiles bd_utiles = new BdUtiles();
	private Menu menu = new Menu();
	private LinearLayout lytEstadoDeZonas;
	TableLayout tabla;
	TableLayout tabla_rumbo;
	/**
	 * Volatile so the polling thread sees writes made on the UI thread; otherwise the loop could
	 * keep reading a stale true and never stop.
	 */
	volatile boolean ver_estado_de_zonas;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.estado_de_zonas);
		
		tabla_rumbo = (TableLayout) findViewById(R.id.tblRumbo);
		tabla = (TableLayout) findViewById(R.id.tblListado);
		
		// Must come after both findViewById calls, since setear_datos dereferences tabla and
		// tabla_rumbo at once.
		setear_datos();
		ver_estado_de_zonas = true;
		// The flag is raised before the thread starts; if the order were swapped, the loop would
		// see false on its first check and end at once.
		actualizar_automaticamente();
		
		lytEstadoDeZonas = (LinearLayout) findViewById(R.id.lytEstadoDeZonas);
		// muestro el menu
		menu.mostrar_menu(this,lytEstadoDeZonas);
	}
	
	/**
	 * Rebuilds both tables from scratch on each call, so repeated calls from the button and from
	 * the handler replace rows instead of stacking them. It touches views, so it must run on the
	 * activity's thread. Lists appear only when disponible is 1 or 2, and the current zone only
	 * when it is 1.
	 */
	public void setear_datos(){
		tabla_rumbo.removeAllViewsInLayout();
		tabla.removeAllViewsInLayout();
		
		Log.d("rumbo", "tengo el rumbo en setear_datos: RUMBO = "+sesion.rumbo);
		
		// sesion.rumbo must be non-null here, since equals is called on it directly.
		if (!sesion.rumbo.equals("")){
			// The rumbo table takes no space when there is no rumbo.
			tabla_rumbo.setVisibility(View.VISIBLE);			
			
			TableRow campos_rumbo = new TableRow(this);
			campos_rumbo.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			campos_rumbo.setPadding(0, 0, 0, 1);
			
			TextView campo_rumbo = new TextView(this);
			campo_rumbo.setText(getString(R.string.rubmo));				
			campo_rumbo.setBackgroundColor(Color.parseColor("#666666"));
			campo_rumbo.setTextColor(Color.WHITE);
			campo_rumbo.setPadding(20, 10, 6, 10);
			campo_rumbo.setGravity(Gravity.CENTER);
			campos_rumbo.addView(campo_rumbo);
			
			tabla_rumbo.addView(campos_rumbo,
					new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
			
			 // The value row is added only after layout, because its width comes from the table's
			 // measured width, which is not known before the first layout pass.
			 ViewTreeObserver vto = tabla_rumbo.getViewTreeObserver(); 

		     if (vto != null){
		         vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
		             @Override
		             public void onGlobalLayout() {
		                    // The listener removes itself first, so it fires once per setear_datos
		                    // call instead of on every later layout.
		                    tabla_rumbo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		                    
		                    int ancho_tabla_rumbo = tabla_rumbo.getMeasuredWidth(); 
		                    Log.d("rumbo", "ancho de la tabla de rumbo = "+ancho_tabla_rumbo);
		                    
		                    TableRow datos_rumbo = new TableRow(getApplicationContext());
							datos_rumbo.setLayoutParams(new LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.WRAP_CONTENT));
							datos_rumbo.setPadding(0, 0, 0, 1);
							
							TextView dato_rumbo = new TextView(getApplicationContext());
							dato_rumbo.setText(sesion.rumbo);				
							dato_rumbo.setBackgroundColor(Color.parseColor("#333333"));
							dato_rumbo.setTextColor(Color.WHITE);
							dato_rumbo.setPadding(6, 10, 6, 10);
							dato_rumbo.setTextSize(20);
							dato_rumbo.setGravity(Gravity.LEFT);
							// Forcing the cell to the table's full measured width lets the
							// direction text span the table rather than take the header column's
							// width.
							dato_rumbo.setWidth(ancho_tabla_rumbo);
							datos_rumbo.addView(dato_rumbo);
							
							tabla_rumbo.addView(datos_rumbo,
									new TableLayout.LayoutParams(
											LayoutParams.FILL_PARENT,
											LayoutParams.WRAP_CONTENT));
		             }
		         });
		     }
			
		}else{
			tabla_rumbo.setVisibility(View.GONE);
		}
		
		tabla.removeAllViews();
		TableRow campos_estado_movil = new TableRow(this);
		campos_estado_movil.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		campos_estado_movil.setPadding(0, 0, 0, 1);
		
		TextView campo_zona_actual = new TextView(this);
		campo_zona_actual.setText(getString(R.string.zona_actual));				
		campo_zona_actual.setBackgroundColor(Color.parseColor("#666666"));
		campo_zona_actual.setTextColor(Color.WHITE);
		campo_zona_actual.setPadding(20, 10, 6, 10);
		campo_zona_actual.setGravity(Gravity.CENTER);
		campos_estado_movil.addView(campo_zona_actual);
		
		TextView campo_posicion = new TextView(this);
		campo_posicion.setText(getString(R.string.pos_actual));				
		campo_posicion.setBackgroundColor(Color.parseColor("#666666"));
		campo_posicion.setTextColor(Color.WHITE);
		campo_posicion.setPadding(6, 10, 6, 10);
		campo_posicion.setGravity(Gravity.CENTER);
		campos_estado_movil.addView(campo_posicion);
		
		tabla.addView(campos_estado_movil,
				new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
		
		// "-" is what the two cells show when the unit is not available or the stored text cannot
		// be parsed.
		String movil_zona = "-";
		String movil_posicion = "-";
		
		String disponible = bd_utiles.obtener_parametro(this, "disponible", sesion.usuario);
		
		// Only "1" leads to parsing the current zone; "2" still shows the lists below but keeps
		// both cells at "-".
		if (disponible.equals("1")){ //si el movil esta disponible
			String datos_movil = bd_utiles.obtener_parametro(this, "zona_actual", sesion.usuario);
			try{
				// Expects space-separated words starting with "Zona", with the zone as word 1 and
				// the position as word 4; e.g. "Zona 7 a b 3" gives zone "7" and position "3".
				// Text shorter than 4 characters, or with fewer than 5 words, throws, and the
				// catch puts the zone back to "-" while the position stays "-".
				if (datos_movil.substring(0,4).equals("Zona")){
					String[] datos_sep = datos_movil.split(" ");
					movil_zona = datos_sep[1];
					movil_posicion = datos_sep[4];
				}
			}catch (Exception e){
				movil_zona = "-";
			}
		}
		
		TableRow datos_estado_movil = new TableRow(this);
		datos_estado_movil.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		datos_estado_movil.setPadding(0, 0, 0, 1);
		
		TextView dato_zona_actual = new TextView(this);
		dato_zona_actual.setText(movil_zona);				
		dato_zona_actual.setBackgroundColor(Color.parseColor("#333333"));
		dato_zona_actual.setTextColor(Color.WHITE);
		dato_zona_actual.setPadding(6, 10, 6, 10);
		dato_zona_actual.setGravity(Gravity.CENTER);
		datos_estado_movil.addView(dato_zona_actual);
		
		TextView dato_posicion = new TextView(this);
		dato_posicion.setText(movil_posicion);				
		dato_posicion.setBackgroundColor(Color.parseColor("#333333"));
		dato_posicion.setTextColor(Color.WHITE);
		dato_posicion.setPadding(6, 10, 6, 10);
		dato_posicion.setGravity(Gravity.CENTER);
		datos_estado_movil.addView(dato_posicion);
		
		tabla.addView(datos_estado_movil,
				new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
		
		// zonas pedidas pendientes
		String zonas_pedidas = bd_utiles.obtener_parametro(this, "zonas_pedidas", sesion.usuario);
		
		// si hay zonas pedidas y estoy disponible
		if (!zonas_pedidas.equals("") && (disponible.equals("1") || disponible.equals("2"))){
			// titulo
			TableRow campos_zonas_pedidas = new TableRow(this);
			campos_zonas_pedidas.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			campos_zonas_pedidas.setPadding(0, 0, 0, 1);
			
			TextView campo_zona_pedida = new TextView(this);
			campo_zona_pedida.setText(getString(R.string.zonas_pedidas));				
			campo_zona_pedida.setBackgroundColor(Color.parseColor("#666666"));
			campo_zona_pedida.setTextColor(Color.WHITE);
			campo_zona_pedida.setPadding(20, 10, 6, 10);
			campo_zona_pedida.setGravity(Gravity.CENTER);
			campos_zonas_pedidas.addView(campo_zona_pedida);
			
			TextView campo_cant_pedidas = new TextView(this);
			campo_cant_pedidas.setText(getString(R.string.cant_servicios));				
			campo_cant_pedidas.setBackgroundColor(Color.parseColor("#666666"));
			campo_cant_pedidas.setTextColor(Color.WHITE);
			campo_cant_pedidas.setPadding(6, 10, 6, 10);
			campo_cant_pedidas.setGravity(Gravity.CENTER);
			campos_zonas_pedidas.addView(campo_cant_pedidas);
			
			tabla.addView(campos_zonas_pedidas,
					new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
			
			// The pattern " | " is a regex alternation of a single space with a single space, so
			// it splits on every space. "3(2) | 5(1)" becomes "3(2)", "|" and "5(1)", and the bare
			// "|" tokens are skipped below.
			String[] zonas_pedidas_sep = zonas_pedidas.split(" | ");
			
			for (String zona_pedida: zonas_pedidas_sep) {
			    
			    if (!zona_pedida.trim().equals("|")){
			    	// "3(2)" turns into "3-2", which the split on "-" makes ["3", "2"]. Each entry
			    	// must hold a "(" or "-" for index 1 to exist, and only the first two parts
			    	// are shown.
			    	zona_pedida = zona_pedida.replace("(", "-");
					zona_pedida = zona_pedida.replace(")", "");
					
					String[] zona_pedida_sep = zona_pedida.split("-");
					
					TableRow fila = new TableRow(this);
					fila.setLayoutParams(new LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
					// With one pixel of bottom padding, the row's black background shows as a thin
					// line under the two cells.
					fila.setBackgroundColor(Color.BLACK);
					fila.setPadding(0, 0, 0, 1);
					
					TextView zona = new TextView(this);
					zona.setText(zona_pedida_sep[0]);				
					zona.setBackgroundColor(Color.parseColor("#333333"));
					zona.setTextColor(Color.WHITE);
					zona.setPadding(6, 10, 6, 10);
					zona.setGravity(Gravity.CENTER);
					fila.addView(zona);
							
					TextView pos = new TextView(this);
					pos.setText(zona_pedida_sep[1]);				
					pos.setBackgroundColor(Color.parseColor("#333333"));
					pos.setTextColor(Color.WHITE);
					pos.setPadding(6, 10, 6, 10);
					pos.setGravity(Gravity.CENTER);
					fila.addView(pos);
					
					tabla.addView(fila,
							new TableLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.WRAP_CONTENT));	
			    }
			}		
			
		}
		
		// Uses the same "zone(count)" format and " | " separators as zonas_pedidas, and is parsed
		// the same way.
		String cant_mov_por_zona = bd_utiles.obtener_parametro(this, "cant_mov_por_zona", sesion.usuario);
		if (!cant_mov_por_zona.equals("") && (disponible.equals("1") || disponible.equals("2"))){
			//titulo
			TableRow campos_cant_mov = new TableRow(this);
			campos_cant_mov.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			campos_cant_mov.setPadding(0, 0, 0, 1);
			
			TextView campo_zona = new TextView(this);
			campo_zona.setText(getString(R.string.zonas));				
			campo_zona.setBackgroundColor(Color.parseColor("#666666"));
			campo_zona.setTextColor(Color.WHITE);
			campo_zona.setPadding(20, 10, 6, 10);
			campo_zona.setGravity(Gravity.CENTER);
			campos_cant_mov.addView(campo_zona);
			
			TextView campo_moviles = new TextView(this);
			campo_moviles.setText(getString(R.string.cant_moviles));				
			campo_moviles.setBackgroundColor(Color.parseColor("#666666"));
			campo_moviles.setTextColor(Color.WHITE);
			campo_moviles.setPadding(6, 10, 6, 10);
			campo_moviles.setGravity(Gravity.CENTER);
			campos_cant_mov.addView(campo_moviles);
			
			tabla.addView(campos_cant_mov,
					new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
			
			String[] cant_mov_por_zona_sep = cant_mov_por_zona.split(" | ");
			for (String cant_mov_zona: cant_mov_por_zona_sep){
				
				// Skips the separator tokens that the space split leaves behind, as in the
				// pending-zones loop.
				if (!cant_mov_zona.trim().equals("|")){
					cant_mov_zona = cant_mov_zona.replace("(", "-");
					cant_mov_zona = cant_mov_zona.replace(")", "");
					
					// "4(6)" has become "4-6", which gives zone "4" and count "6"; an entry with
					// no "(" or "-" has no index 1.
					String[] cant_mov_zona_sep = cant_mov_zona.split("-");
					
					TableRow fila = new TableRow(this);
					fila.setLayoutParams(new LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
					fila.setPadding(0, 0, 0, 1);
					
					TextView zona = new TextView(this);
					zona.setText(cant_mov_zona_sep[0]);				
					zona.setBackgroundColor(Color.parseColor("#333333"));
					zona.setTextColor(Color.WHITE);
					zona.setPadding(6, 10, 6, 10);
					zona.setGravity(Gravity.CENTER);
					fila.addView(zona);
							
					TextView moviles = new TextView(this);
					moviles.setText(cant_mov_zona_sep[1]);				
					moviles.setBackgroundColor(Color.parseColor("#333333"));
					moviles.setTextColor(Color.WHITE);
					moviles.setPadding(6, 10, 6, 10);
					moviles.setGravity(Gravity.CENTER);
					fila.addView(moviles);
					
					tabla.addView(fila,
							new TableLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.WRAP_CONTENT));
					
				}
				
			}
		}
				
	}
	
	/**
	 * Takes a View so it can serve as a button click handler; it rebuilds at once, without waiting
	 * for the session flag.
	 */
	public void actualizar(View boton) {
		setear_datos();
	}
	
	/**
	 * Created along with the activity, so handleMessage runs on the activity's thread; the polling
	 * thread cannot touch views itself. The message contents are ignored.
	 */
	private Handler handler_setear_datos = new Handler() {
  		@Override
  		public void handleMessage(Message msg) {
  			setear_datos();
  		}
  	};
	
  	/**
  	 * Each call starts a new thread. The only caller shown is onCreate, and onResume only raises
  	 * the flag, so a loop that has already ended is not started again.
  	 */
  	public void actualizar_automaticamente() {
		// Polls the session flag once a second until ver_estado_de_zonas turns false, which
		// happens in atras, in onDestroy and when onResume finds a service. The flag is cleared
		// before posting, so a request made meanwhile causes one more refresh.
		Thread estado_de_zonas = new Thread() {
			@Override
			public void run() {
				while (ver_estado_de_zonas){
					if (sesion.actualizar_estado_de_zonas) {
						Log.d(TAG, "Estoy en actualizar_automaticamente el estado de las zonas");
						sesion.actualizar_estado_de_zonas = false;
						handler_setear_datos.sendEmptyMessage(0);
					}
					try {
						// With a one-second sleep, a refresh request is shown up to about a second
						// after the flag is set.
						sleep(1 * 1000);
					} catch (InterruptedException e) {
						// An interrupt is only logged; the loop goes on as long as the flag stays
						// true.
						Log.d(TAG, "ERROR en el sleep de actualizar_automaticamente el estado de las zonas");
					}
				}				
			}
		};
		estado_de_zonas.start();
	}
  	
  	/**
	 * Este metodo termina la actividad, lo llama el boton Atras
	 */
	public void atras(View boton) {
		// Lowered before finish so the polling thread ends at its next check, within about one
		// sleep.
		ver_estado_de_zonas = false;
		finish();
	}
  	
  	@Override
  	public void onResume() {
		super.onResume();
		Log.d(TAG, "entro al estado onResume");
		// Keeps a running loop alive after a pause, but does not start a new thread.
		ver_estado_de_zonas = true;		
		//si tengo un servicio salgo de esta activity
		if(bd_utiles.obtener_parametro(this, "tengo_servicio", sesion.usuario).equals("1")){
			// finish does not return early, so the flag is still lowered and the menu refresh
			// below still starts; the following onPause stops it.
			finish();
			ver_estado_de_zonas = false;
		}
		// inicia la actualizacion del menu
		menu.comenzar_actualizar_menu();		
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "entro al estado onPause");
		// detiene la actualizacion del menu
		menu.detener_actualizar_menu();
	}

	@Override
	public void onDestroy() {
		// termina el hilo de actualizar_automaticamente, se salga por donde se salga
		ver_estado_de_zonas = false;
		// Lowered whichever way the activity closes; the thread sees it after its current sleep at
		// most.
		super.onDestroy();
	}
	
}
