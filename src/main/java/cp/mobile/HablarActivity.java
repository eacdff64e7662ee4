/*
 * A push-to-talk voice screen. On start it reads a '#'-separated message from the launching
 * intent, plays a beep and possibly a received Base64 voice clip, and shows the talk button unless
 * in listen-only mode. Holding the button records AMR audio to a file. Releasing it stops the
 * recording, checks the clip's length, Base64-encodes the file and sends it through the shared
 * connection. The recorder and player are kept in the shared session, so each new one first
 * releases the old one. Background threads sleep and then post to Handlers, which run the UI
 * changes on the thread that created the activity.
 */
package cp.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class HablarActivity extends Activity {

    private Conexion conexion = Conexion.getInstance();
    private Sesion   sesion   = Sesion.getInstance();
    private Alertas  alertas  = new Alertas();

    /**
     * Both paths hang off the session's base folder; each recording overwrites the first file and
     * each playback overwrites the second.
     */
    private String ruta_archivo_grabado  = sesion.ruta_cpmobile + "mensaje_movil.amr";
    private String ruta_archivo_recibido = sesion.ruta_cpmobile + "mensaje_base.amr";

    /**
     * Recording and playback set this false. When the inactivity timer fires it closes the screen
     * if the flag is still true; otherwise it resets the flag and starts a new 15000 ms window. So
     * the screen closes 15 to 30 s after the last activity.
     */
    private boolean cerrar_vista        = true;
    /**
     * "0" shows the talk screen; "1" means playback finishes the activity as soon as the clip
     * starts.
     */
    private String solo_escucha         = "0";
    private int milisegundos_abierto    = 15000;
    /**
     * Upper limit of one recording; the countdown also starts from this value, 10 seconds.
     */
    private int milisegundos_grabando   = 10000;
    private MediaPlayer media_get_duration      = null;
    private boolean iniciar_contador            = false;
    private TextView txtSegundos                = null;

    /**
     * Runs on the UI thread when the thread started by setear_tiempo wakes up.
     */
    private Handler handler_cerrar_vista =
        new Handler() {
            public void handleMessage(Message msg) {
                if (cerrar_vista)
                    cortar(null);
                else {
                    cerrar_vista = true;
                    setear_tiempo();
                }
            }
        };

    private Handler handler_setear_contador =
        new Handler() {
            public void handleMessage(Message msg) {
                setear_contador(msg.obj.toString());
            }
        };

    private Handler handler_bloquear_boton_hablar =
        new Handler() {
            public void handleMessage(Message msg) {
                setear_boton_hablar(false);
            }
        };

    private Handler handler_desbloquear_boton_hablar =
        new Handler() {
            public void handleMessage(Message msg) {
                setear_boton_hablar(true);
            }
        };

    /**
     * When the 10 s limit is hit, the recorder is stopped and released here. The later ACTION_UP
     * then finds no recorder and still sends what was recorded.
     */
    private MediaRecorder.OnInfoListener infoMediaRecorder =
        new MediaRecorder.OnInfoListener() {
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    detener_grabar();
                    Button btnHablar = (Button) findViewById(R.id.btnHablar);
                    btnHablar.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_hablar));
                    alertas.mostrar_toast(getApplicationContext(), getString(R.string.excedio_el_tiempo_para_hablar));
                }
            }
        };

    /**
     * Set on the beep player only when a voice clip came with the intent, so the clip starts right
     * after the beep ends.
     */
    MediaPlayer.OnCompletionListener cl_reproducir_voz =
        new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                reproducir_voz(sesion.archivo_de_voz);
            }
        };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared while this screen is open; cortar and listen-only playback set it back to true.
        sesion.usar_tts = false;
        Bundle entrada = getIntent().getExtras();
        if (entrada != null) {
            // The message needs at least four '#' fields. Index 2 is empty for no sound, "1" for a
            // beep only, or else Base64 voice played after the beep. Index 3 is the listen-only
            // flag; for example "x#y#1#0" beeps and shows the talk screen.
            String[] separado = entrada.getString("Mensaje").split("#");
            solo_escucha = separado[3].trim();
            if (!separado[2].trim().equals("")) {
                if (separado[2].trim().equals("1"))
                    reproducir_sonido(R.raw.beep, false);
                else {
                    // The untrimmed field is kept in the session so escuchar can replay it later.
                    sesion.archivo_de_voz = separado[2];
                    reproducir_sonido(R.raw.beep, true);
                }
            }
        }
        // txtSegundos must exist before crear_contador adds it to the layout.
        if (solo_escucha.equals("0")) {
            setContentView(R.layout.hablar);
            setear_icono_hablar();
            setear_tiempo();
            txtSegundos = new TextView(this);
            crear_contador();
            hablar();
        }
    }

    public void setear_icono_hablar() {
        int drawable_padding = 0;
        Drawable hablar_con_base = getResources().getDrawable(R.drawable.hablar_con_base);
        int ancho_icono = hablar_con_base.getIntrinsicWidth();
        int alto_icono = hablar_con_base.getIntrinsicWidth();
        // For an icon 100 px wide, the bounds become left 0, top 24, right 150, bottom 150, since
        // the height is also taken from the intrinsic width.
        int padding_icono = ancho_icono * 24 / 100;
        int margen = 50;
        Button btnHablar = (Button) findViewById(R.id.btnHablar);
        btnHablar.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_hablar));
        btnHablar.setCompoundDrawablePadding(drawable_padding);
        hablar_con_base.setBounds(0, padding_icono, ancho_icono + margen, alto_icono + margen);
        btnHablar.setCompoundDrawables(null, hablar_con_base, null, null);
    }

    public void crear_contador() {
        txtSegundos.setTextColor(Color.parseColor("#ffffff"));
        txtSegundos.setTextSize(32);
        txtSegundos.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The negative top padding lifts the right-aligned countdown text over the button area.
        txtSegundos.setPadding(0, -90, 50, 0);
        FrameLayout lytHablar = (FrameLayout) findViewById(R.id.lytHablar);
        lytHablar.addView(txtSegundos);
    }

    public void setear_contador(String segundo) {
        txtSegundos.setText(segundo);
    }

    private void setear_tiempo() {
        // One-shot timer; each call starts a separate thread, and that thread posts exactly once.
        Thread tiempo = new Thread() {
            public void run() {
                try {
                    sleep(milisegundos_abierto);
                } catch (InterruptedException ex) {
                    Log.v("setear_tiempo","Error en el sleep de setear_tiempo: " + ex);
                }
                handler_cerrar_vista.sendEmptyMessage(0);
            }
        };
        tiempo.start();
    }

    public void setear_boton_hablar(boolean habilitado) {
        Button btnHablar = (Button) findViewById(R.id.btnHablar);
        btnHablar.setEnabled(habilitado);
    }

    private void hablar() {
        Button btnGrabar = (Button) findViewById(R.id.btnHablar);
        // Returning true consumes every touch event, so the button acts only through this
        // listener.
        btnGrabar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    reproducir_sonido(R.raw.beep, false);
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_hablar_apretado));
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The 500 ms sleep runs on the UI thread and keeps the recorder running that
                    // long after release.
                    setear_contador("");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.v("sleep",e.getMessage());
                    }
                    stopRecording();
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_hablar));
                    bloquear_hablar();

                }
                return true;
            }
        });
    }

    private void startRecording() {

        cerrar_vista = false;
        try {
            // Releases any recorder left from a previous or failed attempt before building a new
            // one.
            detener_grabar();
            sesion.mRecorder = new MediaRecorder();
            // MediaRecorder needs the source set before the output format, and the format before
            // the encoder and prepare.
            sesion.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            sesion.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            sesion.mRecorder.setMaxDuration(milisegundos_grabando);
            sesion.mRecorder.setOnInfoListener(infoMediaRecorder);
            sesion.mRecorder.setOutputFile(ruta_archivo_grabado);
            sesion.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            sesion.mRecorder.prepare();
            sesion.mRecorder.start();

            // Starts the countdown thread only if one isn't already running.
            if (!iniciar_contador) {
                iniciar_contador = true;
                setear_contador();
            }
        }
        catch (Exception e) {
            alertas.mostrar_toast(this, getString(R.string.error_grabar_mensaje_de_voz));
        }
    }

    private void stopRecording() {
        // Clearing the flag ends the countdown loop within about a second, and the loop then posts
        // an empty label.
        iniciar_contador = false;
        detener_grabar();
        enviar_mensaje();
    }

    private void enviar_mensaje() {
        String voz = "";
        try {
            media_get_duration = new MediaPlayer();
            media_get_duration.setDataSource(ruta_archivo_grabado);
            media_get_duration.prepare();
            int duracion = media_get_duration.getDuration();
            // Integer division drops the fraction, so an 800 ms clip gives 0 and is rejected,
            // while 1500 ms gives 1 and is sent.
            duracion = duracion / 1000;
            media_get_duration.release();
            media_get_duration = null;
            if (duracion < 1)
                alertas.mostrar_toast(this, getString(R.string.error_mensaje_de_voz));
            else {
                File f = new File(ruta_archivo_grabado);
                FileInputStream is = new FileInputStream(f);
                // The buffer is sized to the whole file. Each loop pass encodes the full buffer,
                // so voz holds the last encoding.
                byte[] aux = new byte[(int) f.length()];
                while (is.read(aux) != -1) {
                    byte[] encoded_string = Base64.encodeBase64(aux);
                    voz = new String(encoded_string);
                }
                is.close();
                // Wire format: code 133, the session user, then the Base64 audio, joined by '#'.
                conexion.enviar("133#" + sesion.usuario + "#" + voz);
            }
        }
        catch (Exception e) {
            // Releases the duration probe if the failure happened after it was created.
            if (media_get_duration != null) {
                media_get_duration.release();
                media_get_duration = null;
            }
            alertas.mostrar_toast(this, getString(R.string.error_mensaje_de_voz));
        }
    }

    public void escuchar(View boton) {
        // Replays the clip stored in the session.
        reproducir_voz(sesion.archivo_de_voz);
    }

    public void detener_audio() {
        // Stops, releases and clears the shared player so the next playback starts from nothing.
        if (sesion.mPlayer != null) {
            sesion.mPlayer.stop();
            sesion.mPlayer.release();
            sesion.mPlayer = null;
        }
    }

    public void detener_grabar() {
        // Release and clearing happen whether or not stop succeeds, so a second call does nothing.
        if (sesion.mRecorder != null) {
            try {
                sesion.mRecorder.stop();
            }
            catch (RuntimeException e) {
                // no se grabo nada: un toque muy corto, o la grabacion no empezo
            }
            sesion.mRecorder.release();
            sesion.mRecorder = null;
        }
    }

    private void reproducir_voz(String voz) {
        cerrar_vista = false;
        try {
            detener_audio();
            // Writes the decoded bytes over the received file, then plays that file through the
            // shared player.
            byte[] bytes = Base64.decodeBase64(voz.getBytes());
            FileOutputStream f = new FileOutputStream(ruta_archivo_recibido);
            f.write(bytes);
            f.close();
            sesion.mPlayer = new MediaPlayer();
            sesion.mPlayer.setDataSource(ruta_archivo_recibido);
            sesion.mPlayer.prepare();
            sesion.mPlayer.start();
            // solo para escuchar: se cierra la pantalla y la voz sigue sonando
            if (solo_escucha.equals("1")) {
                sesion.usar_tts = true;
                finish();
            }
        }
        catch (Exception e) {
            alertas.mostrar_toast(this, getString(R.string.error_reproducir_mensaje_de_voz));
        }
    }

    private void reproducir_sonido(int sonido, boolean para_escuchar) {
        // Stops the TtsService so it doesn't play over the beep.
        Intent tts = new Intent(getApplicationContext(), TtsService.class);
        stopService(tts);
        try {
            detener_audio();
            sesion.mPlayer = new MediaPlayer();
            // The completion listener is set only here, so the beep alone doesn't lead on to voice
            // playback.
            if (para_escuchar)
                sesion.mPlayer.setOnCompletionListener(cl_reproducir_voz);
            AssetFileDescriptor afd = getResources().openRawResourceFd(sonido);
            // With a null descriptor the new player is left in the session without being started.
            if (afd != null) {
                sesion.mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                sesion.mPlayer.prepare();
                sesion.mPlayer.setVolume(100f, 100f);
                sesion.mPlayer.start();
            }
        }
        catch (Exception e) {
            System.out.println("No se pudo reproducir el Beep");
        }
    }

    public void setear_contador() {
        Thread contador = new Thread() {
            public void run() {
                // The value is decremented before posting, so the label shows 9 down to 0 over ten
                // seconds, then empty. It stops early when stopRecording clears the flag.
                int segundos_grabando = milisegundos_grabando / 1000;
                while (iniciar_contador) {
                    segundos_grabando--;
                    Message msg = new Message();
                    msg.obj = String.valueOf(segundos_grabando);
                    handler_setear_contador.sendMessage(msg);

                    try {
                        sleep(1000);
                    } catch (InterruptedException ex) {
                        Log.v("contador_de_grabacion", "Error en el sleep de contador_de_grabacion: " + ex);
                    }

                    if (segundos_grabando == 0)
                        iniciar_contador = false;
                }
                Message msg = new Message();
                msg.obj = "";
                handler_setear_contador.sendMessage(msg);
            }
        };
        contador.start();
    }

    public void bloquear_hablar() {
            // Disables the talk button for one second after each release, with both changes posted
            // to the UI thread.
            Thread bloquear_hablar = new Thread() {
            public void run() {
                handler_bloquear_boton_hablar.sendEmptyMessage(0);
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                    Log.v("bloquear_hablar", "Error en el sleep de bloquear_hablar: " + ex);
                }
                handler_desbloquear_boton_hablar.sendEmptyMessage(0);
            }
        };
        bloquear_hablar.start();
    }

    public void cortar(View boton) {
        // Used by the back key and the inactivity timer. It stops playback, sets usar_tts back to
        // true and closes the screen.
        detener_audio();
        sesion.usar_tts = true;
        finish();
    }

    public void onBackPressed() {
        cortar(null);
    }
}
