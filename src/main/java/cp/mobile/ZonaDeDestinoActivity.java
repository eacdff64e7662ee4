/*
 * Lets the user type a destination zone and mark the current service occupied with it.
 * zona_de_destino checks the input, the GPS state and the proximity to the stored service point.
 * It then sends command 107 with the zone as the last field, and respuesta_comando handles the
 * server reply on the UI thread. When the zone is accepted, the service is cleared, the zone is
 * stored locally and the screen closes.
 */
package cp.mobile;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cp.mobile.utiles.Menu;

public class ZonaDeDestinoActivity extends Activity {
	private final static String TAG = "ZonaDeDestinoActivity";
	private Conexion conexion = Conexion.getInstance();
	private Sesion sesion = Sesion.getInstance();
	private Alertas alertas = new Alertas();
    private Menu menu = new Menu();
	private BdUtiles bd_utiles = new BdUtiles();
	private Posicion posicion = Posicion.getInstance();
	private LinearLayout lytZonaDeDestino;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zona_de_destino);

        lytZonaDeDestino=(LinearLayout)findViewById(R.id.lytZonaDeDestino);
        menu.mostrar_menu(this, lytZonaDeDestino);
    }
    
    public void zona_de_destino(View boton)
    {
    	EditText txtNumeroDeZona = (EditText) findViewById(R.id.txtNumeroDeZona);
		// Only an empty entry stops here. Any other text is sent as the zone unchanged.
		final String id_zona = txtNumeroDeZona.getText().toString();
		if (id_zona.equals(""))
		{
			alertas.mostrar_mensaje(this.getString(R.string.titulo_no_se_puede_ocupar), this.getString(R.string.debe_ingresar_zona), this);
		}
		else
		{
	    	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
	    	if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{		    		
	    		String latitud_servicio = bd_utiles.obtener_parametro(getApplicationContext(), "latitud", sesion.usuario);
	    		String longitud_servicio = bd_utiles.obtener_parametro(getApplicationContext(), "longitud", sesion.usuario);
	    		double latitud_servicio_double = 0;
	    		double longitud_servicio_double = 0;
				try
				{
					// This uses the same conversion as VerServicioActivity.ocupado: the values are
					// divided by 3600, and a value left unparsed stays 0.
					latitud_servicio_double = Double.parseDouble (latitud_servicio) / 3600;
					longitud_servicio_double = Double.parseDouble (longitud_servicio) / 3600;
				}
				catch (Exception e)
				{
			   		Log.d("esta_cerca", "No se pudo pasar a double la latitud y la longitud del servicio");
				}
	    		Double latitud_movil = posicion.latitud_movil;
	    		Double longitud_movil = posicion.longitud_movil;
	    		boolean esta_cerca = posicion.esta_cerca(latitud_servicio_double, longitud_servicio_double, latitud_movil, longitud_movil, sesion.distancia_permitida); 
	    		Log.d("esta_cerca", "RTA esta_cerca = " + esta_cerca);
	    		if(!esta_cerca)
	    		{
	    			alertas.mostrar_mensaje(this.getString(R.string.titulo_no_se_puede_ocupar), this.getString(R.string.no_se_puede_ocupar), this);
	    		}
	    		else
	    		{
	    			String fecha_hora_servicio = bd_utiles.obtener_parametro(this, "fecha_hora_servicio", sesion.usuario);
			    	String telefono = bd_utiles.obtener_parametro(this, "telefono", sesion.usuario);
			    	String comando = "107#" + sesion.usuario + "#"+ fecha_hora_servicio + "#" + telefono + "#" + id_zona;
			    	// Unlike VerServicioActivity, there is no confirmation dialog here, so the
			    	// command is sent at once.
			    	enviar_comando(comando, id_zona);
	    		}
			}
	    	else
	    	{
				alertas.mostrar_mensaje(this.getString(R.string.titulo_no_se_puede_ocupar), this.getString(R.string.debe_habilitar_gps), this);
	    	}	    	
		}
        
    }
    public void enviar_comando(String comando, final String id_zona)
	{
        alertas.mostrar_cargador(this);

		// The zone is captured so the reply handler can store it, and the Handler runs the reply
		// on the UI thread.
		conexion.enviar_comando(comando, new Handler(){
        	public void handleMessage(Message msg){
        		//Mostramos la respuesta
        		respuesta_comando(msg.obj.toString(), id_zona);
        	}
        });
	}
    public void respuesta_comando(String respuesta, String id_zona)
	{

		String[] separado = respuesta.split("#");
		// Field 3 of a matching 107 reply tells whether the zone exists. "1", as in "213#x#107#1",
		// accepts it. Anything else shows the unknown-zone message and keeps the screen open.
		if(separado[0].trim().equals("213") && separado[2].trim().equals("107"))
		{
			if(separado[3].trim().equals("1"))
			{
				bd_utiles.dejar_sin_servicio(this, sesion.usuario, 2);
				// se escapan las comillas simples de la zona ingresada y del usuario
				String sql = "UPDATE parametros SET disponible = 2, zona_actual = " + DatabaseUtils.sqlEscapeString(id_zona) + " WHERE usuario = " + DatabaseUtils.sqlEscapeString(String.valueOf(sesion.usuario));
            	// Runs after dejar_sin_servicio, so disponible = 2 is the last value written for this
            	// user. limpiar_zonas then clears the zones until the server's 201, which follows this reply.
            	bd_utiles.ejecutar_sql(getApplicationContext(), sql);
            	bd_utiles.limpiar_zonas(getApplicationContext(), sesion.usuario);

				//actualizo menu
		        sesion.actualizar_menu = true;
				finish();
			}
			else
			{
				alertas.mostrar_mensaje(this.getString(R.string.titulo_no_se_puede_ocupar), this.getString(R.string.zona_no_existente), this);
				
			}
		}
		// The loader is hidden on every reply, whether or not it matches this command.
		alertas.ocultar_cargador();
	}
    public void atras(View boton)
    {
    	finish();
    }
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	Log.d(TAG, "entro al estado onResume");
    	// The refresh is started here and stopped in onPause, so the menu updates only while this
    	// screen is visible.
    	menu.comenzar_actualizar_menu();
    }
    @Override
    public void onPause() 
    {
    	super.onPause();
    	Log.d(TAG, "entro al estado onPause");
    	menu.detener_actualizar_menu();
    }

}
