package despacho;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cp.mobile.utiles.Converted;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * STAND-IN (no es el servidor real): un servidor de despacho minimo para probar CpMobile en esta
 * maquina. Habla el protocolo del movil por TCP en 127.0.0.1 (una linea por mensaje terminada en
 * \r\n, campos separados por #, comando y DNI comprimidos con cp.mobile.utiles.Converted), sirve
 * GET /mapas en el puerto 5300 y GET /cpmobile en el puerto de descarga si se anuncia uno, y envia
 * al movil conectado cada linea que se escribe en su entrada estandar (la consola del operador).
 *
 * Uso: ServidorDespacho <puerto> <dni> <password> [--puerto-descarga N] [--ver-mapa 0|1]
 *      [--voz 0|1|2] [--distancia M] [--mostrar-direccion 0|1] [--zonas 1,2,3]
 *      [--latitud L] [--longitud L]
 */
public class ServidorDespacho
{
	public static final int PUERTO_MAPAS = 5300;

	private final Converted converted = new Converted();
	private final int puerto;
	private final String dni;
	private final String password;

	// respuesta del login
	public String puerto_descarga = "";
	public String ver_mapa_en_movil = "1";
	public String habilitar_mensaje_de_voz = "1";
	public String distancia_permitida = "75";
	public String mostrar_direccion = "0";

	// zonas del servidor y punto alrededor del cual se arman los tiles
	public List<String> zonas = new ArrayList<String>(Arrays.asList("1", "2", "3", "5", "7"));
	public double latitud = -34.6037;
	public double longitud = -58.3816;

	// estado del movil
	private String zona = "";
	private String rumbo = "";
	private int id_sesion = 0;

	private ServerSocket servidor;
	private Socket movil;
	private OutputStream salida_movil;
	private HttpServer http_mapas;
	private HttpServer http_descarga;
	private final List<String> recibidos = new ArrayList<String>();

	public ServidorDespacho(int puerto, String dni, String password)
	{
		this.puerto = puerto;
		this.dni = dni;
		this.password = password;
	}

	public static void main(String[] args) throws Exception
	{
		ServidorDespacho s = new ServidorDespacho(Integer.parseInt(args[0]), args[1], args[2]);
		for (int i = 3; i + 1 < args.length; i += 2)
		{
			String valor = args[i + 1];
			switch (args[i])
			{
				case "--puerto-descarga": s.puerto_descarga = valor; break;
				case "--ver-mapa": s.ver_mapa_en_movil = valor; break;
				case "--voz": s.habilitar_mensaje_de_voz = valor; break;
				case "--distancia": s.distancia_permitida = valor; break;
				case "--mostrar-direccion": s.mostrar_direccion = valor; break;
				case "--zonas": s.zonas = Arrays.asList(valor.split(",")); break;
				case "--latitud": s.latitud = Double.parseDouble(valor); break;
				case "--longitud": s.longitud = Double.parseDouble(valor); break;
				default: throw new IllegalArgumentException("opcion desconocida: " + args[i]);
			}
		}
		s.iniciar();
		System.out.println("Servidor de despacho (stand-in) en 127.0.0.1:" + s.puerto + ", mapas en el puerto " + PUERTO_MAPAS);

		// la consola del operador
		BufferedReader consola = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String linea;
		while ((linea = consola.readLine()) != null)
			s.enviar(linea);
	}

	public void iniciar() throws IOException
	{
		InetAddress local = InetAddress.getByName("127.0.0.1");
		servidor = new ServerSocket(puerto, 5, local);
		Thread aceptar = new Thread(() -> {
			while (!servidor.isClosed())
			{
				try
				{
					Socket s = servidor.accept();
					synchronized (this)
					{
						// aceptado mientras se detenia: no se atiende
						if (servidor.isClosed())
						{
							s.close();
							break;
						}
						movil = s;
						salida_movil = s.getOutputStream();
					}
					new Thread(() -> atender(s)).start();
				}
				catch (IOException e)
				{
					// el servidor se cerro
				}
			}
		});
		aceptar.setDaemon(true);
		aceptar.start();

		http_mapas = HttpServer.create(new InetSocketAddress(local, PUERTO_MAPAS), 0);
		byte[] zip_mapas = armar_zip_mapas();
		http_mapas.createContext("/mapas", e -> responder(e, zip_mapas));
		http_mapas.start();

		if (!puerto_descarga.equals(""))
		{
			http_descarga = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(puerto_descarga)), 0);
			byte[] archivo = "CpMobile: actualizacion sin firmar".getBytes(StandardCharsets.UTF_8);
			http_descarga.createContext("/cpmobile", e -> responder(e, archivo));
			http_descarga.start();
		}
	}

	public void detener()
	{
		try
		{
			servidor.close();
			synchronized (this)
			{
				if (movil != null)
					movil.close();
			}
		}
		catch (IOException e)
		{
			// ya estaba cerrado
		}
		http_mapas.stop(0);
		if (http_descarga != null)
			http_descarga.stop(0);
	}

	private static void responder(HttpExchange e, byte[] cuerpo) throws IOException
	{
		e.sendResponseHeaders(200, cuerpo.length);
		e.getResponseBody().write(cuerpo);
		e.close();
	}

	private void atender(Socket s)
	{
		try
		{
			InputStream entrada = s.getInputStream();
			ByteArrayOutputStream linea = new ByteArrayOutputStream();
			int c;
			int anterior = 0;
			while ((c = entrada.read()) != -1)
			{
				if (anterior == '\r' && c == '\n')
				{
					byte[] bytes = linea.toByteArray();
					procesar(new String(bytes, 0, bytes.length - 1, StandardCharsets.ISO_8859_1));
					linea.reset();
				}
				else
				{
					linea.write(c);
				}
				anterior = c;
			}
		}
		catch (IOException e)
		{
			// el movil se desconecto
		}
	}

	private void procesar(String comprimido) throws IOException
	{
		String[] campos = comprimido.split("#", -1);
		campos[0] = String.valueOf(converted.descomprimir_entero(campos[0]));
		campos[1] = String.valueOf(converted.descomprimir_entero(campos[1]));
		String mensaje = String.join("#", campos);
		System.out.println("<< " + (campos[0].equals("100") ? "100#" + campos[1] + "#..." : mensaje));
		synchronized (recibidos)
		{
			recibidos.add(mensaje);
			recibidos.notifyAll();
		}

		String comando = campos[0];
		String usuario = campos[1];
		switch (comando)
		{
			case "100":
				if (usuario.equals(dni) && campos[2].equals(password))
				{
					String sesion = campos.length > 4 && !campos[4].equals("") ? campos[4] : String.valueOf(++id_sesion);
					enviar("200#" + usuario + "#1#" + puerto_descarga + "#" + ver_mapa_en_movil + "#" + habilitar_mensaje_de_voz
							+ "#" + sesion + "#" + distancia_permitida + "#" + mostrar_direccion);
				}
				else
				{
					enviar("200#" + usuario + "#0#Usuario o contraseña incorrectos");
				}
				break;
			case "103":
				boolean aceptada = campos[2].equals("0") || zonas.contains(campos[2]);
				enviar("213#" + usuario + "#103#" + (aceptada ? "1" : "0"));
				if (aceptada)
				{
					// por GPS lo anoto en la primera zona
					zona = campos[2].equals("0") ? zonas.get(0) : campos[2];
					enviar_estado_de_zonas(usuario);
				}
				break;
			case "105":
				enviar("213#" + usuario + "#105#1");
				zona = "";
				enviar_estado_de_zonas(usuario);
				break;
			case "107":
				boolean destino_valido = campos[4].equals("0") || zonas.contains(campos[4]);
				enviar("213#" + usuario + "#107#" + (destino_valido ? "1" : "0"));
				if (destino_valido)
				{
					// ocupado: queda anotado en la zona de destino, si dio una
					zona = campos[4].equals("0") ? "" : campos[4];
					enviar_estado_de_zonas(usuario);
				}
				break;
			case "104":
			case "106":
			case "110":
			case "111":
				enviar("213#" + usuario + "#" + comando + "#1");
				break;
			case "101":
				// 101#dni#latitud#longitud#velocidad#rumbo
				rumbo = campos[5] + "°";
				enviar_estado_de_zonas(usuario);
				break;
			case "232":
				enviar(armar_mapa(usuario, campos));
				break;
			default:
				// 114, 120, 133, 141, 231: solo se muestran
				break;
		}
	}

	private void enviar_estado_de_zonas(String usuario)
	{
		String zona_actual = zona.equals("") ? "" : "Zona " + zona + " - Posicion 1";
		String cant_mov_por_zona = zona.equals("") ? "" : zona + "(1)";
		enviar("201#" + usuario + "#" + zona_actual + "##" + cant_mov_por_zona + "#" + rumbo);
	}

	// 232#dni#ancho#alto#lat_casa#lon_casa#lat_movil#lon_movil: una imagen lisa con las esquinas
	// que contienen los dos puntos
	private String armar_mapa(String usuario, String[] campos) throws IOException
	{
		double lat_casa = Double.parseDouble(campos[4]);
		double lon_casa = Double.parseDouble(campos[5]);
		double lat_movil = Double.parseDouble(campos[6]);
		double lon_movil = Double.parseDouble(campos[7]);
		if (lat_casa == 0 || lat_movil == 0)
			return "213#" + usuario + "#0";

		double margen_lat = Math.max(Math.abs(lat_casa - lat_movil), 0.002);
		double margen_lon = Math.max(Math.abs(lon_casa - lon_movil), 0.002);
		double izq_sup_lat = Math.max(lat_casa, lat_movil) + margen_lat;
		double izq_sup_lon = Math.min(lon_casa, lon_movil) - margen_lon;
		double der_inf_lat = Math.min(lat_casa, lat_movil) - margen_lat;
		double der_inf_lon = Math.max(lon_casa, lon_movil) + margen_lon;

		String imagen = Base64.getEncoder().encodeToString(png(256, new Color(0xE0E0D0)));
		return String.format(Locale.ROOT, "213#%s#1#%s#%f#%f#%f#%f#False", usuario, imagen, izq_sup_lat, izq_sup_lon, der_inf_lat, der_inf_lon);
	}

	// tiles lisos en mapas/<z>/<x>/<y>.png (y como TMS, creciendo al norte) alrededor del punto
	private byte[] armar_zip_mapas() throws IOException
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream salida = new ZipOutputStream(zip);
		byte[][] tiles = { png(256, new Color(0xF2EFE9)), png(256, new Color(0xE5E1D8)) };
		for (int z = 12; z <= 18; z++)
		{
			int n = 1 << z;
			int x_centro = (int) Math.floor((longitud + 180) / 360 * n);
			double lat_rad = Math.toRadians(latitud);
			int y_centro = n - 1 - (int) Math.floor((1 - Math.log(Math.tan(lat_rad) + 1 / Math.cos(lat_rad)) / Math.PI) / 2 * n);
			for (int x = x_centro - 4; x <= x_centro + 4; x++)
			{
				for (int y = y_centro - 4; y <= y_centro + 4; y++)
				{
					salida.putNextEntry(new ZipEntry("mapas/" + z + "/" + x + "/" + y + ".png"));
					salida.write(tiles[Math.floorMod(x + y, 2)]);
					salida.closeEntry();
				}
			}
		}
		salida.close();
		return zip.toByteArray();
	}

	private static byte[] png(int lado, Color color) throws IOException
	{
		BufferedImage imagen = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = imagen.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, lado, lado);
		g.dispose();
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		ImageIO.write(imagen, "png", salida);
		return salida.toByteArray();
	}

	/** Envia una linea al movil conectado, con el comando y el DNI comprimidos. */
	public synchronized void enviar(String mensaje)
	{
		String[] campos = mensaje.split("#", -1);
		for (int i = 0; i < 2 && i < campos.length; i++)
		{
			if (campos[i].matches("\\d+"))
				campos[i] = converted.comprimir_entero(Integer.parseInt(campos[i]));
		}
		try
		{
			System.out.println(">> " + (mensaje.length() > 120 ? mensaje.substring(0, 120) + "..." : mensaje));
			salida_movil.write((String.join("#", campos) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			salida_movil.flush();
		}
		catch (Exception e)
		{
			System.out.println("No hay un movil conectado: " + e);
		}
	}

	/** Espera hasta segundos a recibir un mensaje que empiece con el prefijo, y lo devuelve. */
	public String esperar(String prefijo, int segundos) throws InterruptedException
	{
		long limite = System.currentTimeMillis() + segundos * 1000L;
		synchronized (recibidos)
		{
			while (true)
			{
				for (String m : recibidos)
				{
					if (m.startsWith(prefijo))
					{
						recibidos.remove(m);
						return m;
					}
				}
				long resta = limite - System.currentTimeMillis();
				if (resta <= 0)
					return null;
				recibidos.wait(resta);
			}
		}
	}
}
