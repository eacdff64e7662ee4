/*
 * Keeps a single TCP connection to the server and exchanges '#'-separated text lines over it.
 * getInstance hands out one shared object, and conectar must succeed before enviar and recibir,
 * which use the streams it opens. enviar rewrites the first two fields through Converted before
 * writing, and recibir reverses that on each line it reads. estoy_conectado is cleared by any
 * failed send, receive or close; enviar_comando stores the Handler that procesar_respuesta later
 * calls.
 */
package cp.mobile;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cp.mobile.utiles.Converted;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Calendar;
import java.util.regex.Matcher;

public class Conexion
{
	private static final String TAG="Conexion";
	
	public DataInputStream entrada;
    private DataOutputStream salida;
    private Socket socket;
    private Handler funcion_respuesta;
    private SocketAddress direccion;

    /**
     * Created lazily by getInstance and then shared by every caller; all connection state lives in
     * this one object.
     */
    private static Conexion instance = null;

    public boolean estoy_conectado = false;
    public boolean rta_ping = false;

    public String mensaje_sin_enviar = "";
    public Calendar fecha_mensaje_sin_enviar = null;
    public Calendar fecha_ultimo_mensaje_recibido = null;

    public String mi_ip = "";
    
    private Converted converted = new Converted();

    /**
     * Funcion que me permite ser un singleton, para tener una sola instancia de Conexion
     *
     * @return Conexion Instance:
     */
    public static Conexion getInstance()
    {
        if (instance == null)
        {
            instance = new Conexion();
        }
        
        return instance;
    }

    /**
     * Resolves the host name, then connects with a 30000 ms timeout; on any failure it returns
     * false and leaves estoy_conectado false.
     */
    public boolean conectar(String ip_string, int puerto)
    {
    	boolean conectado = true;
    	
        try
        {
            InetAddress inet_address = InetAddress.getByName(ip_string); // converts the String ("something.com") to a resolved InetAddress
            String direccion_ip = inet_address.getHostAddress(); // get the IP address as a String '000.000.000.000'
            Log.d(TAG, "Paso el dominio a la ip: " + direccion_ip);

            direccion = new InetSocketAddress(direccion_ip, puerto);
            
            socket = new Socket();
            socket.connect(direccion, 30000);

            // The local address prints with a leading '/', which is stripped so mi_ip holds only
            // the address text.
            mi_ip = socket.getLocalAddress().toString();
            mi_ip = mi_ip.replace("/", "");

            salida = new DataOutputStream(socket.getOutputStream());
            entrada = new DataInputStream(socket.getInputStream());
            estoy_conectado = true;
        }
        catch (Exception e)
        {
            estoy_conectado = false;
            Log.e(TAG, "Funcion: conectar - Error: " + e.getMessage());
            conectado = false;
        }
        
        return conectado;
    }

    /**
     * Reconnects and sends login command 100 with user, password, version and session, then reads
     * one reply and discards it.
     */
    public void re_conectar (String ip, int puerto, String usuario, String contrasena, String version, String sesion)
    {
        try {
            if (conectar(ip, puerto)) {
                enviar("100#" + usuario + "#" + contrasena + "#" + version + "#" + sesion);
                recibir();
            }
        } catch (Exception e) {
            estoy_conectado = false;
            Log.e(TAG, "Funcion: re_conectar - Error: " + e.getMessage());
        }
    }

    /**
     * Both the command and the second field must parse as integers; otherwise the exception path
     * keeps the text in mensaje_sin_enviar with the time and marks the connection as lost.
     */
    public void enviar(String mensaje)
    {
        try
        {
            // el comando 100 lleva la contrasena: no registro su contenido en el log
            boolean registrar_mensaje = !mensaje.startsWith("100#");
            if (registrar_mensaje) Log.d(TAG, "Funcion: enviar - Debug: " + mensaje);
            String[] separar_mensaje = mensaje.split("#");

            String comando = separar_mensaje[0];
            String comando_comprimido = converted.comprimir_entero(Integer.parseInt(comando));
            // \Q...\E makes the command text match literally, so only its first occurrence, the
            // leading field, is replaced.
            String mensaje_comprimido = mensaje.replaceFirst("\\Q" + comando + "\\E", comando_comprimido);

            String dni = separar_mensaje[1];
            Log.d(TAG, "dni: " + dni);
            String dni_comprimido = converted.comprimir_entero(Integer.parseInt(dni));
            Log.d(TAG, "dni_comprimido: " + dni_comprimido);
            if (registrar_mensaje) Log.d(TAG, "mensaje_comprimido: " + mensaje_comprimido);
            
            mensaje_comprimido = mensaje_comprimido.replaceFirst("\\Q" + dni + "\\E", Matcher.quoteReplacement(dni_comprimido));
            if (registrar_mensaje) Log.d(TAG, "mensaje_comprimido 2: " + mensaje_comprimido);

            // The server side reads lines ending in CR LF, which recibir also expects when
            // reading.
            mensaje_comprimido += "\r\n"; // I add \r\n to this string
            if (registrar_mensaje) Log.d(TAG, "mensaje_comprimido 3: " + mensaje_comprimido);
            salida.writeBytes(mensaje_comprimido);
            salida.flush();
        }
        catch (Exception e)
        {
            mensaje_sin_enviar = mensaje;
            fecha_mensaje_sin_enviar = Calendar.getInstance();

            estoy_conectado = false;
            Log.e(TAG, "Funcion: enviar - Error: " + e.getMessage());
        }
    }

    /**
     * Reads one line ending in CR LF and restores the first two fields with descomprimir_entero;
     * returns "" on end of stream, on a failed read or on a line with fewer than two fields.
     */
    public String recibir()
    {
        String mensaje_recibido = "";
        String[] separar_mensaje;
        int c;
        int c_anterior = 0;
        StringBuffer sb;
        String dni;
        String comando;
        int dni_descomprimido;
        int comando_descomprimido;

        fecha_ultimo_mensaje_recibido = Calendar.getInstance();

        try
        {
            sb = new StringBuffer();
            // Bytes are read one at a time and cast to char, so each byte becomes one character.
            while ((c = entrada.read()) != -1)
            {
                sb.append((char) c);

                // The loop stops only after both CR and LF are appended, so the returned line
                // keeps its CR LF.
                if (c_anterior == 13 && c == 10)
                    break; // LF = '\n'; CR = 13 LF = 10

                c_anterior = c;
            }

            // guardo el mensaje recibido
            mensaje_recibido = sb.toString();
            Log.d(TAG, "Funcion: recibir - Debug: " + mensaje_recibido);

            // An empty buffer means the stream ended before any byte came, which is taken as a
            // dropped connection.
            if (mensaje_recibido.equals(""))
            {
                estoy_conectado = false;
                Log.d(TAG, "Funcion: recibir - Debug: recibo un mensaje vacio");

                return "";
            }
            else
            {
                if (!mensaje_recibido.equals(""))
                {
                    // separo el comando del mensaje
                    separar_mensaje = mensaje_recibido.split("#");
                    Log.d(TAG, "Funcion: recibir - separar_mensaje.length: " + separar_mensaje.length);

                    // A short line is dropped but the connection flag is left as it was.
                    if (separar_mensaje.length < 2)
                    {
                        Log.d(TAG, "Funcion: recibir - Recibo un mensaje incompleto");

                        return "";
                    }

                    comando = separar_mensaje[0];
                    // en un mensaje de dos campos el dni llega con el fin de linea
                    dni = separar_mensaje[1].replace("\r\n", "");

                    // descomprimo el comando y el dni del mensaje
                    if (!dni.equals(""))
                    {
                        dni_descomprimido = converted.descomprimir_entero(dni);
                        // For "X#Y\r\n" the split gives "Y\r\n", so dni is "Y" and its first
                        // occurrence is replaced by its decoded number.
                        mensaje_recibido = mensaje_recibido.replaceFirst("\\Q" + dni + "\\E", Matcher.quoteReplacement(Integer.toString(dni_descomprimido)));
                    }

                    if (!comando.equals(""))
                    {
                        comando_descomprimido = converted.descomprimir_entero(comando);
                        mensaje_recibido = mensaje_recibido.replaceFirst("\\Q" + comando + "\\E", Integer.toString(comando_descomprimido));
                    }
                }

                Log.d(TAG, "mensaje descomprimido: " + mensaje_recibido);
            }
        }
        catch (Exception e)
        {
            estoy_conectado = false;
            Log.e(TAG, "Funcion: recibir - Error: " + e.getMessage());
            mensaje_recibido = "";
        }

        return mensaje_recibido;
    }
    
	/**
	 * If conectar never opened the streams, close throws; the catch still clears estoy_conectado.
	 */
	public void cerrar_conexion()
    {
		try
		{
		    entrada.close();
            salida.close();
			socket.close();
			
	        estoy_conectado = false;
        }
        catch (Exception ex)
        {
        	estoy_conectado = false;
        	Log.e(TAG, "Funcion: cerrar_conexion - Error: " + ex.getMessage());
        }
    }
    
    /**
     * The handler is stored only if the send left the connection up, so a failed send keeps the
     * previous handler.
     */
    public void enviar_comando(String comando, Handler funcion)
    {
    	enviar(comando);
    	
    	if (estoy_conectado)
    		funcion_respuesta = funcion;
    }
    
    /**
     * funcion_respuesta must have been set by enviar_comando first; dispatchMessage runs the
     * handler on the calling thread right away instead of queuing the message.
     */
    public void procesar_respuesta(String respuesta)
    {
        // creo el mensaje
        Message msg = new Message();

        // le pego la respuesta
        msg.obj = respuesta;

        // se la entrego a la funcion ya, en el orden en que llego (antes que el 201 que la sigue)
        funcion_respuesta.dispatchMessage(msg);
    }
    
    /**
     * Checks internet access by fetching a public web page; any exception gives false, and the
     * socket state is not touched.
     */
    public boolean ejecutar_ping()
    {
        URL url = null;
        HttpURLConnection urlConnect = null;
        
        try
        {
            url = new URL("http://www.google.com");
            urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.getContent();
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Funcion: ejecutar_ping = NO hay internet. " + ex);
            return false;
        }
        
        Log.d(TAG, "Funcion: ejecutar_ping = hay internet");
        return true;
    }
}
