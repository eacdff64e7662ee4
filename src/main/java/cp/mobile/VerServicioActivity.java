/*
 * Shows the service currently assigned to the user, reads it aloud through TtsService and lets the
 * user mark it occupied. The service data comes from stored per-user parameters. setear_datos
 * fills the views and saves domicilio, nombre, observacion, ciudad and fecha_hora, which
 * reproducir_datos then turns into speech. Marking the service occupied runs from ocupado to a
 * yes/no dialog and then to enviar_comando, whose reply reaches respuesta_comando through a
 * Handler. A matching reply clears the service and closes the screen. onResume closes the screen
 * when no address is stored and starts the menu refresh that onPause stops.
 */
package cp.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cp.mobile.utiles.Menu;

public class VerServicioActivity extends Activity {
	private final static String TAG = "VerServicioActivity";
	private Conexion conexion = Conexion.getInstance();
	private Sesion sesion = Sesion.getInstance();
	private Posicion posicion = Posicion.getInstance();
	private Alertas alertas = new Alertas();
    private Menu menu = new Menu();
	private BdUtiles bd_utiles = new BdUtiles();
	private LinearLayout lytVerServicio;
	/**
	 * These fields are filled by setear_datos and read by reproducir_datos, and an empty string
	 * means that part of the service is absent.
	 */
	private String domicilio = "";
	private String ciudad = "";
	private String observacion = "";
	private String fecha_hora = "";
	private String nombre = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ver_servicio);

		// The stored parameter must hold an integer, or parseInt throws. A value of 1 shows only
		// the destination-zone button, and any other value shows only the occupied button.
		if(Integer.parseInt(bd_utiles.obtener_parametro(this, "anotar_zona_destino", sesion.usuario)) == 1)
        {
	        findViewById(R.id.btnDestino).setVisibility(View.VISIBLE);
	        findViewById(R.id.btnOcupado).setVisibility(View.GONE);
        }
        else
        {
	        findViewById(R.id.btnOcupado).setVisibility(View.VISIBLE);
	        findViewById(R.id.btnDestino).setVisibility(View.GONE);
        }
       	// This runs before the menu is shown, and it already starts speech when an address is
       	// stored.
       	setear_datos();
        lytVerServicio=(LinearLayout)findViewById(R.id.lytVerServicio);
        menu.mostrar_menu(this, lytVerServicio);
    }
    
    public void setear_datos()
    {
        TextView txtDireccion = (TextView) findViewById(R.id.txtDireccion);
        TextView txtNombre = (TextView) findViewById(R.id.txtNombre);
        TextView txtObservacion = (TextView) findViewById(R.id.txtObservacion);
        TextView txtFechaHora = (TextView) findViewById(R.id.txtFechaHora);
        TextView txtCiudad = (TextView) findViewById(R.id.txtCiudad);
        String direccion = bd_utiles.obtener_parametro(this, "direccion", sesion.usuario);
        ciudad = bd_utiles.obtener_parametro(this, "ciudad", sesion.usuario);
        fecha_hora = bd_utiles.obtener_parametro(this, "fecha_hora_servicio", sesion.usuario);
        // The address is stored as address, name and observation joined by "-". For example,
        // "Street 5-Ana-Door 3" gives domicilio "Street 5", nombre "Ana" and observacion "Door 3".
        // split drops trailing empty pieces, so "Street 5--" gives one piece, and pieces past the
        // third are ignored. An empty string still gives one empty piece.
        String[] separado = direccion.split("-");
        if (separado.length>0)
        {
        	domicilio = separado[0];
        	if(separado.length == 1)
        	{
        		txtDireccion.setText(separado[0]);
        	}
        	else if(separado.length == 2)
        	{
        		txtDireccion.setText(separado[0]);
        		// A blank name is neither shown nor stored, so nombre stays empty and
        		// reproducir_datos leaves it out of the spoken text.
        		if(!separado[1].trim().equals("")) 
        		{
        			txtNombre.setText(this.getString(R.string.nombre) + "\n" + separado[1]);
        			nombre = separado[1];
        		}
        	}
        	else
        	{
        		txtDireccion.setText(separado[0]);
        		if(!separado[1].trim().equals("")) 
        		{
        			txtNombre.setText(this.getString(R.string.nombre) + "\n" + separado[1]);
        			nombre = separado[1];
        		}
        		if(!separado[2].trim().equals("")) 
        		{
        			txtObservacion.setText(this.getString(R.string.observacion) + "\n" + separado[2]);
        			observacion = separado[2];
        		}
        		
        	}
        	
        	
        }
        txtCiudad.setText(this.getString(R.string.ciudad) + "\n" + ciudad);
        txtFechaHora.setText(this.getString(R.string.fecha_hora) + "\n" + fecha_hora);
        ((TextView) findViewById(R.id.txtEspacioEnBlanco)).setText("\n\n\n");
        
        //Reproduczco los datos del servicio con el sintetizador (sin servicio la pantalla se cierra en onResume)
        if (!direccion.equals(""))
        	reproducir_datos();
    }
    
    public void seccion_zona_de_destino(View boton)
    {
        Intent i = new Intent(this, ZonaDeDestinoActivity.class);
        startActivity(i);
    }
    
    public void ocupado(View boton)
    {
    	// Proximity is checked only while GPS is enabled. Otherwise the user is told to turn it on
    	// and nothing is sent.
    	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
    	if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
    		String latitud_servicio = bd_utiles.obtener_parametro(getApplicationContext(), "latitud", sesion.usuario);
    		String longitud_servicio = bd_utiles.obtener_parametro(getApplicationContext(), "longitud", sesion.usuario);
    		double latitud_servicio_double = 0;
    		double longitud_servicio_double = 0;
			try
			{
				// The stored values are divided by 3600 before the proximity check. If parsing
				// throws, any value not yet set stays 0 and the check still runs with it.
				latitud_servicio_double = Double.parseDouble (latitud_servicio) / 3600;
				longitud_servicio_double = Double.parseDouble (longitud_servicio) / 3600;
			}
			catch (Exception e)
			{
		   		Log.d("esta_cerca", "No se pudo pasar a double la latitud y la longitud del servicio");
			}
    		Double latitud_movil = posicion.latitud_movil;
    		Double longitud_movil = posicion.longitud_movil;
    		// This compares the stored service point with the device position last held by
    		// Posicion, within the session's allowed distance.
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
    	    	// The command is final so the dialog's listener can capture it. Its last field is
    	    	// 0, where ZonaDeDestinoActivity sends the typed zone instead.
    	    	final String comando = "107#" + sesion.usuario + "#"+ fecha_hora_servicio + "#" + telefono + "#0";
    	    	mostrar_pregunta(this.getString(R.string.ocupado), this.getString(R.string.pregunta_ocupado), comando);
    		}
		}
    	else
    	{
			alertas.mostrar_mensaje(this.getString(R.string.titulo_no_se_puede_ocupar), this.getString(R.string.debe_habilitar_gps), this);
    	}
    }
    
    /**
     * Only the yes button sends the command. The no button just closes the dialog and leaves the
     * service as it was.
     */
    public void mostrar_pregunta(String titulo, String mensaje, final String comando)
    {
    	AlertDialog.Builder alerta = new AlertDialog.Builder(this);

		alerta.setTitle(titulo);
		alerta.setMessage(mensaje);
		alerta.setIcon(android.R.drawable.ic_menu_help);

		alerta.setPositiveButton(R.string.si,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				enviar_comando(comando);
			}
		});

		alerta.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
			}
		});

		alerta.show();
    		
    }
    public void enviar_comando(String comando)
	{
        // The loading indicator is hidden only in respuesta_comando, so it stays up until a reply
        // comes back through the handler.
        alertas.mostrar_cargador(this);

		// The Handler is created on the UI thread, so respuesta_comando runs there and may update
		// views and finish the activity.
		conexion.enviar_comando(comando, new Handler(){
        	public void handleMessage(Message msg){
        		//Mostramos la respuesta
        		respuesta_comando(msg.obj.toString());
        	}
        });
	}
    public void respuesta_comando(String respuesta)
	{

		// The reply is split on "#". A reply whose field 0 is "213" and field 2 is "107", e.g.
		// "213#x#107", confirms the occupied command and clears the service. The reply needs at
		// least three fields for this check, and any other reply only hides the loader.
		String[] separado = respuesta.split("#");
		if(separado[0].trim().equals("213") && separado[2].trim().equals("107"))
		{
			bd_utiles.dejar_sin_servicio(this, sesion.usuario, 2);
			//actualizo menu
            sesion.actualizar_menu = true;
			finish();
		}
		alertas.ocultar_cargador();
	}
    public void mapa(View boton)
    {
    	// A session value of "0" disables the map and shows a toast instead of opening
    	// MapaActivity.
    	if(sesion.ver_mapa_en_movil.equals("0"))
    	{
    		alertas.mostrar_toast(this,getString(R.string.sin_mapa));
    	}
    	else
    	{
	    	Intent i = new Intent(this, MapaActivity.class);
	        startActivity(i);
    	}
    }
    public void click_reproducir_domicilio(View boton)
    {
    	reproducir_datos();
    }
    /**
     * Builds the spoken text as domicilio, "de" and ciudad. If es_anticipado is not blank, it puts
     * "anticipado para", hh:mm and "en" in front. It then appends ". para" plus the name, and ".
     * observacion:" plus the observation, each only when that part is not blank.
     */
    public void reproducir_datos()
    {
    	Intent tts = new Intent(getApplicationContext(),TtsService.class);
        // Any running TtsService is stopped before it is started again with the new text in the
        // "Mensaje" extra.
        stopService(tts);
        
        String texto = domicilio + this.getString(R.string.de) + ciudad;
        // fecha_hora must hold a date and a time separated by a space, with the time split by ":".
        // For example, a time of "14:35:00" becomes "14:35".
        String[] fh_separada = fecha_hora.split(" ");
        String[] h_separada = fh_separada[1].split(":");
        String hora = h_separada[0] + ":" +  h_separada[1];
        String es_anticipado = bd_utiles.obtener_parametro(this, "es_anticipado", sesion.usuario);
        if(!es_anticipado.trim().equals(""))
        {
        	texto = getString(R.string.anticipado_para) + hora + getString(R.string.en) +  texto;
        }
        if(!nombre.trim().equals(""))
        {
        	texto = texto + ". " + getString(R.string.para) + nombre;
        }
        if(!observacion.trim().equals(""))
        {
        	texto = texto + ". " + getString(R.string.observacion) + ": "  + observacion;
        }
        
        tts.putExtra("Mensaje",texto);
        startService(tts);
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
    	
    	// The screen finishes once the stored address has been cleared. The code after it still
    	// runs, so the menu refresh starts before the finish takes effect.
    	if(bd_utiles.obtener_parametro(this, "direccion", sesion.usuario).equals(""))
        {
    		finish();
        }

    	
    	menu.comenzar_actualizar_menu();
    }
    @Override
    public void onPause() 
    {
    	super.onPause();
    	Log.d(TAG, "entro al estado onPause");
    	
    	// This stops the refresh started in onResume while the screen is not visible.
    	menu.detener_actualizar_menu();
    }
}
