/*
 * Shows live GPS status from the shared Posicion singleton and lets the user raise a panic alert.
 * A background thread posts an empty message every second to a handler created with the activity,
 * and that handler redraws the status fields and the panic button on the main thread. The loop
 * runs while a volatile flag stays true; going back or destroying the activity clears it so the
 * thread ends after its current sleep. The menu refresh is started in onResume and stopped in
 * onPause.
 */
package cp.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cp.mobile.utiles.Menu;

public class EstadoDeGPSActivity extends Activity {
	
	private static final String TAG = "EstadoDeGPSActivity";
	private LinearLayout lytEstadoDeGPS;
	private Button btnActivarPanico;
	private Drawable icono_gps;
	private Drawable icono_gps_panico;
	private Posicion posicion = Posicion.getInstance();
	private Sesion sesion = Sesion.getInstance();
	private BdUtiles bd_utiles = new BdUtiles();
	private Conexion conexion = Conexion.getInstance();
    /**
     * Volatile so the worker thread sees the false written from the main thread in onBackPressed
     * or onDestroy.
     */
    private volatile boolean flag_actualizar_datos_gps = true;
    /**
     * Built during construction on the main thread, so its messages and the view updates they
     * trigger run there and not on the worker thread.
     */
    private Handler handler_actualizar_datos_gps = new Handler()
    {
    	@Override
        public void handleMessage(Message msg)
        {
    		setear_datos_gps();
        }
    };

    private Menu menu = new Menu();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.estado_de_gps);
        
        // The button and both icons must be set before the refresh thread starts, because each
        // tick of the handler uses them.
        btnActivarPanico = (Button) findViewById(R.id.btnActivarPanico);
        icono_gps_panico = getResources().getDrawable(R.drawable.gps_panico);
        icono_gps = getResources().getDrawable(R.drawable.gps);
        
    	actualizar_datos_gps();
        lytEstadoDeGPS = (LinearLayout) findViewById(R.id.lytEstadoDeGPS);
        menu.mostrar_menu(this, lytEstadoDeGPS);
    }
    
    public void setear_datos_gps()
    {
    	TextView txtGPSProvider = (TextView)findViewById(R.id.txtGPSProvider);
    	String gps;
    	if (posicion.gps_provider)
    		gps	= getString(R.string.habilitado);
    	else
    		gps = getString(R.string.deshabilitado);
    	txtGPSProvider.setText(gps);
    	
        TextView txtLatitud = (TextView)findViewById(R.id.txtLatitud);
        txtLatitud.setText(getString(R.string.latitud) + ": " + posicion.latitud_movil);

        TextView txtLongitud = (TextView)findViewById(R.id.txtLongitud);
        txtLongitud.setText(getString(R.string.longitud) + ": " + posicion.longitud_movil);

        String estado = "";
        // Codes 1 to 4 map to starting, stopped, connected and locating; any other value shows as
        // unknown.
        if (posicion.estado_gps == 1)
        	estado = getString(R.string.iniciando);
        else if (posicion.estado_gps == 2)
        	estado = getString(R.string.detenido);
        else if (posicion.estado_gps == 3)
        	estado = getString(R.string.conectado);
         else if(posicion.estado_gps == 4)
        	estado = getString(R.string.localizando);
        else
        	estado = getString(R.string.desconocido);
        TextView txtUltimoEventoGPS = (TextView)findViewById(R.id.txtEstadoGPS);
        txtUltimoEventoGPS.setText(getString(R.string.estado) + ": " + estado);
        
        TextView txtVelocidad = (TextView)findViewById(R.id.txtVelocidad);
        txtVelocidad.setText(getString(R.string.velocidad) + ": " + posicion.velocidad);

        TextView txtRumbo = (TextView)findViewById(R.id.txtRumbo);
        txtRumbo.setText(getString(R.string.rumbo) + ": " + posicion.rumbo);

        TextView txtPresicion = (TextView)findViewById(R.id.txtPresicion);
        txtPresicion.setText(getString(R.string.presicion) + ": " + posicion.presicion);
                
       // Integer division by 1000 turns the value into whole seconds and drops the remainder, so
       // 2500 becomes 2.
       int tiempo_en_empezar = posicion.tiempo_en_empezar / 1000;
        TextView txtTiempoEnEmpezar = (TextView)findViewById(R.id.txtTiempoEnEmpezar);
        txtTiempoEnEmpezar.setText(getString(R.string.tiempo_en_conectar) + ": " + tiempo_en_empezar + " seg.\n\n\n");
        
        // The button gets the panic icon and orange text only when the stored value is exactly
        // "1", otherwise the normal icon and white text.
        String panico_activado = bd_utiles.obtener_parametro(this, "panico_activado", sesion.usuario);
        if (panico_activado.equals("1"))
        {
     		btnActivarPanico.setCompoundDrawablesWithIntrinsicBounds(icono_gps_panico,
     				null, null, null);
         	btnActivarPanico.setTextColor(Color.parseColor("#ed9613"));
        }
        else
        {
     		btnActivarPanico.setCompoundDrawablesWithIntrinsicBounds(icono_gps,
     				null, null, null);
         	btnActivarPanico.setTextColor(Color.parseColor("#ffffff"));
        }
    }
    
    public void actualizar_datos_gps() {
        Thread hilo_actualizar_datos_gps = new Thread() {
            @Override
            public void run() {
                // Sends one message per second until the flag is cleared; an interrupt is only
                // printed, so the loop keeps going and stops only through the flag.
                while (flag_actualizar_datos_gps)
                {
                    handler_actualizar_datos_gps.sendEmptyMessage(0);        
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    	System.out.println(e.getMessage());
                    }
                }
            }
        };
        hilo_actualizar_datos_gps.start();
    }

    public void activar_panico(View boton)
    {
    	Log.d(TAG, "toco el boton de panico");
    	
    	// Nothing happens if panic is already on, or if the stored values say the user is
    	// available (disponible "1") without a service (tengo_servicio "0"); every other
    	// combination activates it.
    	String panico_activado = bd_utiles.obtener_parametro(this, "panico_activado", sesion.usuario);
    	Log.d(TAG, "panico_activado = " + panico_activado);
    	
    	if (panico_activado.equals("1"))
    	{
    		//El panico ya esta activado, no hago nada
    		Log.d(TAG, "El panico ya esta activado");
    	}
    	else
    	{
	    	String disponible = bd_utiles.obtener_parametro(this, "disponible", sesion.usuario);
	    	Log.d(TAG, "disponible = " + disponible);
	    	String tengo_servicio = bd_utiles.obtener_parametro(this, "tengo_servicio", sesion.usuario);
	    	Log.d(TAG, "tengo_servicio = " + tengo_servicio);

			if (disponible.equals("1") && tengo_servicio.equals("0"))
			{
				//No se puede activar el panico estando libre, no hago nada
				Log.d(TAG, "No puede activar el panico estando libre");
			}
			else
			{
				// Activo el panico ya que no esta activado
				bd_utiles.ejecutar_sql(this, "UPDATE parametros SET panico_activado = 1");
				// Sends the code 114, a # and the user name through the shared connection, after
				// panico_activado is stored so the next tick already shows the panic button.
				conexion.enviar("114#" + sesion.usuario);
			}
    	}
    }    

    @Override
    public void onBackPressed() {
    	// Clears the loop flag before finishing; onDestroy clears it again, covering exits that
    	// skip the back button.
    	flag_actualizar_datos_gps = false;
    	finish();
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "entro al estado onResume");
		menu.comenzar_actualizar_menu();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "entro al estado onPause");
		menu.detener_actualizar_menu();
	}

	@Override
	public void onDestroy()
	{
		// termina el hilo de actualizar_datos_gps, se salga por donde se salga
		flag_actualizar_datos_gps = false;
		super.onDestroy();
	}

}
