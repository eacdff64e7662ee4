package cp.mobile;

import android.util.Log;

/**
 * Singleton holding the latest GPS reading and status. It is shared by every caller of
 * getInstance.
 */
public class Posicion {
	// Singleton
	private static Posicion instance = null;
	
	// Propiedades
    public Double latitud_movil = 0.0;
    public Double longitud_movil = 0.0;
    public float velocidad = 0;
    public int rumbo = 0;
	public int estado_gps;
	public boolean gps_funcionando = false;
	public int tiempo_en_empezar;
	public float presicion;
	public boolean gps_provider;
	private Map map = new Map(0, 0);
	
	
	// Singleton
	public static Posicion getInstance() {
      if(instance == null) {
         instance = new Posicion();
      }
      return instance;
    }
	
	// Obtener x e y en base a reglas de tres simples
	public int[] obtener_x_y(double der_inf_latitud, double der_inf_longitud, double izq_sup_latitud, double izq_sup_longitud, double latitud, double longitud, int ancho_imagen, int alto_imagen) {
		double delta_latitud = der_inf_latitud - izq_sup_latitud;
		double delta_longitud = der_inf_longitud - izq_sup_longitud;
		double delta_latitud_movil = latitud - izq_sup_latitud;
		double delta_longitud_movil = longitud - izq_sup_longitud;
		
		// Linear rule of three from the top-left corner. For example, longitudes 10.0 to 10.2 on
		// an image 800 wide put longitud 10.05 at x = 200. The cast truncates, and points outside
		// the box give negative or oversized values.
		double x = ancho_imagen * delta_longitud_movil / delta_longitud;
		double y = alto_imagen * delta_latitud_movil / delta_latitud;
		
		int [] x_y = {(int) x, (int) y};
		return x_y;
	}

	// Obtener la distancia de dos puntos
	public int obtener_distancia(int x1, int y1, int x2, int y2) {
		int c1 = x1 - x2;
		int c2 = y1 - y2;
		return (int) Math.sqrt(Math.pow(c1, 2) + Math.pow(c2, 2));
	}

	// Obtener la velocidad en base a dos puntos geograficos y la diferencia de tiempo
	public float obtener_velocidad(double lat1, double lon1, double lat2, double lon2, float dif_tiempo) {
		// Degrees to radians. This is a flat-earth approximation, so with R in km, D is in km and
		// the result is km per unit of dif_tiempo.
		double dlon = 2*lon2*Math.PI/360.0 - 2.0*lon1*Math.PI/360.0;
		double dlat = 2*lat2*Math.PI/360.0 - 2*lat1*Math.PI/360.0; 
		double alat = (2*lat1*Math.PI/360.0 + 2*lat2*Math.PI/360.0)/2.0;
		int R = 6371;
		double x = dlon * Math.cos(alat);
		double y = dlat;
		float D = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) * R;
		
		// Obtengo la velocidad en KMs en dif_tiempo
		float velocidad_en_kms = D / dif_tiempo;
		// A dif_tiempo of zero with movement gives infinity, which is reported as 0.
		if (velocidad_en_kms == Float.POSITIVE_INFINITY) {
			velocidad_en_kms = 0;
		}
		
		return velocidad_en_kms;
	}
    
	// Obtener el anguo entre dos puntos
	public int obtener_angulo_entre_dos_puntos(double lat_orig, double lon_orig, double lat_dest, double lon_dest) {
	    double d_lat = Math.abs(lat_dest-lat_orig);
	    double d_lon = Math.abs(lon_dest-lon_orig);

	    // atan2 of absolute deltas gives 0 to 90 degrees, measured from north. Destinations to the
	    // west are mirrored and those to the south turned by 180, so the result is 0 to 360.
	    double tg = Math.atan2(d_lon, d_lat);
	    double grados = tg * 180 / Math.PI;

	    int aumentar = 0;
	    if (lat_dest >= lat_orig) {
	        if (lon_dest >= lon_orig) {
	            aumentar = 0;
	        } else {
	            aumentar = 360;
	            grados = -grados;
	        }
	    } else {
	        if (lon_dest >= lon_orig) {
	            aumentar = 180;
	            grados = -grados;
	        } else {
	            aumentar = 180;
	        }
	    }

	    return (int) (grados + aumentar);
	}
	
	// ¿Estoy cerca del destino?
	public boolean esta_cerca(Double latitud_servicio, Double longitud_servicio, Double latitud_movil, Double longitud_movil, int distancia_permitida) {
		
	    Log.d("esta_cerca", "distancia_permitida = " + distancia_permitida);
	    
		// Zero turns the check off. Every branch that cannot judge the position answers true.
		if(distancia_permitida == 0) {
			Log.d("esta_cerca", "no tengo en cuenta la posicion porque distancia_permitida es 0");
			return true;
		} else {
		    Log.d("esta_cerca", "presicion GPS = " + presicion);
			// An accuracy worse than 30 is treated as near.
			if(presicion > 30) {
				Log.d("esta_cerca", "no tengo en cuenta la posicion porque el GPS no tiene presicion");
				return true;
			}
			else {
			    Log.d("esta_cerca", "estado GPS = " + estado_gps);
				// Only status 3 or 4 counts as stable.
				if(estado_gps != 3 && estado_gps != 4) {
					Log.d("esta_cerca", "no tengo en cuenta la posicion porque el GPS no esta estable");
					return true;
				} else {
					// Mostrar las coordenadas antes de obtener la diastancia
					Log.d("esta_cerca", "latitud_servicio = " + latitud_servicio);
					Log.d("esta_cerca", "longitud_servicio = " + longitud_servicio);
					Log.d("esta_cerca", "latitud_movil = " + latitud_movil);
					Log.d("esta_cerca", "longitud_movil = " + longitud_movil);
					
					// Obtener la distancia a las coordenadas destino
					int distancia = 0;
					// If any coordinate is exactly 0, distancia stays 0 and the result is true.
					if(latitud_servicio != 0 && longitud_servicio != 0 && latitud_movil != 0 && longitud_movil != 0) {
						Log.d("esta_cerca", "entro para obtener la distancia");
						distancia = map.calcularDistancia(latitud_servicio, longitud_servicio, latitud_movil, longitud_movil);
					}
					Log.d("esta_cerca", "distancia = " + distancia);
					// The limit is inclusive.
					return distancia <= distancia_permitida;
				}
			}
		}
	}
	
	
}
