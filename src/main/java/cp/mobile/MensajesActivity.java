/*
 * Shows the signed-in user's messages from the local mensajes table and sends new ones to the
 * server. Sending builds a "104#usuario#texto" command. Only a reply confirming that command
 * stores the text locally as a 'Chofer' row and clears the box. A background thread asks a
 * main-thread Handler every 2 seconds to reread the table, and the list is rebuilt only when the
 * newest id changes. Tapping a message, or the listen button for the newest one, restarts
 * TtsService with that text. onBackPressed and onDestroy clear the flag that ends the polling
 * thread.
 */
package cp.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import cp.mobile.utiles.Menu;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MensajesActivity extends Activity {
	
	private Conexion conexion = Conexion.getInstance();
	private Sesion sesion = Sesion.getInstance();
	private BdUtiles bd_utiles = new BdUtiles();
	private Alertas alertas = new Alertas();
	private EditText txtEnviarMensaje;
	private LinearLayout lytMensajes;
	private LinearLayout lytMensajesPrincipal;
	private ScrollView sv_mensajes;
	/**
	 * Written on the UI thread and read by the polling thread, so it is volatile so the loop sees
	 * the change.
	 */
	private volatile boolean flag_actualizar_mensajes = true;
	private Menu menu = new Menu();
	/**
	 * Starts empty, so the first mostrar_mensajes call with any rows draws the list.
	 */
	private String id_ultimo_mensaje_visto = "";
	private static final String TAG = "MensajesActivity";
	/**
	 * Updated on every poll, even when the list is not redrawn, so escuchar_ultimo always speaks
	 * the newest stored text.
	 */
	private String ultimo_mensaje = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Propiedades
		super.onCreate(savedInstanceState);
		Log.d(TAG, "flag_actualizar_mensajes: " + flag_actualizar_mensajes);
		
		// Vista
		setContentView(R.layout.mensajes);
		
		// Ver si puede editar el mensaje
    	txtEnviarMensaje  = (EditText) findViewById(R.id.txtEnviarMensaje);
    	// Only the value "1" keeps the box editable; otherwise it can only be filled from the
    	// quick-message spinner.
    	if(bd_utiles.obtener_parametro(getApplicationContext(), "permitir_editar_mensaje", sesion.usuario).equals("1")) {
    		
    	} else {
    		txtEnviarMensaje.setFocusable(false);
    	}

		// Mostrar los mensajes rapidos
		combo_mensajes_rapidos();

		// Mostrar los mensajes
		mostrar_mensajes();

		// Actualizas las mensajes
		actualizar_mensajes();
		
		// Mostrar el menu
		lytMensajesPrincipal = (LinearLayout) findViewById(R.id.lytMensajesPrincipal);
		menu.mostrar_menu(this, lytMensajesPrincipal);
    }
	
	
	// Mostrar los mensajes rapidos
	public void combo_mensajes_rapidos() {
		List<String> mensajes_rapidos = bd_utiles.obtener_mensajes_rapidos(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mensajes_rapidos);
		final Spinner sp = (Spinner) findViewById(R.id.cmbMensajesRapidos);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Entries beginning with "<" clear the box instead of being copied; the cursor is
				// then put after the last character.
				final String mensaje = sp.getSelectedItem().toString();
				final EditText txtEnviarMensaje  = (EditText) findViewById(R.id.txtEnviarMensaje);
				if(mensaje.indexOf("<") != 0) {
					txtEnviarMensaje.setText(mensaje);
				} else {
					txtEnviarMensaje.setText("");
				}
				txtEnviarMensaje.setSelection(txtEnviarMensaje.getText().length());
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}
	
	// Enviar el mensaje al servidor
	public void enviar_mensaje(View boton) {
		txtEnviarMensaje  = (EditText) findViewById(R.id.txtEnviarMensaje);
		String mensaje = txtEnviarMensaje.getText().toString();
		if(!mensaje.equals("")) {
			// For example, usuario "u1" and text "hola" give "104#u1#hola". An empty box sends
			// nothing and shows no loader.
			enviar_comando("104#" + sesion.usuario + "#" + mensaje);
		}
	}

	// Enviar comando al servidor
	public void enviar_comando(String comando) {
		alertas.mostrar_cargador(this);
		// The Handler is created on the calling UI thread, so respuesta_comando runs there with
		// the reply text from msg.obj.
		conexion.enviar_comando(comando, new Handler(){
			@Override
			public void handleMessage(Message msg){
				respuesta_comando(msg.obj.toString());
			}
		});
	}
	
	// Respuesta al comando
	public void respuesta_comando(String respuesta) {
		// Extraigo la respuesta
		String[] separado = respuesta.split("#");
		
		// El servidor confirma el envio del mensaje
		if(separado[0].trim().equals("213") && separado[2].trim().equals("104")) {
			// The stored text is reread from the box here, so the box must not be cleared before
			// the confirmation arrives.
			txtEnviarMensaje  = (EditText) findViewById(R.id.txtEnviarMensaje);
			String mensaje = txtEnviarMensaje.getText().toString();
			
			// Agregar el mensaje a la bd propia
			String sql_limpiar_mensajes = "DELETE FROM mensajes WHERE id_mensaje IN ( SELECT id_mensaje FROM mensajes ORDER BY id_mensaje DESC LIMIT 100 OFFSET 19)";
			bd_utiles.ejecutar_sql(this, sql_limpiar_mensajes);

			// Las comillas simples se duplican para no romper el SQL
			String agregar_mensaje = "INSERT INTO mensajes (mensaje, remitente, fecha_hora, usuario) VALUES ('" + mensaje.replace("'", "''") + "', 'Chofer', datetime(), " + DatabaseUtils.sqlEscapeString(sesion.usuario) + ")";
			bd_utiles.ejecutar_sql(this, agregar_mensaje);
			
			// Mostrar el toast
			alertas.mostrar_toast(this, "Ha enviado el mensaje");
			
			// Limpiar el editbox
			txtEnviarMensaje.setText("");
			final Spinner sp = (Spinner) findViewById(R.id.cmbMensajesRapidos);
			// Resetting to the first entry also fires onItemSelected, which refills or clears the
			// box from that entry.
			sp.setSelection(0);
		}
		
		// Oculto el cargador
		alertas.ocultar_cargador();
	}
	
	
	// Incluir los TextViews en el scrollview para mostrar los mensajes
	public void mostrar_mensajes() {
		// Obtener los mensajes
		String sql = "SELECT id_mensaje, mensaje, remitente, fecha_hora FROM mensajes WHERE usuario = " + DatabaseUtils.sqlEscapeString(sesion.usuario) + " ORDER BY id_mensaje asc";
		final List<java.util.Map<String, String>> registros = bd_utiles.obtener_registros(this, sql);
		if(registros.size() != 0) {
			String id_ultimo_mensaje = registros.get(registros.size() - 1).get("id_mensaje");
			ultimo_mensaje = registros.get(registros.size() - 1).get("mensaje");
			// Comparing only the newest id avoids rebuilding every view on each 2-second poll when
			// nothing was added.
			if(!id_ultimo_mensaje.equals(id_ultimo_mensaje_visto)) {
				Log.d(TAG, "Actualizo los mensajes");
				id_ultimo_mensaje_visto = id_ultimo_mensaje;
				
				lytMensajes = (LinearLayout) findViewById(R.id.lytMensajes);
				lytMensajes.removeAllViews();
				for(java.util.Map<String, String> registro : registros) {
					TextView mensaje = new TextView(this);

					String fecha_hora_str = "";
					Date fecha_hora_date;
					try {
						fecha_hora_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(registro.get("fecha_hora"));
						fecha_hora_str = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(fecha_hora_date);
					} catch (Exception e) {
						// On a parse failure the date line is left empty and the message is still
						// shown.
						Log.d(TAG, "Error al obtener la fecha y hora en formato string: " + e);
					}
					
					final String mensaje_tmp = registro.get("mensaje");
					// El src es el id del recurso drawable del icono
					String texto_mensaje = "<img src='" + R.drawable.mensajes + "' /> " + TextUtils.htmlEncode(mensaje_tmp) + "<br><i>" + fecha_hora_str + "</i>"; 
					mensaje.setText(Html.fromHtml(texto_mensaje, imageGetter, null));
					// A 30-pixel left margin pushes the user's own messages to the right; operator
					// messages get it on the right instead.
					if(registro.get("remitente").equals("Chofer")) {
						mensaje.setBackgroundResource(R.drawable.redondeado_chofer);
						LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(
							    LinearLayout.LayoutParams.FILL_PARENT,
							    LinearLayout.LayoutParams.WRAP_CONTENT
							);
						layout_params.setMargins(30, 4, 4, 4);
						mensaje.setLayoutParams(layout_params);
					} else {
						mensaje.setBackgroundResource(R.drawable.redondeado_operador);
						LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(
							    LinearLayout.LayoutParams.FILL_PARENT,
							    LinearLayout.LayoutParams.WRAP_CONTENT
							);
						layout_params.setMargins(4, 4, 30, 4);
						mensaje.setLayoutParams(layout_params);
					}
					mensaje.setTextColor(Color.BLACK);
					mensaje.setPadding(4, 4, 4, 4);
					mensaje.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// TTS
							Intent tts = new Intent(getApplicationContext(), TtsService.class);
							// Stopping first makes the new text replace any message already being
							// spoken.
							stopService(tts);
							tts.putExtra("Mensaje", mensaje_tmp);
							startService(tts);
						}
					});
					lytMensajes.addView(mensaje);
				}
				sv_mensajes = (ScrollView) findViewById(R.id.svMensajes);
				// Posted so the scroll runs after the new views are laid out and reaches the real
				// bottom.
				sv_mensajes.post(new Runnable() {
					@Override
					public void run() {
						sv_mensajes.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		}
	}
	
	// Actualizar los mesajes
	Handler handler_actualizar_mensajes = new Handler() {
		@Override
		public void handleMessage(Message msg) {
				mostrar_mensajes();
		}
	};

	/**
	 * Posts a redraw every 2000 ms while flag_actualizar_mensajes is true. onBackPressed and onDestroy
	 * clear that flag.
	 */
	public void actualizar_mensajes() {
		Thread thread_mensajes = new Thread() {
		    @Override
		    public void run() {
		        while(flag_actualizar_mensajes){
		        	handler_actualizar_mensajes.sendEmptyMessage(0);
		        	try {
		                Thread.sleep(2000);
		            } catch (InterruptedException e) {
		                // An interrupt only prints its message; the loop keeps going until the
		                // flag is false.
		                System.out.println(e.getMessage());
		            }
		        }
		    }
		};
		thread_mensajes.start();
	}

	
    // Escuchar el ultimo mensaje
    public void escuchar_ultimo(View boton) {
		// TTS
		Intent tts = new Intent(getApplicationContext(), TtsService.class);
		stopService(tts);
		tts.putExtra("Mensaje", ultimo_mensaje);
		startService(tts);
    }

	// Imagen para el view de texto
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
    	@Override
    	public Drawable getDrawable(String source) {
    		
    	    int id;

	    	   // The source string is the drawable id written into the img tag, turned back into
	    	   // an int and drawn at 20 by 20.
	    	   id = Integer.parseInt(source);

	    	    //create a drawable by decoding a resource
	    	    Drawable d = getResources().getDrawable(id);
	    	    d.setBounds(0,0,20,20);
	    	    return d;
    	}
    };
	
	// Detener la actualizacion de los mensajes y salir cuando se aprieta el BACK
	@Override
	public void onBackPressed() {
		flag_actualizar_mensajes = false;
		finish();
	}
	
	// Estados de la actividad
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"entro al estado onResume");
		// Menu refreshing is started here and stopped in onPause, so it runs only while the
		// activity is visible.
		menu.comenzar_actualizar_menu();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG,"entro al estado onPause");
		menu.detener_actualizar_menu();
	}		

	@Override
	public void onDestroy() {
		// termina el hilo de actualizar_mensajes, se salga por donde se salga
		flag_actualizar_mensajes = false;
		super.onDestroy();
	}
}
