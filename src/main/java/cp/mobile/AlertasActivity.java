/*
 * Shows the alert requested by a server message or by the accelerometer service, chosen by the
 * numeric code before the first '#' in the "Mensaje" extra. onCreate locks the orientation, clears
 * sesion.cancelado and dispatches on that code. Operator notices and messages go to alerta_aviso,
 * status codes update the parametros table through BdUtiles, and code 210 offers a new service
 * through alerta_nuevo_servicio, whose dialog and countdown thread send the 110 reply. Replies
 * pass through handler_enviar_comando so enviar_comando runs on the main thread, and the activity
 * finishes itself once the alert is answered or not needed.
 */
package cp.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class AlertasActivity extends Activity {
	private static final String TAG = "AlertasActivity";
	
	private BdUtiles bd_utiles = new BdUtiles();
	private Sesion sesion = Sesion.getInstance();
	private Conexion conexion = Conexion.getInstance();
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rotacion();
        // Cleared before dispatch so a cancel flag left over from an earlier 211 does not close a
        // new service offer; only the 211 branch below sets it again.
        sesion.cancelado = false;
        Bundle entrada = getIntent().getExtras();
        if (entrada != null) {

        	String mensaje = entrada.getString("Mensaje");
        	// A message such as "231##text" splits into ["231", "", "text"], so the text sits at
        	// index 2.
        	String[] separado = mensaje.split("#");
        	
        	if (separado[0].equals("231")) {
        		// Nuevo aviso
        		alerta_aviso(separado[2].trim(), false);
        	
        	} else if (separado[0].equals("204") || separado[0].equals("205")) {
        		// Nuevo mensaje del operador
        		
        		// Actualizo el ultimo_mensaje con el mensaje recibido:
        		String actualizar_parametros_usuario = "UPDATE parametros "+ "SET ultimo_mensaje = '"
					+ escapar(separado[2]) + "'"+ " WHERE usuario = '" + sesion.usuario + "'";
				bd_utiles.ejecutar_sql(this, actualizar_parametros_usuario);

				// Conservo solo los mensajes mas recientes.
				String sql_limpiar_mensajes = "DELETE FROM mensajes WHERE id_mensaje IN "
						+ "( "
						+ "SELECT id_mensaje FROM mensajes ORDER BY id_mensaje DESC LIMIT 100 OFFSET 19"
						+ ")";
        	
        		// Removes the rows ranked 20 through 119 by descending id. With 30 stored
        		// messages, the 19 newest remain and the insert below brings the count to 20.
        		bd_utiles.ejecutar_sql(this, sql_limpiar_mensajes);
				
				// Guardo el mensaje en la base de datos.
				String agregar_mensaje = "INSERT INTO mensajes "
						+ "(mensaje, remitente, fecha_hora, usuario) "
						+ "VALUES " + "('" + escapar(separado[2]) + "', " + "'Operador', "
						+ "datetime(), " + "'" + sesion.usuario + "')";

				bd_utiles.ejecutar_sql(this, agregar_mensaje);
				
				alerta_aviso(separado[2].trim(), false);
        	
        	} else if (separado[0].equals("206")) {
        		// Code 206 carries the authorization result at index 3. "False" marks the user
        		// unavailable (disponible = 0) and shows the text; any other value closes the
        		// screen silently.
        		if (separado[3].trim().equals("False")) {
        			// No fue autorizado.
        			String actualizar_parametros_usuario = "UPDATE parametros "
							+ "SET disponible = 0 " + "WHERE usuario = '"
							+ sesion.usuario + "'";
    	    		bd_utiles.ejecutar_sql(this, actualizar_parametros_usuario);
    	    		alerta_aviso(separado[2].trim(), false);
    	    	} else {
    	    		// Fue autorizado.
    	    		finish();
    	    	}
    	    	
        	}else if(separado[0].equals("251")){
        		// Code 251 sets disponible to 2 and clears tengo_servicio, then shows a fixed
        		// resource notice instead of the message text.
        		String actualizar_parametros_usuario = "UPDATE parametros "
					+ "SET disponible = 2, "
					+ "tengo_servicio = 0 "
					+ "WHERE usuario = '" + sesion.usuario + "'";
        		bd_utiles.ejecutar_sql(this, actualizar_parametros_usuario);
        		alerta_aviso(getString(R.string.despacho_el_operador),false);
        	
        	} else if (separado[0].equals("210")) {
        		// Este tipo de mensaje se recibe cuando un cliente esta pidiendo un servicio.
        		String disponible = bd_utiles.obtener_parametro(this, "disponible", sesion.usuario);
        		
        		// Este campo del comando 210 es la forma de asignación. Si es manual sera MANUAL,
        		// y si es automatica sera cualquier otra cosa.
        		String es_manual = separado[13].trim();
        		Log.d(TAG, "es_manaul = "+ es_manual);
        		
        		// The offer is shown when the user is available (disponible "1") or the assignment
        		// is manual, which bypasses availability; otherwise it is rejected. The message
        		// needs at least 14 fields, because index 13 is read above.
        		if (disponible.equals("1") || es_manual.equals("MANUAL")) {
        			
        			String id_comando_servicio = bd_utiles.obtener_parametro(this, "id_comando_servicio", sesion.usuario);
        			
        			// Index 6 is the command id. It is stored and compared on each arrival, so a
        			// repeated 210 with the same id closes the screen without a second dialog.
        			if (!id_comando_servicio.equals(separado[6])) {
        				String id_comando_nuevo = separado[6];
            			String actualizar_parametros_usuario = "UPDATE parametros "
    						+ "SET id_comando_servicio = '" + escapar(id_comando_nuevo)
    						+ "' WHERE usuario = '" + sesion.usuario + "'";
            			
            			bd_utiles.ejecutar_sql(this, actualizar_parametros_usuario);
            			
            			Log.d(TAG, "id_servicio = "+separado[11]);
            			Log.d(TAG, "id_cupon_auto = "+separado[12]);
            			
            			// Indexes 1 to 5 and then 7 to 12 map in order to usuario,
            			// fecha_hora_servicio, telefono, direccion, segundos, latitud, longitud,
            			// ciudad, es_anticipado, id_servicio and id_cupon_auto; index 6 is
            			// skipped.
            			alerta_nuevo_servicio(
            					separado[1].trim(), separado[2].trim(),
            					separado[3].trim(), separado[4].trim(),
            					separado[5].trim(), separado[7].trim(),
            					separado[8].trim(), separado[9].trim(),
            					separado[10].trim(), separado[11].trim(), separado[12].trim());
            		} else {
            			Log.v(TAG, "llega un servicio dos veces");
            			finish();
            		}
        			
        		} else {
        			// Rechazo el servicio con el comando 110.
        			Message msg = new Message();
        			// Posting the reply queues enviar_comando on the main thread's looper, so it
        			// runs after onCreate returns.
        			msg.obj = "110#" + separado[1].trim() + "#" + separado[2].trim() + "#" + separado[3].trim() + "#OC#" + separado[12].trim();
        			handler_enviar_comando.sendMessage(msg);
        			finish();
        		}
        	
        	} else if (separado[0].equals("211")) {
        		// El cliente cancelo el servicio
        		bd_utiles.dejar_sin_servicio(this, sesion.usuario, 1);
        		// The shared cancel flag set below is polled each second by the countdown thread
        		// of a running offer, which then dismisses its dialog.
        		bd_utiles.limpiar_zonas(this, sesion.usuario);
        		alerta_aviso(getString(R.string.servicio_cancelado), true);
        		sesion.cancelado = true;
        		Log.d("cancelado", "211: cancelado = "+ sesion.cancelado);
        	} else {
        		// Se recibio un mensaje sin comando... o con un comando que no debia recibir.
        		Log.v(TAG, "llega un mensaje que no es un comando dado");
        		finish();
        	}
        } else {
        	// No le llego un mensaje.
        	Log.v(TAG, "no le llega un mensaje");
        	finish();
        }
    }
	
	private Handler handler_enviar_comando = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread because the Handler was built there; the countdown thread
			// depends on this to send its TO reply from the background.
			enviar_comando(msg.obj.toString());
		}
	};
	
	private MediaPlayer mp;
	private int numero;
	/**
	 * Volatile because the dialog buttons set it on the UI thread while the countdown thread reads
	 * it, leaving its loop at the next check.
	 */
	private volatile boolean parar_contador;
	
	// Duplica las comillas simples para usar el texto dentro de un literal SQL.
	private static String escapar(String texto) {
		return texto == null ? null : texto.replace("'", "''");
	}
	
	public void alerta_nuevo_servicio(final String usuario, final String fecha_hora_servicio, final String telefono, final String direccion, final String segundos, final String latitud, final String longitud, final String ciudad, final String es_anticipado, final String id_servicio, final String id_cupon_auto) {
		// Wakes and unlocks the screen and plays the alert sound. It then builds a dialog that
		// ignores touches outside and all keys, so only the two buttons or the countdown can end
		// it.
		desbloquear();
		reproducir_sonido(R.raw.mensaje);
    	
		AlertDialog.Builder alerta = new AlertDialog.Builder(this);

		alerta.setTitle(R.string.titulo_nuevo_servicio);
		
		//Para mostrar la dirección en la alerta del mensaje.
		if(sesion.mostrar_direccion){
			// The countdown handler repeats this same choice, adding the remaining seconds below
			// the text.
			alerta.setMessage(direccion);
		} else {
			alerta.setMessage(R.string.nuevo_servicio);
		}
		
		alerta.setIcon(android.R.drawable.ic_menu_help);
		alerta.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Stopping the counter first makes the countdown thread leave its loop without
				// counting further or sending TO.
				parar_contador = true;
				if (mp != null) {
					mp.stop();
				}

				// Stores the accepted service in the user's parametros row; each value comes from
				// the server message and passes through escapar.
				bd_utiles.ejecutar_sql(getApplicationContext(), "UPDATE parametros " + "SET tengo_servicio = 1, "
						+ "fecha_hora_servicio = '" + escapar(fecha_hora_servicio) + "', " + "direccion = '" + escapar(direccion) + "', "
						+ "telefono = '" + escapar(telefono) + "', " + "latitud = '" + escapar(latitud) + "', " + "longitud = '" + escapar(longitud) + "', "
						+ "ciudad = '" + escapar(ciudad) + "', " + "es_anticipado = '" + escapar(es_anticipado) + "', " + "id_servicio = '" + escapar(id_servicio) + "', "
						+ "id_cupon_auto = '" + escapar(id_cupon_auto) + "' "
						+ "WHERE usuario = '" + escapar(usuario) + "'");

				Message msg = new Message();
				msg.obj = "110#" + usuario + "#" + fecha_hora_servicio + "#" + telefono + "#SI#" + id_cupon_auto;
				handler_enviar_comando.sendMessage(msg);
				
				sesion.actualizar_menu = true;
				sesion.cancelado = false;
				finish();

				// finish() only schedules the close, so this code still runs and opens the service
				// screen.
				Intent i = new Intent(getApplicationContext(), VerServicioActivity.class);
				startActivity(i);
			}
		});
		alerta.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				parar_contador = true;
				if (mp != null) {
					mp.stop();
				}
				
				Message msg = new Message();
				// Declining uses the same reply shape as accepting, with NO at index 4 instead of
				// SI, and leaves the parametros row unchanged.
				msg.obj = "110#" + usuario + "#" + fecha_hora_servicio + "#" + telefono + "#NO#" + id_cupon_auto;
				handler_enviar_comando.sendMessage(msg);
				
				sesion.cancelado = false;
				finish();
			}
		});

		// Ignora las teclas mientras se muestra la alerta.
		alerta.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});

		final AlertDialog dialogo = alerta.create();

		
		// A non-numeric value makes parseInt throw NumberFormatException. With "3", the dialog
		// shows 2, 1 and 0 one second apart, and TO is sent about three seconds after start. With
		// "0", the loop is skipped and TO is sent at once. A negative value reaches neither the
		// loop nor the timeout branch.
		numero = Integer.parseInt(segundos);
		parar_contador = false;

		// Created on the UI thread, so setMessage runs there while the counter thread only posts
		// empty messages.
		final Handler handler_contador = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				if(sesion.mostrar_direccion){
					dialogo.setMessage(direccion+"\n\t\t\t\t\t\t\t\t  "+numero);
				} else {
					dialogo.setMessage(getString(R.string.nuevo_servicio)+"\n\t\t\t\t\t\t\t\t  "+numero);
				}
			}
		};

		Thread contador = new Thread() {
			@Override
			public void run() {
				while (numero > 0) {
					
					Log.d("cancelado", "alerta_nuevo_servicio: cancelado = "+ sesion.cancelado);
					
					// A 211 handled by another AlertasActivity sets this shared flag. The break
					// leaves numero above zero, so no TO reply follows.
					if(sesion.cancelado){
						if (mp != null) {
							mp.stop();
						}
						dialogo.dismiss();
						sesion.cancelado = false;
						finish();
						break;
					}
					
					if (parar_contador) {
						break;
					}
					numero = numero - 1;
					handler_contador.sendEmptyMessage(0);
					
					try {
						// Sleeping after each post keeps each number on screen for about one
						// second; an interrupt is only printed, and the loop goes on.
						sleep(1 * 1000);
					} catch (InterruptedException e) {
						System.out.println(e.getMessage());
					}
				}
				// numero reaches 0 when time runs out, or when a button press or a 211 came during
				// the last second: only the timeout sends TO.
				if (numero == 0) {
					if (mp != null) {
						mp.stop();
					}
					dialogo.dismiss();
					if (!parar_contador && !sesion.cancelado) {
						Message msg = new Message();
						msg.obj = "110#" + usuario + "#" + fecha_hora_servicio + "#" + telefono + "#TO#" + id_cupon_auto;
						handler_enviar_comando.sendMessage(msg);
					}
					sesion.cancelado = false;
					finish();
				}
			}
		};

		contador.start();
		
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		dialogo.show();
	}
	
	// Aviso del operador.
	public void alerta_aviso(String mensaje, boolean servicio_cancelado){
		
		desbloquear();
		
		// The spoken notice is the generic new-message text unless servicio_cancelado is set; the
		// message itself is spoken only through the listen button.
		String texto_a_reproducir = getString(R.string.tiene_un_nuevo_mensaje);
		
		if (servicio_cancelado){
			texto_a_reproducir = getString(R.string.servicio_cancelado);
		}
		
		Intent tts;
		tts = new Intent(getApplicationContext(), TtsService.class);
		// Stopping first ends any running speech service before the new text is handed to a fresh
		// start.
		stopService(tts);
		tts.putExtra("Mensaje",texto_a_reproducir);
		startService(tts);
		
		AlertDialog.Builder alerta = new AlertDialog.Builder(this);
		
		alerta.setTitle(R.string.nuevo_mensaje);
		alerta.setMessage(mensaje);
		alerta.setIcon(android.R.drawable.ic_menu_info_details);
		alerta.setNegativeButton(R.string.aceptar,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both buttons set mostrar_aviso back to true, which lets
						// AcelerometroService report the next detected movement.
						sesion.actualizar_menu = true;
						sesion.mostrar_aviso = true;
						finish();
					}
				});
		final String m = mensaje;
		alerta.setPositiveButton(R.string.escuchar,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent tts;
						tts = new Intent(
								getApplicationContext(),
								TtsService.class);
						stopService(tts);
						tts.putExtra("Mensaje",m);
						startService(tts);
						sesion.actualizar_menu = true;
						sesion.mostrar_aviso = true;
						finish();
					}
				});

		// Ignora las teclas mientras se muestra la alerta.
		alerta.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		
		// Together with the key listener, this leaves only the two buttons able to close the
		// dialog.
		alerta.setCancelable(false);
		alerta.show();
	}
	
	public void enviar_comando(String comando){
		conexion.enviar_comando(comando, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Replies are handed to respuesta_comando, whose body is empty, so the server's
				// answer changes nothing here.
				respuesta_comando(msg.obj.toString());
			}
		});
	}
	
	public void respuesta_comando(String respuesta) {
	}

	public void reproducir_sonido(int sonido) {
		Intent tts;

		tts = new Intent(getApplicationContext(), TtsService.class);
		stopService(tts);

		setear_volumen();

		try {
			if (mp != null) {
				// Each call creates its own player, so the previous one is released before it is
				// replaced.
				mp.release();
			}

			mp = new MediaPlayer();
			AssetFileDescriptor afd = getResources().openRawResourceFd(sonido);

			if (afd == null)
				return;

			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());

			afd.close();
			mp.prepare();
			mp.setVolume(100, 100);
			mp.start();
		} catch (Exception e) {
			// Any failure while loading or playing is only logged, and the caller still builds its
			// dialog.
			Log.v("reproducir_sonido", e.getMessage());
		}
	}
	
	public void setear_volumen(){
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Sets the music stream, which MediaPlayer uses by default, to index 100, with flags 0 so
		// no volume UI appears.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
	}
	
	public void desbloquear(){
		// These flags let the alert appear over the lock screen, dismiss the keyguard, turn the
		// screen on and keep it on while the activity shows.
		Window windows = getWindow();
		windows.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		windows.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		windows.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		windows.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/* 
	 *	Fija la orientación actual de la pantalla.
	 */
	private void rotacion() {
	    switch(getResources().getConfiguration().orientation) {
	        case Configuration.ORIENTATION_PORTRAIT:
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            break;
	        case Configuration.ORIENTATION_LANDSCAPE:
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            break;
	    }
	}
}
