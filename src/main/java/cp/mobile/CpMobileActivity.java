/*
 * Runs the main screen of the mobile client. It shows a login form until a session exists, then a
 * menu whose buttons follow the driver state stored in the local "parametros" table, and it turns
 * button taps into '#'-separated commands sent through Conexion. Login runs on a worker thread
 * that tries up to four stored server addresses and posts the raw reply to a main-thread Handler.
 * That Handler parses the reply fields into Sesion, starts ConexionService and may start an update
 * download whose file must match this app's signatures before the installer opens. The menu is
 * redrawn from stored parameters after command replies, on each "mi_broadcast" intent and from
 * background loops that stop when their boolean flags are cleared. The wake lock taken in onCreate
 * is released in onDestroy.
 */
package cp.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cp.mobile.utiles.Menu;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Implements MiListener so that DescargarArchivo can report the outcome of the update download
 * through listener_respuesta_descargar.
 */
public class CpMobileActivity extends Activity implements MiListener {

    // Por esta clase va el flujo principal
    private static final String TAG = "CpMobileActivity";
    /**
     * Obtained through getInstance() rather than built here. Values such as sesion.usuario,
     * conexion.estoy_conectado and posicion.latitud_movil are read from these objects at each use,
     * not cached in this activity.
     */
    private Conexion conexion = Conexion.getInstance();
    private Sesion sesion = Sesion.getInstance();
    private Posicion posicion = Posicion.getInstance();
    private Map map = new Map(0, 0);
    private BdUtiles bd_utiles = new BdUtiles();
    private Alertas alertas = new Alertas();
    private Menu menu = new Menu();
    /**
     * Result of the last connect attempt made by the login thread. It decides whether the login
     * command is sent or a ping is tried to tell the two failure cases apart.
     */
    private boolean conectado = false;
    /**
     * Holds the versionName read in onCreate. It is copied into sesion.version and sent as the
     * fourth field of login command 100. It stays "" if the lookup fails.
     */
    private String version = "";
    /**
     * Computed once, when the activity is constructed, from sesion.ruta_cpmobile. The update file
     * is downloaded to, checked at, deleted from and installed from this path.
     */
    private String ruta_descarga = sesion.ruta_cpmobile + "CpMobile.apk";
    /**
     * Filled only when a successful login reply carries a non-empty download port.
     * descargar_archivo passes it to DescargarArchivo.
     */
    private String url_descarga = "";
    private ProgressDialog progress_dialog;
    /**
     * Gap passed to setCompoundDrawablePadding for every menu button icon, in both orientations.
     */
    private int drawable_padding = 0;
    /**
     * Acquired in no_bloquear_pantalla from onCreate and released in onDestroy, so each activity
     * instance takes and gives back one lock.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Loop condition of the refrescar_pantalla thread. cerrar_aplicacion and onBackPressed set it
     * to false, which ends that loop after its current 10-second sleep.
     */
    private boolean refrescar = false;
    /**
     * Volatile because the main thread writes it and the validar_servicio thread reads it. While
     * it is true a validation loop is running, and mostrar_layout will not start a second one.
     */
    private volatile boolean flag_verificar_servicio = false;
    private LinearLayout lytMenuPrincipal;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "entro al estado onCreate");

        // getBoolean returns false when the "Salir" key is absent, so only an intent that
        // explicitly carries Salir=true leads to the shutdown path.
        Bundle entrada = getIntent().getExtras();
        if (entrada != null)
        {
            if (entrada.getBoolean("Salir") == true)
            {
                cerrar_aplicacion();
            }
        }

        // Creates the app folder, and any missing parent folders, before anything writes into it,
        // such as the update download at ruta_descarga.
        File carpeta = new File(sesion.ruta_cpmobile);
        if(!carpeta.isDirectory())
        {
            carpeta.mkdirs();
        }

        // Must run before the obtener_parametro and ejecutar_sql calls made by every other method
        // here, which read and write the parametros table.
        bd_utiles.CpMobileBd(this);

        try
        {
        	// Reads the versionName of this installed package. A NameNotFoundException is only
        	// logged and leaves both version fields unchanged.
        	version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
        	sesion.version = version;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.v("VERSION","Error al obtener la version de la aplicacion");
        }

        // The splash opens only while there is no session and sesion.mostrar_splash is still set.
        // Clearing the flag first stops a recreated activity, for example after rotation, from
        // showing it again. FLAG_ACTIVITY_NO_HISTORY keeps the splash out of the back stack.
        if (!sesion.tengo_sesion && sesion.mostrar_splash)
        {
            sesion.mostrar_splash = false;
            Intent splash = new Intent(this, SplashActivity.class);
            splash.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(splash);
        }

        // Keeps the screen on for the whole life of this instance. Each recreation acquires a new
        // lock, and onDestroy releases the old one.
        no_bloquear_pantalla();

        // Runs last because the login form and the menu both read stored parameters, which depend
        // on the database step above.
        mostrar_layout();
    }

    public void no_bloquear_pantalla()
    {
        PowerManager mPowerManager;
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen at full brightness. acquire() without a timeout holds
        // the lock until the release in onDestroy.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CpMobile");
        mWakeLock.acquire();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "entro al estado onResume");

        // Lets other screens ask for a redraw when this one comes back into view. The flag is
        // cleared before redrawing, so one request produces one redraw.
        if (sesion.actualizar_menu)
        {
            sesion.actualizar_menu = false;
            actualizar_layout();
        }

        try
        {
            // From now on, any intent with action "mi_broadcast" triggers actualizar_layout. A
            // registration failure is only logged, and resume continues.
            registerReceiver(broadcastReceiver, new IntentFilter("mi_broadcast"));
        }
        catch (Exception ex)
        {
            Log.d(TAG, "ERROR en broadcastReceiver de onResume: " + ex);
        }

        // Menu updates start here and stop in onPause, so they run only while this screen is in
        // the foreground.
        menu.comenzar_actualizar_menu();
        // Called on every resume, so the TTS install screen is offered again each time until
        // sesion.tts_instalado becomes true.
        verificar_tts();
    }

    public void mostrar_layout()
    {
        if (sesion.tengo_sesion)
        {
            // These fields belong to the login layout that may still be showing. On a fresh
            // onCreate with a session already open, no layout has been set yet, so findViewById
            // returns null. The resulting exception is caught below and only logged.
            EditText txtUsuario = (EditText) findViewById(R.id.txtUsuario);
            EditText txtPassword = (EditText) findViewById(R.id.txtPassword);

            try
            {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtUsuario.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
            }
            catch (Exception ex)
            {
                Log.d(TAG, "ERROR al intentar ocultar el teclado: " + ex);
            }

            // actualizar_layout looks up menu buttons by id, so it can only run after the menu
            // layout has been inflated here.
            setContentView(R.layout.menu);
            actualizar_layout();

            // The container is taken from the newly inflated menu layout and handed to Menu, which
            // fills it.
            lytMenuPrincipal = (LinearLayout) findViewById(R.id.lytMenuPrincipal); 
            menu.mostrar_menu(this, lytMenuPrincipal);

            // mostrar_layout runs again after each successful login. Without this check, each call
            // would start another 60-second validation thread.
            if (!flag_verificar_servicio)
            {
                // el hilo de validar_servicio corre mientras el flag este en true
                flag_verificar_servicio = true;
                validar_servicio();
            }
        }
        else
        {
            // Without a session the login layout is shown and pre-filled from the stored last
            // credentials.
            setContentView(R.layout.login);
            setear_login();
        }
    }

    public void verificar_tts()
    {
        // Launches the system TTS data installer whenever Sesion reports TTS as not installed. No
        // result is awaited here.
        if (!sesion.tts_instalado)
        {
            // Verifica si el TTS se encuentra instalado. Sino lo intenta instalar
            Intent installTts = new Intent();
            installTts.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installTts);
        }
    }

    public void setear_login()
    {
        // Fills both fields from the stored "ultimo_usuario" and "ultimo_password" parameters.
        // Each cursor is then moved to the end, so typing adds to the text instead of replacing
        // it.
        EditText txtUsuario = (EditText) findViewById(R.id.txtUsuario);
        txtUsuario.setText(bd_utiles.obtener_parametro(this, "ultimo_usuario", ""));
        txtUsuario.setSelection(txtUsuario.getText().length());

        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtPassword.setText(bd_utiles.obtener_parametro(this, "ultimo_password", ""));
        txtPassword.setSelection(txtPassword.getText().length());
    }

    /**
     * Registered in onResume and unregistered in onDestroy. onReceive runs on the main thread, so
     * it may redraw views directly.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            actualizar_layout();
        }
    };

    /**
     * Redraws the menu from stored state. Without a session it first calls cerrar_aplicacion,
     * which ends the process unless the stored disponible value is 2.
     */
    public void actualizar_layout()
    {
        if (!sesion.tengo_sesion)
        {
            cerrar_aplicacion();
        }

        // Icons are laid out for the current orientation before buttons are shown or hidden.
        setear_iconos();

        // A stored "tengo_servicio" of "1" picks the in-service buttons. Any other value picks the
        // availability buttons.
        if (bd_utiles.obtener_parametro(this, "tengo_servicio", sesion.usuario).equals("1"))
        {
            menu_con_servicio();
        }
        else
        {
            menu_sin_servicio();
        }
    }

    /**
     * Places each icon above its button text. All eight icons use the size measured from the
     * domicilio drawable. For a 64x64 icon, the offset is 64*24/100 = 15 (integer division),
     * giving bounds (0, 15, 64, 79), which pushes the icon 15 px down.
     */
    public void setear_iconos_vertical()
    {
    	// Seteo el layout del boton Domicilio
        Button btnDomicilio = (Button) findViewById(R.id.btnDomicilio);
        btnDomicilio.setCompoundDrawablePadding(drawable_padding);
        Drawable domicilio = getResources().getDrawable(R.drawable.domicilio);
        int ancho_icono = domicilio.getIntrinsicWidth();
        int alto_icono = domicilio.getIntrinsicHeight();
        int padding_icono = ancho_icono * 24 / 100;
        domicilio.setBounds(0, padding_icono, ancho_icono, alto_icono + padding_icono);
        // setCompoundDrawables uses the bounds set just above, unlike the WithIntrinsicBounds
        // variant. The top slot receives the icon.
        btnDomicilio.setCompoundDrawables(null, domicilio, null, null);

        // Seteo el layout del boton Destino
        Button btnDestino = (Button) findViewById(R.id.btnDestino);
        btnDestino.setCompoundDrawablePadding(drawable_padding);
        Drawable destino = getResources().getDrawable(R.drawable.destino);
        destino.setBounds(0, padding_icono, ancho_icono, alto_icono + padding_icono);
        btnDestino.setCompoundDrawables(null, destino, null, null);

        // Seteo el layout del boton Ocupado
        Button btnOcupado = (Button) findViewById(R.id.btnOcupado);
        btnOcupado.setCompoundDrawablePadding(drawable_padding);
        Drawable ocupado = getResources().getDrawable(R.drawable.ocupado);
        ocupado.setBounds(0, padding_icono, ancho_icono, alto_icono + padding_icono);
        btnOcupado.setCompoundDrawables(null, ocupado, null, null);

        // Seteo el layout del boton Hablar con base
        Button btnHablarConBase = (Button) findViewById(R.id.btnHablarConBase);
        btnHablarConBase.setCompoundDrawablePadding(drawable_padding);
        Drawable hablar_con_base = getResources().getDrawable(R.drawable.hablar_con_base);
        hablar_con_base.setBounds(0, padding_icono, ancho_icono, alto_icono + padding_icono);
        btnHablarConBase.setCompoundDrawables(null, hablar_con_base, null, null);

        // Seteo el layout del boton Servicio negativo
        Button btnServicioNegativo = (Button) findViewById(R.id.btnServicioNegativo);
        btnServicioNegativo.setCompoundDrawablePadding(drawable_padding);
        Drawable servicio_negativo = getResources().getDrawable(R.drawable.servicio_negativo);
        servicio_negativo.setBounds(0, padding_icono, ancho_icono, alto_icono + padding_icono);
        btnServicioNegativo.setCompoundDrawables(null, servicio_negativo, null, null);

        // Seteo el layout del boton Mensajes
        Button btnMensajes = (Button) findViewById(R.id.btnMensajes);
        btnMensajes.setCompoundDrawablePadding(drawable_padding);
        Drawable mensajes = getResources().getDrawable(R.drawable.mensajes);
        mensajes.setBounds(0, padding_icono, ancho_icono, alto_icono + padding_icono);
        btnMensajes.setCompoundDrawables(null, mensajes, null, null);

        // Seteo el layout del boton GPS
        Button btnGps = (Button) findViewById(R.id.btnGps);
        btnGps.setCompoundDrawablePadding(drawable_padding);
        Drawable gps = getResources().getDrawable(R.drawable.gps);
        gps.setBounds(0, padding_icono, ancho_icono, alto_icono + padding_icono);
        btnGps.setCompoundDrawables(null, gps, null, null);

        // Seteo el layout del boton Estado de zonas
        Button btnEstadoDeZonas = (Button) findViewById(R.id.btnEstadoDeZonas);
        btnEstadoDeZonas.setCompoundDrawablePadding(drawable_padding);
        Drawable zonas = getResources().getDrawable(R.drawable.zonas);
        zonas.setBounds(0, padding_icono, ancho_icono, alto_icono + padding_icono);
        btnEstadoDeZonas.setCompoundDrawables(null, zonas, null, null);
    }

    /**
     * Places each icon to the left of its button text, shifted right by 10% of the domicilio icon
     * width. For a 64x64 icon, that is 64*10/100 = 6, giving bounds (6, 0, 70, 64).
     */
    public void setear_iconos_horizontal()
    {
    	// Seteo el layout del boton Domicilio
        Button btnDomicilio = (Button) findViewById(R.id.btnDomicilio);
        btnDomicilio.setCompoundDrawablePadding(drawable_padding);
        Drawable domicilio = getResources().getDrawable(R.drawable.domicilio);
        int ancho_icono = domicilio.getIntrinsicWidth();
        int alto_icono = domicilio.getIntrinsicHeight();
        int padding_icono = ancho_icono * 10 / 100;
        domicilio.setBounds(padding_icono, 0, ancho_icono + padding_icono, alto_icono);
        btnDomicilio.setCompoundDrawables(domicilio, null, null, null);

        // Seteo el layout del boton Destino
        Button btnDestino = (Button) findViewById(R.id.btnDestino);
        btnDestino.setCompoundDrawablePadding(drawable_padding);
        Drawable destino = getResources().getDrawable(R.drawable.destino);
        destino.setBounds(padding_icono, 0, ancho_icono + padding_icono, alto_icono);
        btnDestino.setCompoundDrawables(destino, null, null, null);

        // Seteo el layout del boton Ocupado
        Button btnOcupado = (Button) findViewById(R.id.btnOcupado);
        btnOcupado.setCompoundDrawablePadding(drawable_padding);
        Drawable ocupado = getResources().getDrawable(R.drawable.ocupado);
        ocupado.setBounds(padding_icono, 0, ancho_icono + padding_icono, alto_icono);
        btnOcupado.setCompoundDrawables(ocupado, null, null, null);

        // Seteo el layout del boton Hablar con base
        Button btnHablarConBase = (Button) findViewById(R.id.btnHablarConBase);
        btnHablarConBase.setCompoundDrawablePadding(drawable_padding);
        Drawable hablar_con_base = getResources().getDrawable(R.drawable.hablar_con_base);
        hablar_con_base.setBounds(padding_icono, 0, ancho_icono + padding_icono, alto_icono);
        btnHablarConBase.setCompoundDrawables(hablar_con_base, null, null, null);

        // Seteo el layout del boton Servicio negativo
        Button btnServicioNegativo = (Button) findViewById(R.id.btnServicioNegativo);
        btnServicioNegativo.setCompoundDrawablePadding(drawable_padding);
        Drawable servicio_negativo = getResources().getDrawable(R.drawable.servicio_negativo);
        servicio_negativo.setBounds(padding_icono, 0, ancho_icono + padding_icono, alto_icono);
        btnServicioNegativo.setCompoundDrawables(servicio_negativo, null, null, null);

        // Seteo el layout del boton Mensajes
        Button btnMensajes = (Button) findViewById(R.id.btnMensajes);
        btnMensajes.setCompoundDrawablePadding(drawable_padding);
        // Unlike portrait mode, the mensajes button uses the enviar_mensaje drawable in landscape.
        Drawable mensajes = getResources().getDrawable(R.drawable.enviar_mensaje);
        mensajes.setBounds(padding_icono, 0, ancho_icono + padding_icono, alto_icono);
        btnMensajes.setCompoundDrawables(mensajes, null, null, null);

        // Seteo el layout del boton GPS
        Button btnGps = (Button) findViewById(R.id.btnGps);
        btnGps.setCompoundDrawablePadding(drawable_padding);
        Drawable gps = getResources().getDrawable(R.drawable.gps);
        gps.setBounds(padding_icono, 0, ancho_icono + padding_icono, alto_icono);
        btnGps.setCompoundDrawables(gps, null, null, null);

        // Seteo el layout del boton Estado de zonas
        Button btnEstadoDeZonas = (Button) findViewById(R.id.btnEstadoDeZonas);
        btnEstadoDeZonas.setCompoundDrawablePadding(drawable_padding);
        Drawable zonas = getResources().getDrawable(R.drawable.zonas);
        zonas.setBounds(padding_icono, 0, ancho_icono + padding_icono, alto_icono);
        btnEstadoDeZonas.setCompoundDrawables(zonas, null, null, null);
    }

    /**
     * Shows the availability menu. The stored "disponible" number picks one of three state
     * buttons: 1 shows btnLibre, 2 shows btnOcupadoPrincipal, and any other number shows
     * btnFueraDeServicio. parseInt throws if the stored value is not numeric.
     */
    public void menu_sin_servicio()
    {
        int disponible = Integer.parseInt(bd_utiles.obtener_parametro(this, "disponible", sesion.usuario));
        Log.d("disponible", "disponible = " + disponible);
        
        if (disponible == 1)
        {
            findViewById(R.id.btnLibre).setVisibility(View.VISIBLE);
            findViewById(R.id.btnFueraDeServicio).setVisibility(View.GONE);
            findViewById(R.id.btnOcupadoPrincipal).setVisibility(View.GONE);
        }
        else if (disponible == 2)
        {
            findViewById(R.id.btnOcupadoPrincipal).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLibre).setVisibility(View.GONE);
            findViewById(R.id.btnFueraDeServicio).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.btnFueraDeServicio).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLibre).setVisibility(View.GONE);
            findViewById(R.id.btnOcupadoPrincipal).setVisibility(View.GONE);
        }
        // The zone status button appears only in this state. menu_con_servicio hides it.
        findViewById(R.id.btnEstadoDeZonas).setVisibility(View.VISIBLE);

        // Hides every control that belongs to an active service, so the two menu states never show
        // at the same time.
        findViewById(R.id.btnDestino).setVisibility(View.GONE);
        findViewById(R.id.btnOcupado).setVisibility(View.GONE);
        findViewById(R.id.btnDomicilio).setVisibility(View.GONE);
        findViewById(R.id.btnServicioNegativo).setVisibility(View.GONE);
        findViewById(R.id.lytConServicio).setVisibility(View.GONE);
    }

    public void menu_con_servicio()
    {
        // A stored "anotar_zona_destino" of 1 offers btnDestino in place of btnOcupado. parseInt
        // throws on a non-numeric value.
        if (Integer.parseInt(bd_utiles.obtener_parametro(this, "anotar_zona_destino", sesion.usuario)) == 1)
        {
            findViewById(R.id.btnDestino).setVisibility(View.VISIBLE);
            findViewById(R.id.btnOcupado).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.btnOcupado).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDestino).setVisibility(View.GONE);
        }

        findViewById(R.id.lytConServicio).setVisibility(View.VISIBLE);
        findViewById(R.id.btnDomicilio).setVisibility(View.VISIBLE);
        findViewById(R.id.btnServicioNegativo).setVisibility(View.VISIBLE);

        // Hides the three availability buttons and zone status that menu_sin_servicio shows, which
        // keeps the two states exclusive.
        findViewById(R.id.btnFueraDeServicio).setVisibility(View.GONE);
        findViewById(R.id.btnLibre).setVisibility(View.GONE);
        findViewById(R.id.btnOcupadoPrincipal).setVisibility(View.GONE);
        findViewById(R.id.btnEstadoDeZonas).setVisibility(View.GONE);
    }

    /**
     * Shows a yes/no dialog. Only the yes button passes comando to enviar_comando, so commands
     * behind this dialog are sent only after confirmation. The no button just dismisses.
     */
    public void mostrar_pregunta(String titulo, String mensaje, final String comando)
    {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);

        alerta.setTitle(titulo);
        alerta.setMessage(mensaje);
        alerta.setIcon(android.R.drawable.ic_menu_help);
        alerta.setPositiveButton(R.string.si, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                enviar_comando(comando);
            }
        });

        alerta.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        alerta.show();
    }

    /**
     * Shows an information dialog whose single accept button only dismisses it. Nothing is sent.
     */
    public void mostrar_mensaje(String titulo, String mensaje)
    {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);

        alerta.setTitle(titulo);
        alerta.setMessage(mensaje);
        alerta.setIcon(android.R.drawable.ic_menu_info_details);
        alerta.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        alerta.show();
    }

    /**
     * Shows the spinner, then sends comando. The Handler is created on the main thread, so the
     * reply reaches respuesta_comando there, and that method hides the spinner. The reply object
     * must be non-null because toString() is called on it.
     */
    public void enviar_comando(String comando)
    {
        alertas.mostrar_cargador(this);
        conexion.enviar_comando(comando, new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                respuesta_comando(msg.obj.toString());
            }
        });
    }

    /**
     * Splits the reply on '#' and acts only when the first field is "213". The third field is
     * compared with the same codes this class sends (103, 105, 106, 107, 111), so at least three
     * fields are expected. For example, "213#x#103#1" marks the driver free, while "213#x#103#0"
     * shows the not-enabled dialog.
     */
    public void respuesta_comando(String respuesta)
    {
        String[] separado = respuesta.split("#");
        if (separado[0].trim().equals("213"))
        {
            if (separado[2].trim().equals("103"))
            {
            	String texto = getString(R.string.anotando_en_zona);
            	boolean mostrar_ventana = false;
                // A fourth field of "0" switches the message to the not-enabled text and shows it
                // in a dialog. Any other value marks the driver as available and shows a toast.
                if (separado[3].trim().equals("0"))
                {
                    texto = getString(R.string.movil_no_habilitado);
                    mostrar_ventana = true;
                }
                else
                {
                    // Stores disponible=1, so a later menu_sin_servicio keeps showing btnLibre,
                    // matching the buttons switched just above. zona_actual receives the localized
                    // text held in texto.
                    int disponible = 1;
                    
                    findViewById(R.id.btnLibre).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnFueraDeServicio).setVisibility(View.GONE);
                    findViewById(R.id.btnOcupadoPrincipal).setVisibility(View.GONE);

                    bd_utiles.ejecutar_sql(getApplicationContext(),"UPDATE parametros SET zona_actual = '" + texto + "', disponible = " + disponible + " WHERE usuario = '" + sesion.usuario + "'");
                }
                if (mostrar_ventana)
                {
                    alertas.mostrar_mensaje(getString(R.string.ocupado), texto, this);
                }
                else
                {
                	alertas.mostrar_toast(this, texto);
                }
            }
            // Codes 105 and 106 only show a toast. For 105, pasar_a_ocupado already switched the
            // buttons before sending.
            if (separado[2].trim().equals("105"))
            {
            	alertas.mostrar_toast(this, getString(R.string.movil_ocupado));
            }
            if (separado[2].trim().equals("106"))
            {
            	alertas.mostrar_toast(this, getString(R.string.llamar_al_operador));
            }
            // Code 107 passes 2 to dejar_sin_servicio and then redraws the menu from the updated
            // store.
            if (separado[2].trim().equals("107"))
            {
                bd_utiles.dejar_sin_servicio(this, sesion.usuario, 2);
                alertas.mostrar_toast(this, getString(R.string.movil_ocupado));
                actualizar_layout();
            }
            // Code 111 passes 1 to dejar_sin_servicio and clears the stored zones before the menu
            // is redrawn.
            if (separado[2].trim().equals("111"))
            {
                bd_utiles.dejar_sin_servicio(this, sesion.usuario, 1);
                bd_utiles.limpiar_zonas(this, sesion.usuario);
                alertas.mostrar_toast(this, getString(R.string.solicitud_de_servicio_negativo));
                actualizar_layout();
            }
        }

        // Runs for every reply, including those whose first field is not "213", so the spinner
        // shown by enviar_comando is always hidden.
        alertas.ocultar_cargador();
    }

    @SuppressLint("HandlerLeak")
	public void iniciar_sesion(View boton)
    {
        // Login requires mounted external storage. Otherwise only a toast appears and nothing else
        // happens.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            alertas.mostrar_toast(getApplicationContext(), getString(R.string.requiere_tarjeta));
        }
        else
        {
        	final String usuario;
        	final String password;
            EditText txtUsuario = (EditText) findViewById(R.id.txtUsuario);
            String usuario_txt = txtUsuario.getText().toString();
            EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
            password = txtPassword.getText().toString();

            // Both fields must be non-empty. Otherwise the validar_login toast is shown.
            if (!usuario_txt.equals("") && !password.equals(""))
            {
                // Normalizes the user number, so "0042" becomes "42". Input that is not an integer
                // makes parseInt throw NumberFormatException.
                int usuario_int = Integer.parseInt(usuario_txt);
                usuario = String.valueOf(usuario_int);

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean gps_activo = gpsActivo(locationManager);
                // With the GPS provider off, the dialog offers the location settings screen and no
                // login is attempted. The user taps login again after enabling GPS.
                if (!gps_activo)
                {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(this);

                    alerta.setTitle(R.string.activar_gps);
                    alerta.setMessage(R.string.debe_activar_gps);
                    alerta.setIcon(android.R.drawable.ic_menu_help);
                    alerta.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });

                    alerta.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        }
                    });

                    alerta.show();
                }
                else
                {
                    boolean login_valido = !usuario_txt.equals("") & !password.equals("");
                    if (login_valido)
                    {
                        // A fixed user/password pair opens the configuration screen instead of
                        // contacting the server.
                        if (usuario_txt.equals("<usuario_configuracion>") && password.equals("<password_configuracion>"))
                        {
                            seccion_configuracion();
                        }
                        else
                        {
                            // Shown here and hidden at the end of handler_login.handleMessage,
                            // which every reply branch reaches.
                            alertas.mostrar_cargador(this);

                            // Maneja el resultado del Login
                            final Handler handler_login = new Handler()
                            {
                            	@Override
                                public void handleMessage(Message msg)
                                {
                                    if (msg.obj.toString().equals("1"))
                                    {
                                        alertas.mostrar_toast(getApplicationContext(), getString(R.string.sin_conexion));
                                    }
                                    else if (msg.obj.toString().equals("0"))
                                    {
                                        alertas.mostrar_toast(getApplicationContext(), getString(R.string.sin_internet));
                                    }
                                	else
                                	{
                						String[] separado = msg.obj.toString().split("#");
                                        // Login is accepted when the reply starts with "200" and
                                        // its third field is "1". Field 3 is the download port, 4
                                        // is ver_mapa_en_movil, 5 is the voice mode, 6 is the
                                        // session id, 7 is the permitted distance and 8 is the
                                        // address flag. For example, "200#x#1##0#1#abc#150#1"
                                        // skips the update, sets distance 150 and sets
                                        // mostrar_direccion to true.
                                        if (separado[0].equals("200"))
                                        {
                                            if (separado[2].equals("1"))
                                            {
                                                sesion.iniciar_sesion(usuario, password);

                                                // ConexionService is started right after the session
                                                // opens and before the remaining fields are parsed.
                                                Intent conexion = new Intent(getApplicationContext(), ConexionService.class);
                    							startService(conexion);

                                                String puerto_descarga = separado[3].trim();

                                                if (!puerto_descarga.equals(""))
                                                {
                                                	String ip = bd_utiles.obtener_parametro(getApplicationContext(), "ip", usuario);
                                                    url_descarga = "http://" + ip + ":" + puerto_descarga + "/cpmobile";
                                                    actualizar_version();
                                                }

                                                sesion.ver_mapa_en_movil = separado[4].trim();
                                                sesion.habilitar_mensaje_de_voz = separado[5].trim();
                                                String id_sesion = separado[6].trim();
                                                // This UPDATE has no WHERE clause, so every row
                                                // receives the new session id.
                                                bd_utiles.ejecutar_sql(getApplicationContext(), "UPDATE parametros SET id_sesion = '" + id_sesion + "'");

                                                try
                                                {
                                                    // If the field is missing or not a number, the
                                                    // exception is logged and distancia_permitida keeps
                                                    // its previous value.
                                                    sesion.distancia_permitida = Integer.parseInt(separado[7].trim());
                                                }
                                                catch (Exception e)
                                                {
                                                    Log.d("esta_cerca", "No se pudo obtener el valor de distancia_permitida");
                                                }
                                                Log.d("esta_cerca", "dist_para_cancelar = " + sesion.distancia_permitida);

                                                if (separado[8].trim().equals("1"))
                                                {
                                                    sesion.mostrar_direccion = true;
                                                }
                                                else
                                                {
                                                    sesion.mostrar_direccion = false;
                                                }
                                                Log.d("mostrar_direccion", "mostrar_direccion = " + sesion.mostrar_direccion);

                                                // Redraws with the menu layout, and starts the
                                                // validation loop if it is not running, provided
                                                // sesion.tengo_sesion is now true.
                                                mostrar_layout();
                                            }
                                            else
                                            {
                                                // On a refused login, the fourth field is shown as
                                                // the toast text and the connection is closed. A
                                                // reply that does not start with "200" gets the
                                                // generic server error toast instead.
                                                alertas.mostrar_toast(getApplicationContext(), separado[3].trim());
                                                conexion.cerrar_conexion();
                                            }
                                        }
                                        else
                                        {
                                            alertas.mostrar_toast(getApplicationContext(), getString(R.string.error_mensaje_servidor));
                                            conexion.cerrar_conexion();
                                        }
                                    }

                                    alertas.ocultar_cargador();
                                }
                            };

                            Thread login = new Thread()
                            {
                                public void run()
                                {
                                	// Network work runs on this thread, off the main thread. The
                                	// outcome travels to handler_login as msg.obj.
                                	Message msg = new Message();                                	
                                	String respuesta;
                                	
                                    // Stores the typed user in every row first, so the ip and
                                    // puerto lookups below read that user's values.
                                    bd_utiles.ejecutar_sql(getApplicationContext(),"UPDATE parametros SET usuario = '" + usuario + "'");

                                	String ip = bd_utiles.obtener_parametro(getApplicationContext(), "ip", usuario);
                    				String puerto = bd_utiles.obtener_parametro(getApplicationContext(), "puerto", usuario);
                                    String ip_en_funcionamiento = ip;

                                    Log.d("conectado", "Intento conectarme al servidor con la ip principal: " + ip);
                                    // Tries ip first, then segunda_ip, tercera_ip and primera_ip,
                                    // all with the same puerto. Each fallback is tried only if
                                    // every earlier attempt failed and its stored value is
                                    // non-empty. ip_en_funcionamiento follows the last address
                                    // tried.
                                    conectado = conexion.conectar(ip, Integer.parseInt(puerto));

                                    if (!conectado)
                                    {
                                        String segunda_ip = bd_utiles.obtener_parametro(getApplicationContext(), "segunda_ip", usuario);
                                        if (!segunda_ip.equals(""))
                                        {
                                            Log.d("conectado", "Intento conectarme al servidor con la segunda ip: " + segunda_ip);
                                            ip_en_funcionamiento = segunda_ip;
                                            conectado = conexion.conectar(segunda_ip, Integer.parseInt(puerto));
                                        }

                                        if (!conectado)
                                        {
                                            String tercera_ip = bd_utiles.obtener_parametro(getApplicationContext(), "tercera_ip", usuario);
                                            if (!tercera_ip.equals(""))
                                            {
                                                ip_en_funcionamiento = tercera_ip;
                                                Log.d("conectado", "Intento conectarme al servidor con la tercera ip: " + tercera_ip);
                                                conectado = conexion.conectar(tercera_ip, Integer.parseInt(puerto));
                                            }

                                            if (!conectado)
                                            {
                                                String primera_ip = bd_utiles.obtener_parametro(getApplicationContext(), "primera_ip", usuario);
                                                if (!primera_ip.equals(""))
                                                {
                                                    ip_en_funcionamiento = primera_ip;
                                                    Log.d("conectado", "Intento conectarme al servidor con la primera ip: " + primera_ip);
                                                    conectado = conexion.conectar(primera_ip, Integer.parseInt(puerto));
                                                }
                                            }
                                        }
                                    }

                                    if (conectado)
                                    {
                                        // Saves the address that answered as "ip", so the next
                                        // login, and the download URL built in handler_login,
                                        // start with it.
                                        bd_utiles.ejecutar_sql(getApplicationContext(),"UPDATE parametros SET ip = '" + ip_en_funcionamiento + "'");

                                        // Aviso en la consola con que ip se conecto
                                        Log.d("conectado", "Se conecto con la ip: " + ip_en_funcionamiento);

                                        // The session id field is sent empty, so the command reads
                                        // "100#user#password#version#".
                                        String id_sesion = "";
                                        conexion.enviar("100#" + usuario + "#" + password + "#" + version + "#" + id_sesion);
                                        respuesta = conexion.recibir();
                                    }
                                    else
                                    {
                                        // Without a connection, the ping separates an unreachable
                                        // server ("1" when the ping answers) from no network at
                                        // all ("0"). handler_login maps these to sin_conexion and
                                        // sin_internet.
                                        boolean ping = conexion.ejecutar_ping();
                                        Log.d("ping","respuesta del ping = " + ping);

                                        if (ping)
                                        {
                                            respuesta = "1";
                                        }
                                        else
                                        {
                                            respuesta = "0";
                                        }
                                    }

                                    msg.obj = respuesta;
                                    // Hands the result to the main thread. All parsing and view
                                    // changes happen in handler_login.
                                    handler_login.sendMessage(msg);
                                }
                            };
                            login.start();
                        }
                    }
                }
            }
            else
            {
                alertas.mostrar_toast(getApplicationContext(), getString(R.string.validar_login));
            }
        }
    }

    public void seccion_configuracion()
    {
        Intent i = new Intent(this, ConfiguracionActivity.class);
        startActivity(i);
    }

    /**
     * Asks for confirmation before switching to busy. Only the yes button calls pasar_a_ocupado.
     */
    public void seccion_libre(View boton)
    {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);

        alerta.setTitle(getString(R.string.titulo_pasar_a_ocupado));
        alerta.setMessage(getString(R.string.pregunta_pasar_a_ocupado));
        alerta.setIcon(android.R.drawable.ic_menu_help);
        alerta.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                pasar_a_ocupado();
            }
        });

        alerta.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        alerta.show();
    }

    /**
     * The buttons switch to fuera de servicio before the server answers command 105. The store
     * then gets disponible=0 and cleared zone request data for this user, so a later
     * menu_sin_servicio keeps btnFueraDeServicio.
     */
    public void pasar_a_ocupado()
    {
        findViewById(R.id.btnFueraDeServicio).setVisibility(View.VISIBLE);
        findViewById(R.id.btnLibre).setVisibility(View.GONE);
        findViewById(R.id.btnOcupadoPrincipal).setVisibility(View.GONE);

        enviar_comando("105#" + sesion.usuario);

        bd_utiles.ejecutar_sql(getApplicationContext(),"UPDATE parametros SET disponible = 0, zonas_pedidas = '', cant_mov_por_zona = '' WHERE usuario = '" + sesion.usuario + "'");
    }

    public void seccion_fuera_de_servicio(View boton)
    {
        // A position of exactly 0,0 is treated as having no GPS fix. The permitir_anotar_en_zona
        // parameter then chooses between a toast and the manual zone screen. With a fix, command
        // 103 is sent with zone "0".
        if (posicion.latitud_movil == 0 && posicion.longitud_movil == 0)
        {
        	String permitir_anotar_en_zona = bd_utiles.obtener_parametro(this, "permitir_anotar_en_zona", sesion.usuario);
            if (!permitir_anotar_en_zona.equals("1"))
            {
                alertas.mostrar_toast(this, getString(R.string.gps_sin_senial));
            }
            else
            {
                Intent i = new Intent(this, AnotarmeEnZonaActivity.class);
                startActivity(i);
            }
        }
        else
        {
            String id_zona = "0";
            String comando = "103#" + sesion.usuario + "#" + id_zona;
            enviar_comando(comando);
        }
    }

    public void seccion_ver_servicio(View boton)
    {
        Intent i = new Intent(this, VerServicioActivity.class);
        startActivity(i);
    }

    public void seccion_zona_de_destino(View boton)
    {
        Intent i = new Intent(this, ZonaDeDestinoActivity.class);
        startActivity(i);
    }
    
    public void seccion_mensajes(View boton)
    {
        Intent i = new Intent(this, MensajesActivity.class);
        startActivity(i);
    }

    public void seccion_hablar_con_base(View boton)
    {
        // Reads the voice mode from login reply field 5. "2" sends command 106 after confirmation,
        // "1" opens the voice screen, and any other value, including the initial one, shows a
        // toast.
        if (sesion.habilitar_mensaje_de_voz.equals("2"))
        {
            String comando = "106#" + sesion.usuario;
            mostrar_pregunta(getString(R.string.hablar_con_base), getString(R.string.pregunta_hablar_con_base), comando);
        }
        else if (sesion.habilitar_mensaje_de_voz.equals("1"))
        {
            Intent i = new Intent(this, HablarActivity.class);
            startActivity(i);
        }
        else
        {
            alertas.mostrar_toast(this, getString(R.string.sin_mensajes_de_voz));
        }
    }

    /**
     * Reporting a negative service requires the GPS provider to be on and the driver to be within
     * sesion.distancia_permitida of the stored service position. Only then is confirmation asked
     * for command 111, which carries the date, phone and coupon id.
     */
    public void seccion_servicio_negativo(View boton)
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            mostrar_mensaje(getString(R.string.no_se_puede_cancelar_titulo),getString(R.string.debe_habilitar_gps));
        }
        else
        {
            String latitud_servicio = bd_utiles.obtener_parametro(getApplicationContext(),"latitud", sesion.usuario);
            String longitud_servicio = bd_utiles.obtener_parametro(getApplicationContext(),"longitud", sesion.usuario);

            double latitud_servicio_double = 0;
            double longitud_servicio_double = 0;

            try
            {
                // Stored coordinates are divided by 3600 before the comparison, so "-124200"
                // becomes -34.5. If a parse fails, the value that failed, and any value after it,
                // stays at 0.
                latitud_servicio_double = Double.parseDouble(latitud_servicio) / 3600;
                longitud_servicio_double = Double.parseDouble(longitud_servicio) / 3600;
            }
            catch (Exception e)
            {
                Log.d("esta_cerca", "No se pudo pasar a double la latitud y la longitud del servicio");
            }

            Double latitud_movil = posicion.latitud_movil;
            Double longitud_movil = posicion.longitud_movil;

            // Compares the service point with the driver's current position from Posicion, using
            // the threshold received in login reply field 7.
            boolean esta_cerca = posicion.esta_cerca(latitud_servicio_double, longitud_servicio_double, latitud_movil, longitud_movil, sesion.distancia_permitida);
            Log.d("esta_cerca", "RTA esta_cerca = " + esta_cerca);

            if (!esta_cerca)
            {
                mostrar_mensaje(getString(R.string.no_se_puede_cancelar_titulo), getString(R.string.no_se_puede_cancelar));
            }
            else
            {
                String fecha_hora_servicio = bd_utiles.obtener_parametro(this, "fecha_hora_servicio", sesion.usuario);
                String telefono = bd_utiles.obtener_parametro(this, "telefono", sesion.usuario);

                String id_cupon_auto = bd_utiles.obtener_parametro(this, "id_cupon_auto", sesion.usuario);
                String comando = "111#" + sesion.usuario + "#" + fecha_hora_servicio + "#" + telefono + "#" + id_cupon_auto;

                mostrar_pregunta(getString(R.string.servicio_negativo), getString(R.string.confirmar_servicio_negativo), comando);
            }
        }
    }

    public void seccion_estado_de_zonas(View boton)
    {
        Intent i = new Intent(this, EstadoDeZonasActivity.class);
        startActivity(i);
    }

    /**
     * Applies the same GPS and distance checks as seccion_servicio_negativo, but shows messages
     * through Alertas. Its command 107 ends with a fixed "0" in the coupon position.
     */
    public void seccion_ocupado(View boton)
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            alertas.mostrar_mensaje(getString(R.string.titulo_no_se_puede_ocupar), getString(R.string.debe_habilitar_gps), this);
        }
        else
        {
            String latitud_servicio = bd_utiles.obtener_parametro(getApplicationContext(),"latitud", sesion.usuario);
            String longitud_servicio = bd_utiles.obtener_parametro(getApplicationContext(), "longitud", sesion.usuario);

            double latitud_servicio_double = 0;
            double longitud_servicio_double = 0;

            try
            {
                latitud_servicio_double = Double.parseDouble(latitud_servicio) / 3600;
                longitud_servicio_double = Double.parseDouble(longitud_servicio) / 3600;
            }
            catch (Exception e)
            {
                Log.d("esta_cerca", "No se pudo pasar a double la latitud y la longitud del servicio");
            }

            Double latitud_movil = posicion.latitud_movil;
            Double longitud_movil = posicion.longitud_movil;

            boolean esta_cerca = posicion.esta_cerca(latitud_servicio_double, longitud_servicio_double, latitud_movil, longitud_movil, sesion.distancia_permitida);
            Log.d("esta_cerca", "RTA esta_cerca = " + esta_cerca);

            if (!esta_cerca)
            {
                alertas.mostrar_mensaje(getString(R.string.titulo_no_se_puede_ocupar), getString(R.string.no_se_puede_ocupar), this);
            }
            else
            {
                String fecha_hora_servicio = bd_utiles.obtener_parametro(this, "fecha_hora_servicio", sesion.usuario);
                String telefono = bd_utiles.obtener_parametro(this, "telefono", sesion.usuario);

                String comando = "107#" + sesion.usuario + "#" + fecha_hora_servicio + "#" + telefono + "#0";

                mostrar_pregunta(getString(R.string.ocupado), getString(R.string.pregunta_ocupado), comando);
            }
        }
    }

    public void seccion_ocupado_principal(View boton)
    {
        // Reuses the fuera de servicio path, so tapping the busy main button also leads to command
        // 103 or the manual zone screen.
        seccion_fuera_de_servicio(null);
    }

    public void seccion_estado_de_gps(View boton)
    {
        Intent i = new Intent(this, EstadoDeGPSActivity.class);
        startActivity(i);
    }

    public void cerrar_aplicacion()
    {
        // A stored disponible of 2 blocks exit with a toast. parseInt throws if the value is not
        // numeric.
        int disponible = Integer.parseInt(bd_utiles.obtener_parametro(this, "disponible", sesion.usuario));

        if (disponible == 2)
        {
            alertas.mostrar_toast(this, getString(R.string.no_puede_salir));
        }
        else
        {
            // Shutdown order: stop the refresh loop, stop both services, close the session, send
            // 120 while the connection is still open, close it, reset stored state, then finish
            // and kill the process.
            refrescar = false;

            stopService(new Intent(getApplicationContext(), ConexionService.class));
            stopService(new Intent(getApplicationContext(), TtsService.class));

            if (sesion.tengo_sesion)
            {
                sesion.cerrar_sesion();
            }

            // Command 120 is sent only when Conexion reports it is connected. The availability and
            // zone fields are cleared in every row only in that case, while panico_activado is
            // reset in every case.
            if (conexion.estoy_conectado)
            {
                conexion.enviar("120#" + sesion.usuario);
                conexion.cerrar_conexion();

                bd_utiles.ejecutar_sql(getApplicationContext(),"UPDATE parametros SET disponible = 0, zona_actual = '', zonas_pedidas = '', cant_mov_por_zona = ''");
            }
            bd_utiles.ejecutar_sql(getApplicationContext(), "UPDATE parametros SET panico_activado = 0");

            finish();
            // Killing the process ends every thread in it, including the validation and refresh
            // loops, even if onDestroy never runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so back never closes the activity directly. With a
        // stored tengo_servicio of "1" it does nothing. Otherwise it asks for exit confirmation.
        refrescar = false;

        if (!bd_utiles.obtener_parametro(this, "tengo_servicio", sesion.usuario).equals("1"))
        {
            salir(null);
        }
    }

    /**
     * Asks for confirmation before closing. Only the yes button calls cerrar_aplicacion.
     */
    public void salir(View button)
    {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);

        alerta.setTitle(getString(R.string.titulo_cerrar));
        alerta.setMessage(getString(R.string.pregunta_cerrar));
        alerta.setIcon(android.R.drawable.ic_menu_help);
        alerta.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                cerrar_aplicacion();
            }
        });

        alerta.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        alerta.show();
    }

    private void setear_iconos()
    {
        // Icons are placed only with a session, because the menu buttons exist only then.
        // Orientations other than portrait and landscape leave the icons as they are.
        if (sesion.tengo_sesion)
        {
        	switch (this.getResources().getConfiguration().orientation)
            {
                case Configuration.ORIENTATION_PORTRAIT:
                    setear_iconos_vertical();
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setear_iconos_horizontal();
                    break;
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "entro al estado onPause");
        // Pairs with comenzar_actualizar_menu in onResume, so menu updates stop while the screen
        // is not in the foreground.
        menu.detener_actualizar_menu();
    }

    @Override
    public void onDestroy()
    {
        // suelta lo que tomo esta pantalla: otra la reemplaza al girar
        flag_verificar_servicio = false;
        mWakeLock.release();
        try
        {
            unregisterReceiver(broadcastReceiver);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "ERROR en broadcastReceiver de onDestroy: " + ex);
        }
        super.onDestroy();
    }

    public void actualizar_version()
    {
        // The progress dialog cannot be cancelled, so the user waits for the download to end.
        progress_dialog = new ProgressDialog(this);
        progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress_dialog.setCancelable(false);

        descargar_archivo();
    }

    private void descargar_archivo()
    {
        progress_dialog.setMessage(getString(R.string.descargando));

        // DescargarArchivo receives the target path and the progress dialog, and reports back
        // through listener_respuesta_descargar, which is set here by set_listener.
        DescargarArchivo descargar_archivo = new DescargarArchivo(ruta_descarga, progress_dialog);
        descargar_archivo.set_listener(this);
        descargar_archivo.execute(url_descarga);
    }

    @Override
    public void listener_respuesta_descargar(String respuesta)
    {
        // An empty string means the download succeeded, and any other text is treated as an error.
        // If the file is still missing, the download starts again.
        if (!respuesta.equals(""))
        {
            alertas.mostrar_toast(getApplicationContext(), getString(R.string.error_actualizacion));
        }
        else
        {
            File nuevo_apk = new File(ruta_descarga);
            if (!nuevo_apk.isFile())
            {
                descargar_archivo();
            }
            else if (!apk_con_misma_firma(nuevo_apk))
            {
                nuevo_apk.delete();
                alertas.mostrar_toast(getApplicationContext(), getString(R.string.error_actualizacion));
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // Opens the system package installer on the downloaded file through an ACTION_VIEW
                // intent with the APK MIME type.
                intent.setDataAndType(Uri.fromFile(nuevo_apk), "application/vnd.android.package-archive");
                startActivity(intent);
            }
        }
    }

    /**
     * Returns true only when the archive parses, both packages carry signatures, the package names
     * match and the two signature sets are equal. Sets ignore order and duplicates. Any exception
     * returns false.
     */
    private boolean apk_con_misma_firma(File apk)
    {
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo nuevo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo actual = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (nuevo == null || nuevo.signatures == null || nuevo.signatures.length == 0
                    || actual.signatures == null || actual.signatures.length == 0
                    || !getPackageName().equals(nuevo.packageName))
            {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(nuevo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(actual.signatures)));
        }
        catch (Exception e)
        {
            Log.d(TAG, "ERROR al verificar la firma del apk: " + e);
            return false;
        }
    }

    /**
     * Required by MiListener. Nothing happens here when this callback fires.
     */
    @Override
    public void listener_respuesta_descomprimir(String respuesta)
    {
    }

    @Override
    public void listener_respuesta_borrar(String respuesta)
    {
    }

    /**
     * Created on the main thread, so the refresh thread's empty messages redraw the menu where
     * views may be touched.
     */
    private Handler handler_actualizar_layout = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            actualizar_layout();
        }
    };

    /**
     * While refrescar is true, posts a redraw to the main thread every 10 seconds. The loop checks
     * the flag only between sleeps, and an interrupt just prints its message and keeps looping.
     */
    public void refrescar_pantalla()
    {
        // Refresca el layout principal cada 10 segundos

        Thread hilo_refrescar_pantalla = new Thread()
        {
            public void run()
            {
                while (refrescar)
                {
                    Log.d(TAG, "Funcion: refrescar_pantalla - Debug: entro al hilo_refrescar_pantalla");
                    handler_actualizar_layout.sendEmptyMessage(0);
                    try
                    {
                        Thread.sleep(10000);
                    }
                    catch (InterruptedException e)
                    {
                        System.out.println(e.getMessage());
                    }
                }
            }
        };
        hilo_refrescar_pantalla.start();
    }

    /**
     * Runs on the main thread for each tick of validar_servicio. Only when the stored
     * tengo_servicio is "1" does it send "141#user#id_sesion#telefono#fecha_hora_servicio".
     * Nothing is read back here.
     */
    private Handler handler_validar_servicio = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Log.d(TAG, "Funcion: handler_validar_servicio - Debug: entro a handler_validar_servicio");

            String tengo_servicio = bd_utiles.obtener_parametro(getApplicationContext(), "tengo_servicio", sesion.usuario);
            if (tengo_servicio.equals("1"))
            {
                Log.d(TAG, "Funcion: handler_validar_servicio - Debug: tengo un servicio");
                String id_sesion = bd_utiles.obtener_parametro(getApplicationContext(), "id_sesion", sesion.usuario);
                String telefono = bd_utiles.obtener_parametro(getApplicationContext(), "telefono", sesion.usuario);
                String fecha_hora_servicio = bd_utiles.obtener_parametro(getApplicationContext(), "fecha_hora_servicio", sesion.usuario);

                conexion.enviar("141#" + sesion.usuario + "#" + id_sesion + "#" + telefono + "#" + fecha_hora_servicio);
            }
        }
    };

    /**
     * Posts a validation tick every 60 seconds while flag_verificar_servicio is true. The first
     * tick is sent at once, before the first sleep.
     */
    public void validar_servicio()
    {
        // Cada 60 segundos, si hay un servicio asignado, lo informa al servidor para validarlo

        Thread hilo_validar_servicio = new Thread()
        {
            public void run()
            {
                while (flag_verificar_servicio)
                {
                    handler_validar_servicio.sendEmptyMessage(0);
                    try
                    {
                        Thread.sleep(60000);
                    }
                    catch (InterruptedException e)
                    {
                        System.out.println(e.getMessage());
                    }
                }
            }
        };
        hilo_validar_servicio.start();
    }

    private Boolean gpsActivo(LocationManager locationManager)
    {
        // The Boolean result is unboxed at the call site in iniciar_sesion.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
