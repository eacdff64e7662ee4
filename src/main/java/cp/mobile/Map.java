package cp.mobile;

import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * Cuentas del mapa local: tiles de 256 px numerados como TMS (x crece al este, y crece al norte),
 * guardados en <ruta_at>mapas/<z>/<x>/<y>.png.
 */
public class Map
{
	private static final double RADIO_TIERRA = 6371000;
	private static final int Z_MAXIMO = 18;

	public int tam_tile = 256;
	public int cant_tiles;
	private int ancho_pantalla;
	private int alto_pantalla;

	public Map(int ancho_pantalla, int alto_pantalla)
	{
		this.ancho_pantalla = ancho_pantalla;
		this.alto_pantalla = alto_pantalla;

		// la grilla cubre la pantalla con un tile de sobra a cada lado, y tiene un tile central
		cant_tiles = (Math.max(ancho_pantalla, alto_pantalla) + tam_tile - 1) / tam_tile + 2;
		if (cant_tiles % 2 == 0)
			cant_tiles++;
	}

	public int obtener_ancho_mapa()
	{
		return cant_tiles * tam_tile;
	}

	public int obtener_alto_mapa()
	{
		return cant_tiles * tam_tile;
	}

	// posicion en pixeles del punto en el mundo entero a ese zoom, con y creciendo hacia el sur
	private double[] obtener_pixel(int z, double latitud, double longitud)
	{
		double tam_mundo = tam_tile * Math.pow(2, z);
		double lat_rad = Math.toRadians(latitud);
		double x = (longitud + 180) / 360 * tam_mundo;
		double y = (1 - Math.log(Math.tan(lat_rad) + 1 / Math.cos(lat_rad)) / Math.PI) / 2 * tam_mundo;
		return new double[] { x, y };
	}

	public int[] obtener_tile(int z, double latitud, double longitud)
	{
		double[] pixel = obtener_pixel(z, latitud, longitud);
		int x = (int) Math.floor(pixel[0] / tam_tile);
		int y = (1 << z) - 1 - (int) Math.floor(pixel[1] / tam_tile);
		return new int[] { x, y, z };
	}

	/**
	 * Posicion del punto dentro de la grilla cuyo tile central es pos_tile_centro, negada: quien
	 * la usa hace scrollTo con ella.
	 */
	public int[] obtener_coordenadas(double latitud, double longitud, int[] pos_tile_centro)
	{
		int mitad = (cant_tiles - 1) / 2;
		int z = pos_tile_centro[2];
		double[] pixel = obtener_pixel(z, latitud, longitud);
		double izquierda = (pos_tile_centro[0] - mitad) * (double) tam_tile;
		double arriba = ((1 << z) - 1 - (pos_tile_centro[1] + mitad)) * (double) tam_tile;
		return new int[] { (int) -Math.round(pixel[0] - izquierda), (int) -Math.round(pixel[1] - arriba) };
	}

	public RelativeLayout.LayoutParams ubicar_imagen(int columna, int fila)
	{
		RelativeLayout.LayoutParams ubicacion = new RelativeLayout.LayoutParams(tam_tile, tam_tile);
		ubicacion.leftMargin = columna * tam_tile;
		ubicacion.topMargin = fila * tam_tile;
		return ubicacion;
	}

	public Drawable obtener_imagen(int x, int y, int z)
	{
		File tile = new File(Sesion.getInstance().ruta_at + "mapas/" + z + "/" + x + "/" + y + ".png");
		if (!tile.isFile())
			return null;
		return Drawable.createFromPath(tile.getAbsolutePath());
	}

	// el mayor zoom en el que los dos puntos entran en la pantalla
	public int obtener_z(double lat1, double lon1, double lat2, double lon2)
	{
		for (int z = Z_MAXIMO; z > 0; z--)
		{
			double[] p1 = obtener_pixel(z, lat1, lon1);
			double[] p2 = obtener_pixel(z, lat2, lon2);
			if (Math.abs(p1[0] - p2[0]) <= ancho_pantalla && Math.abs(p1[1] - p2[1]) <= alto_pantalla)
				return z;
		}
		return 0;
	}

	public double[] obtener_punto_medio(double lat1, double lon1, double lat2, double lon2)
	{
		return new double[] { (lat1 + lat2) / 2, (lon1 + lon2) / 2 };
	}

	// distancia en metros entre dos puntos (haversine)
	public int calcularDistancia(double lat1, double lon1, double lat2, double lon2)
	{
		double d_lat = Math.toRadians(lat2 - lat1);
		double d_lon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(d_lat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(d_lon / 2), 2);
		return (int) Math.round(2 * RADIO_TIERRA * Math.asin(Math.sqrt(a)));
	}
}
