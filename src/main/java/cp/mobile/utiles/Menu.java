/*
 * Builds a dark horizontal status bar with an internet label and dot and a GPS label and dot, puts
 * it at the top of a caller's LinearLayout, and recolors the dots every three seconds.
 * mostrar_menu creates the views. comenzar_actualizar_menu starts a background thread that sends
 * an empty message to a Handler every three seconds, and the Handler runs actualizar_menu on the
 * thread that built this Menu. The colors come from the shared Conexion and Posicion singletons.
 * detener_actualizar_menu stops the loop.
 */
package cp.mobile.utiles;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cp.mobile.Conexion;
import cp.mobile.Posicion;
import cp.mobile.R;

public class Menu
{
    // Para loguear
    private static final String TAG = "Menu";

    private Conexion conexion;
    private Posicion posicion;
    private LinearLayout.LayoutParams parametros_puntos;
    private LinearLayout.LayoutParams tam_layout;


    private TextView internet;
    private ImageView estado_internet;
        private TextView gps;
    private ImageView estado_gps;


    private Thread hilo_actualizar_menu;
    /**
     * Loop condition for the refresh thread; comenzar_actualizar_menu sets it and
     * detener_actualizar_menu clears it.
     */
    private boolean bandera_actualizar;
    private LinearLayout layout_menu;

    public Menu() {
        this.conexion = Conexion.getInstance();
        this.posicion = Posicion.getInstance();
        this.parametros_puntos = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.tam_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Starting false lets the first comenzar_actualizar_menu call launch the thread.
        this.bandera_actualizar = false;
    }


    // Hilo para actualizar el menu
    private void activar_hilo_actualizar_menu() {
        hilo_actualizar_menu = new Thread() {
            @Override
            public void run() {
                // The flag is checked once per pass, after each sleep or interrupt, so clearing it
                // ends the thread within one cycle.
                while (bandera_actualizar) {
                    // The message only wakes the Handler; its code 0 is never read, because
                    // handleMessage always calls actualizar_menu.
                    handler_actualizar_menu.sendEmptyMessage(0);
                    try {
                        /* 3 segundos */
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e)
                    {
                        // detener_actualizar_menu's interrupt lands here. The loop then re-checks
                        // the flag, already false, and exits without waiting the full 3000 ms.
                        Log.d(TAG, "hilo_actualizar_menu INTERRUMPIDO");
                    }
                }
            }
        };
        this.hilo_actualizar_menu.start();
    }


    // Handler para actualizar el menu en el hilo principal
    private Handler handler_actualizar_menu = new Handler() {
        public void handleMessage(Message msg) {
            actualizar_menu();
        }
    };


    private void actualizar_menu() {
        // Both ImageViews stay null until mostrar_menu runs, so refreshes before that only log.
        if(this.estado_internet != null &&
                this.estado_gps != null) {
            Log.d(TAG, "Entoy en actualizar_menu");

            int color_internet;
            // Cambio color dependiendo del estado del internet y el ping hecho al servidor
            if (conexion.estoy_conectado) {
                color_internet = R.drawable.punto_verde;
                this.internet.setText(R.string.internet);
            }
            // No tiene conexion, pero el server respondio el ping
            // Es el caso en que tiene medio pelo el internet (supuestamente prendido)
            else if (!conexion.estoy_conectado && conexion.rta_ping) {
                color_internet = R.drawable.punto_rojo;
                this.internet.setText(R.string.servidor);
            }
            // No tiene conexion y el server no respondio el ping
            else {
                color_internet = R.drawable.punto_rojo;
                this.internet.setText(R.string.internet);
            }
            estado_internet.setImageResource(color_internet);


            // Red unless Posicion reports the GPS working.
            int color_gps = R.drawable.punto_rojo;
            if(posicion.gps_funcionando) {
                color_gps = R.drawable.punto_verde;
            }

            estado_gps.setImageResource(color_gps);
        }
        else {
            Log.d(TAG, "No tengo el ImageView de estado_internet/estado_gps para actualizar");
        }
    }


    public void mostrar_menu (Context contexto, LinearLayout linear_layout) {

        this.layout_menu = new LinearLayout(contexto);
        // This gravity is set on the one LayoutParams object that both dot ImageViews share.
        this.parametros_puntos.gravity = Gravity.CENTER;
        this.layout_menu.setLayoutParams(this.tam_layout);
        this.layout_menu.setOrientation(LinearLayout.HORIZONTAL);
        // #424242
        this.layout_menu.setBackgroundColor(Color.parseColor("#424242"));

        // INTERNET
        this.internet = new TextView(contexto);
        this.internet.setText(contexto.getString(R.string.internet));
        this.internet.setTextColor(Color.WHITE);
        this.internet.setPadding(20, 4, 2, 4);
        this.internet.setGravity(Gravity.CENTER);

        // The first draw looks only at estoy_conectado and ignores rta_ping, so the label reads
        // internet until the first refresh.
        int color_internet = R.drawable.punto_rojo;
        if (conexion.estoy_conectado) {
                color_internet = R.drawable.punto_verde;
            }

        this.estado_internet = new ImageView(contexto);
        this.estado_internet.setLayoutParams(parametros_puntos);
        this.estado_internet.setImageResource(color_internet);


        // GPS
        this.gps = new TextView(contexto);
        this.gps.setText(contexto.getString(R.string.gps));
        this.gps.setTextColor(Color.WHITE);
        this.gps.setPadding(20, 4, 2, 4);
        this.gps.setGravity(Gravity.CENTER);

        int color_gps = R.drawable.punto_rojo;
        if(posicion.gps_funcionando) {
            color_gps = R.drawable.punto_verde;
        }

        this.estado_gps = new ImageView(contexto);
        this.estado_gps.setLayoutParams(parametros_puntos);
        this.estado_gps.setImageResource(color_gps);


        // Agregar el menu al LinearLayout
        linear_layout.addView(this.layout_menu,0);

        // The fixed indices 0 to 3 keep the order internet label, internet dot, GPS label, GPS
        // dot.
        this.layout_menu.addView(this.internet,0);
        this.layout_menu.addView(this.estado_internet,1);
        this.layout_menu.addView(this.gps,2);
        this.layout_menu.addView(this.estado_gps,3);
    }


    public void comenzar_actualizar_menu () {
        // Without this check a second call would start another thread, and it would send a second
        // message every cycle.
        if (this.bandera_actualizar == false) {
            this.bandera_actualizar = true;
            activar_hilo_actualizar_menu();
        }
    }


    public void detener_actualizar_menu () {
        // The flag is cleared before the interrupt, so the woken thread sees false and exits. In
        // the other order it could send one more refresh and sleep another cycle.
        this.bandera_actualizar = false;
        if (this.hilo_actualizar_menu != null) {
            this.hilo_actualizar_menu.interrupt();
        }
    }
}
