/*
 * Watches the accelerometer for a sudden change and reports a possible crash to the server, then
 * opens an alert screen. onCreate registers the service as the listener and onDestroy removes it.
 * onSensorChanged compares each reading with the previous one. When the rate of change passes
 * min_movement while sesion.mostrar_aviso is set, it posts to handler_enviar_aviso, which sends
 * command 231 on the thread that created the handler and starts AlertasActivity.
 */
package cp.mobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class AcelerometroService extends Service implements SensorEventListener{

	private Sesion sesion = Sesion.getInstance();
	private Conexion conexion = Conexion.getInstance();
	private SensorManager mSensorManager = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onDestroy() {
		// deja de escuchar el acelerometro con el servicio
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private long last_update = 0;
	private float prevX = 0, prevY = 0, prevZ = 0;
	private float curX = 0, curY = 0, curZ = 0;
	/**
	 * Threshold in units of acceleration sum per millisecond, compared with movement below.
	 */
	private float min_movement = 0.25f;
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {  
			curX = event.values[0];
			curY = event.values[1];
			curZ = event.values[2];
			
			long current_time = event.timestamp;

			// An all-zero previous reading marks the first sample; seeding prev and last_update
			// here makes time_difference zero, so this event is only stored.
			if (prevX == 0 && prevY == 0 && prevZ == 0) {
				prevX = curX;
				prevY = curY;
				prevZ = curZ;
				last_update = current_time;
			}

			long time_difference = current_time - last_update;
			if (time_difference > 0) {
				// Example: sums of 9.8 then 15.8 over a 20 ms gap (20,000,000 ns) give 6 /
				// 20,000,000 × 1,000,000 = 0.3 per millisecond, which is above 0.25.
				float movement = Math.abs( ( curX + curY + curZ ) - ( prevX + prevY + prevZ ) ) / time_difference;
				movement = movement * 1000000;

				if (movement > min_movement) {
					if (sesion.mostrar_aviso) {
						handler_enviar_aviso.sendEmptyMessage(0);
						// Cleared right after posting, so further shakes send nothing until the
						// buttons in AlertasActivity set the flag back to true.
						sesion.mostrar_aviso = false;
					}
				}
				prevX = curX;
				prevY = curY;
				prevZ = curZ;
				last_update = current_time;
			}
		}
	}
	
	private Handler handler_enviar_aviso = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			conexion.enviar("231#"+sesion.usuario);
			respuesta_aviso();
		}
	};
	
	public void respuesta_aviso() {
		// The empty field between the two '#' keeps the text at index 2, where AlertasActivity
		// reads it for code 231.
		String mensaje = "231##Se le informó al operador que se ha detectado un posible choque";
		Intent i = new Intent(this, AlertasActivity.class);
		i.putExtra("Mensaje", mensaje);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

}
