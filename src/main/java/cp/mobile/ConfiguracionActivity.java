/*
 * Loads server addresses, port, last login, position-send interval and three yes/no options from
 * the parametros store into the configuration form, and writes them back when the user saves.
 * Saving reads every field, keeps the stored port and interval when the typed text is not all
 * digits, and updates parametros in one statement before closing. Getting the map runs three
 * background steps in a fixed order: delete the maps path, download the zip, then unpack it into
 * the session base path. Each step starts only when the previous one reports an empty string, and
 * each gets a fresh non-cancelable progress dialog. Any non-empty report stops the chain and is
 * shown as an error.
 */
package cp.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

/**
 * Registers itself as listener on each background task, and the listener_respuesta handlers below
 * carry the map chain from one step to the next.
 */
public class ConfiguracionActivity extends Activity implements MiListener{

	private BdUtiles bd_utiles = new BdUtiles();
	/**
	 * Replaced by a new dialog at each step of the map chain, so it only refers to the dialog of
	 * the step most recently started.
	 */
	private ProgressDialog progress_dialog;
	private Sesion sesion = Sesion.getInstance();
	/**
	 * Folder removed before a download, while ruta_archivo is where the zip is saved and later
	 * deleted after unpacking.
	 */
	private String ruta_mapas = sesion.ruta_at + "mapas";
	private String ruta_archivo = sesion.ruta_at + "/mapas.zip";
	/**
	 * Set by obtener_mapa before the confirmation dialog, and read only when the download step
	 * starts.
	 */
	private String url_descarga;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Log.d("PATH","ruta_at: " + sesion.ruta_at);
    	
        setContentView(R.layout.configuracion);
        // Must run after setContentView, since it looks up the form views by id.
        setear_datos();
    }

    public void setear_datos()
    {
    	//seteo la primera ip del servidor
        TextView txtPrimeraIp = (TextView)findViewById(R.id.txtPrimeraIp);
        txtPrimeraIp.setText(bd_utiles.obtener_parametro(this, "primera_ip", ""));
        
        //seteo la segunda ip del servidor
        TextView txtSegundaIp = (TextView)findViewById(R.id.txtSegundaIp);
        txtSegundaIp.setText(bd_utiles.obtener_parametro(this, "segunda_ip", ""));
        
        //seteo la tercera ip del servidor
        TextView txtTerceraIp = (TextView)findViewById(R.id.txtTerceraIp);
        txtTerceraIp.setText(bd_utiles.obtener_parametro(this, "tercera_ip", ""));
        
        //seteo el puerto
        TextView txtPuerto = (TextView)findViewById(R.id.txtPuerto);
        txtPuerto.setText(bd_utiles.obtener_parametro(this, "puerto", ""));
        
        //seteo el ultimo usuario logueado
        TextView txtUsuario = (TextView)findViewById(R.id.txtUsuario);
        txtUsuario.setText(bd_utiles.obtener_parametro(this, "ultimo_usuario", ""));
        
        //seteo el ultimo password logueado
        TextView txtPassword = (TextView)findViewById(R.id.txtPassword);
        txtPassword.setText(bd_utiles.obtener_parametro(this, "ultimo_password", ""));
        
        //seteo cada cuanto se envia la posicion
        TextView txtTiempoEnEnviarPosicion = (TextView)findViewById(R.id.txtTiempoEnEnviarPosicion);
        txtTiempoEnEnviarPosicion.setText(bd_utiles.obtener_parametro(this, "tiempo_en_enviar_posicion", ""));
        
        //seteo el permitir anotar en zona
        CheckBox chbPermitirAnotarEnZona = (CheckBox)findViewById(R.id.chbPermitirAnotarEnZona);
        String permitir_anotar_en_zona = bd_utiles.obtener_parametro(this, "permitir_anotar_en_zona", "");
        // Only the exact text "1" checks the box; "0", an empty value or any other text leaves it
        // unchecked, and the same rule holds for the two checkboxes below.
        if(permitir_anotar_en_zona.equals("1"))
        	chbPermitirAnotarEnZona.setChecked(true);
        else
        	chbPermitirAnotarEnZona.setChecked(false);
        
        //seteo si se anota la zona destino
        CheckBox chbAnotarZonaDestino = (CheckBox)findViewById(R.id.chbAnotarZonaDestino);
        String anotar_zona_destino = bd_utiles.obtener_parametro(this, "anotar_zona_destino", "");
        if(anotar_zona_destino.equals("1"))
        	chbAnotarZonaDestino.setChecked(true);
        else
        	chbAnotarZonaDestino.setChecked(false);
        
        //seteo el permitir editar los mensajes
        CheckBox chbPermitirEditarMensaje = (CheckBox)findViewById(R.id.chbPermitirEditarMensaje);
        String permitir_editar_mensaje = bd_utiles.obtener_parametro(this, "permitir_editar_mensaje", "");
        if(permitir_editar_mensaje.equals("1"))
        	chbPermitirEditarMensaje.setChecked(true);
        else
        	chbPermitirEditarMensaje.setChecked(false);

    }
    
    public void guardar_configuracion(View boton)
    {
    	//obtengo primera ip del servidor
    	TextView txtPrimeraIp = (TextView)findViewById(R.id.txtPrimeraIp);
    	String primera_ip = txtPrimeraIp.getText().toString();
    	
     	//obtengo segunda ip del servidor
    	TextView txtSegundaIp = (TextView)findViewById(R.id.txtSegundaIp);
    	String segunda_ip = txtSegundaIp.getText().toString();

     	//obtengo tercera ip del servidor
    	TextView txtTerceraIp = (TextView)findViewById(R.id.txtTerceraIp);
    	String tercera_ip = txtTerceraIp.getText().toString();

     	//obtengo el puerto
    	TextView txtPuerto = (TextView)findViewById(R.id.txtPuerto);
    	String puerto = txtPuerto.getText().toString();
    	// si no es un numero queda el puerto que estaba
    	if (!puerto.matches("[0-9]+"))
    		puerto = bd_utiles.obtener_parametro(this, "puerto", "");
    	
    	//obtengo el ultimo usuario logueado
    	TextView txtUsuario = (TextView)findViewById(R.id.txtUsuario);
    	String ultimo_usuario = txtUsuario.getText().toString();
    	
    	//obtengo el ultimo password logueado
    	TextView txtPassword = (TextView)findViewById(R.id.txtPassword);
    	String ultimo_password = txtPassword.getText().toString();
    	
     	//obtengo cada cuanto se envia la posicion
    	TextView txtTiempoEnEnviarPosicion = (TextView)findViewById(R.id.txtTiempoEnEnviarPosicion);
    	String tiempo_en_enviar_posicion = txtTiempoEnEnviarPosicion.getText().toString();
    	// Same rule as the port: the interval is saved only when it is made of digits, otherwise
    	// the stored value is written back unchanged.
    	if (!tiempo_en_enviar_posicion.matches("[0-9]+"))
    		tiempo_en_enviar_posicion = bd_utiles.obtener_parametro(this, "tiempo_en_enviar_posicion", "");
    	
      	//obtengo si permite anotar en la zona
    	CheckBox chbPermitirAnotarEnZona = (CheckBox)findViewById(R.id.chbPermitirAnotarEnZona);
    	// Checkbox states become 1 or 0 and are written into the statement as bare numbers.
    	int permitir_anotar_en_zona = 1;
    	if (!chbPermitirAnotarEnZona.isChecked())
    		permitir_anotar_en_zona = 0;
    	
      	//obtengo si permite editar los mensajes
    	CheckBox chbPermitirEditarMensaje = (CheckBox)findViewById(R.id.chbPermitirEditarMensaje);
    	int permitir_editar_mensaje = 1;
    	if (!chbPermitirEditarMensaje.isChecked())
    		permitir_editar_mensaje = 0;

      	//obtengo si se anota la zona destino
    	CheckBox chbAnotarZonaDestino = (CheckBox)findViewById(R.id.chbAnotarZonaDestino);
    	int anotar_zona_destino = 1;
    	if (!chbAnotarZonaDestino.isChecked())
    		anotar_zona_destino = 0;
    	
    	//actualizo la base con la configuracion que se ingreso
    	bd_utiles.ejecutar_sql(this, "UPDATE parametros SET ip = '" + escapar_comillas(primera_ip) + "', " +
    			                                            "primera_ip = '" + escapar_comillas(primera_ip) + "', " +
    			                                            "segunda_ip = '" + escapar_comillas(segunda_ip) + "', " +
				                                            "tercera_ip = '" + escapar_comillas(tercera_ip) + "', " +
				                                            "puerto = ?, " +
				                                            "ultimo_usuario = '" + escapar_comillas(ultimo_usuario) + "', " +
				                                            "ultimo_password = '" + escapar_comillas(ultimo_password) + "', " +
				                                            "tiempo_en_enviar_posicion = ?, " +
				                                            "permitir_anotar_en_zona = " + permitir_anotar_en_zona + ", " +
				                                            "permitir_editar_mensaje = " + permitir_editar_mensaje + ", " +
				                                            "anotar_zona_destino = " + anotar_zona_destino, puerto, tiempo_en_enviar_posicion);
    	// Closes the screen as soon as the update call returns.
    	ConfiguracionActivity.this.finish();
    }
    
    //duplico las comillas simples para usar el texto dentro de un literal SQL
    private String escapar_comillas(String texto)
    {
    	return texto.replace("'", "''");
    }
    
    public void obtener_mapa(View boton)
    {
    	TextView ip = (TextView) findViewById(R.id.txtPrimeraIp);
    	url_descarga = "http://" + ip.getText() + ":5300/mapas";
    	pregunta_obtener_mapa();
    }
    
    public void pregunta_obtener_mapa()
    {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);
        alerta.setTitle(getString(R.string.obtener_mapa));
        alerta.setMessage(getString(R.string.pregunta_obtener_mapa));
        alerta.setIcon(android.R.drawable.ic_menu_help);
        
        alerta.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				// Answering yes only starts the first step, deleting the maps folder; the download
				// and unpack follow from the response handlers.
				borrar_archivo(ruta_mapas);
		    }
		});
        alerta.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {  
        	// Answering no just closes the dialog, leaving url_descarga set but unused.
        	public void onClick(DialogInterface dialog, int whichButton) {

        	}
        });
        alerta.show(); 
    }
    
	private void borrar_archivo(String ruta)
	{
		// Each step builds its own horizontal progress dialog that the user cannot cancel, and
		// hands it to the task together with this activity as listener.
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress_dialog.setCancelable(false);
		progress_dialog.setMessage(getString(R.string.borrando));
		BorrarArchivo borrar_archivo = new BorrarArchivo(ruta, progress_dialog);
		borrar_archivo.set_listener(this);
		borrar_archivo.execute();
	}
	
    private void descargar_archivo()
    {
    	progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress_dialog.setCancelable(false);
		progress_dialog.setMessage(getString(R.string.descargando));
		DescargarArchivo descargar_archivo = new DescargarArchivo(ruta_archivo, progress_dialog);
		descargar_archivo.set_listener(this);
		// The URL goes as the task argument while the target zip path goes to the constructor.
		descargar_archivo.execute(url_descarga);
    }
	
	private void descomprimir_archivo()
	{
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress_dialog.setCancelable(false);
		progress_dialog.setMessage(getString(R.string.descomprimiendo));
		// Unpacks the downloaded zip into the session base path, the same base under which
		// ruta_mapas was deleted.
		DescomprimirArchivo descomprimir_archivo = new DescomprimirArchivo(ruta_archivo, sesion.ruta_at, progress_dialog);
		descomprimir_archivo.set_listener(this);
		descomprimir_archivo.execute();
	}
	
	public void listener_respuesta_borrar(String respuesta)
	{
		// An empty response means the deletion succeeded and starts the download; any other text
		// is shown as the error message and the chain stops there.
		if(respuesta.equals(""))
			descargar_archivo();
		else
			alerta_aviso(getString(R.string.error), respuesta);
	}
	
	public void listener_respuesta_descargar(String respuesta)
	{
		// Same contract as the delete step: empty starts unpacking, anything else is shown as an
		// error.
		if(respuesta.equals(""))
			descomprimir_archivo();
		else
			alerta_aviso(getString(R.string.error), respuesta);
	}
	
	public void listener_respuesta_descomprimir(String respuesta)
	{
		if(respuesta.equals(""))
		{
			// The zip is removed right after the notice is requested; the isFile check skips
			// deletion when the path is missing or is a directory.
			alerta_aviso(getString(R.string.obtener_mapa), getString(R.string.mensaje_obtener_mapa));
			File archivo_zip = new File(ruta_archivo);
	
			if(archivo_zip.isFile())
				archivo_zip.delete();
		}
		else
			alerta_aviso(getString(R.string.error), respuesta);
	}
	
	public void alerta_aviso(String titulo, String mensaje)
    {
    	AlertDialog.Builder alerta = new AlertDialog.Builder(this);
    	alerta.setTitle(titulo);  
    	alerta.setMessage(mensaje);  
    	alerta.setIcon(android.R.drawable.ic_menu_info_details);  
    	// The single button sits in the negative slot and its handler is empty, so pressing it
    	// only dismisses the dialog.
    	alerta.setNegativeButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {  
                  public void onClick(DialogInterface dialog, int whichButton) {
                	  
                  }
    	});
    	alerta.show(); 
    }    
    
    public void atras(View boton)
    {
    	// Leaves without saving, so edits in the form are not written.
    	ConfiguracionActivity.this.finish();
    }

}
