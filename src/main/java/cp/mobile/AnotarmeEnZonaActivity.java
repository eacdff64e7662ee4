/*
 * Signs the user up in a numbered zone. anotarme_en_zona checks that a zone was typed and that GPS
 * is on; enviar_comando then shows the spinner and sends "103#usuario#zona". The reply arrives on
 * a Handler, and respuesta_comando hides the spinner; on an accepted reply it updates the
 * parametros row and closes the screen. The shared menu refresh starts in onResume and stops in
 * onPause.
 */
package cp.mobile;

import android.app.Activity;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cp.mobile.utiles.Menu;

public class AnotarmeEnZonaActivity extends Activity {
	private static final String TAG = "AnotarmeEnZonaActivity";

	private LinearLayout lytAnotarmeEnZona;
	
	private Conexion conexion = Conexion.getInstance();
	private Sesion sesion = Sesion.getInstance();
	private BdUtiles bd_utiles = new BdUtiles();
	private Alertas alertas = new Alertas();
	private Menu menu = new Menu();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anotarme_en_zona);
		
		lytAnotarmeEnZona = (LinearLayout)findViewById(R.id.lytAnotarmeEnZona);
		menu.mostrar_menu(this, lytAnotarmeEnZona);
	}

	/**
	 * Takes the clicked View, as a button click handler does. Only an exactly empty field is
	 * rejected, so spaces reach the command as typed.
	 */
	public void anotarme_en_zona(View boton) {
		EditText txtNumeroDeZona = (EditText) findViewById(R.id.txtNumeroDeZona);

		final String id_zona = txtNumeroDeZona.getText().toString();

		if (id_zona.equals("")) {
			alertas.mostrar_mensaje(
					getString(R.string.titulo_anotar_en_zona),
					getString(R.string.debe_ingresar_zona),
					this);
		} else {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			boolean gps_enabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (!gps_enabled) {
				alertas.mostrar_mensaje(
						getString(R.string.titulo_anotar_en_zona),
						getString(R.string.debe_habilitar_gps),
						this);
			} else {

				String comando = "103#" + sesion.usuario + "#" + id_zona;

				enviar_comando(comando, id_zona);
			}
		}

	}

	public void enviar_comando(final String comando, final String id_zona) {
		alertas.mostrar_cargador(this);

		// The Handler is created on the calling thread, so respuesta_comando runs on that same
		// thread.
		conexion.enviar_comando(comando, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				respuesta_comando(msg.obj.toString(), id_zona);
			}
		});
	}

	public void respuesta_comando(String respuesta, String id_zona) {
		alertas.ocultar_cargador();
		String[] separado = respuesta.split("#");

		// An accepted reply is code 213 answering command 103, e.g. "213#x#103#1"; index 3 equal
		// to "0" means refused. Any other reply only hides the spinner and leaves the screen open.
		if (separado[0].trim().equals("213") && separado[2].trim().equals("103")) {
			int disponible = 1;
			String mensaje = getString(R.string.anotando_en_zona);
			
			if (separado[3].trim().equals("0")) {
				alertas.mostrar_mensaje(
                        getString(R.string.titulo_anotar_en_zona),
                        getString(R.string.no_se_puede_anotar_en_la_zona),
                        this);
                
			} else {
				// zona_actual stores the "anotando" text rather than the zone number, and marks
				// the user available. The old zones are cleared first, until the server's 201.
				bd_utiles.limpiar_zonas(this, sesion.usuario);
				bd_utiles.ejecutar_sql(getApplicationContext(),
                        "UPDATE parametros " + "SET zona_actual = '"
                                + mensaje + "', " + "disponible = "
                                + disponible + " " + "WHERE usuario = '"
                                + sesion.usuario + "'");
				// Raises the shared actualizar_menu flag, which AlertasActivity also sets after
				// changing parametros.
				sesion.actualizar_menu = true;
                
				finish();
			}
		}
	}
	
	public void atras(View boton){
		finish();
	}
	
	public void onResume(){
		super.onResume();
		Log.d(TAG, "entro al estado onResume");
		menu.comenzar_actualizar_menu();
	}

	public void onPause(){
		super.onPause();
		Log.d(TAG, "entro al estado onPause");
		menu.detener_actualizar_menu();
	}
}
