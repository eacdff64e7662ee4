package cp.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest
{
	private static final double LAT = -34.6037, LON = -58.3816;

	@Test
	public void numera_los_tiles_como_tms()
	{
		Map map = new Map(320, 480);
		assertArrayEquals(new int[] { 1, 1, 1 }, map.obtener_tile(1, 45, 90));
		assertArrayEquals(new int[] { 0, 0, 1 }, map.obtener_tile(1, -45, -90));
		// Buenos Aires a zoom 15: x = 11069 y, en XYZ, 19744; en TMS 32767 - 19744
		assertArrayEquals(new int[] { 11069, 13023, 15 }, map.obtener_tile(15, LAT, LON));
		assertEquals(5, map.cant_tiles);
		assertEquals(5 * 256, map.obtener_ancho_mapa());
	}

	@Test
	public void ubica_el_punto_dentro_de_la_grilla_de_su_tile_central()
	{
		Map map = new Map(320, 480);
		int[] centro = map.obtener_tile(16, LAT, LON);
		int[] pos = map.obtener_coordenadas(LAT, LON, centro);
		// negado, dentro del tile central (el tercero de cinco)
		assertTrue(-pos[0] >= 512 && -pos[0] < 768);
		assertTrue(-pos[1] >= 512 && -pos[1] < 768);

		// con el centro un tile al este y uno al norte, el punto queda un tile a la izquierda y uno abajo
		int[] otro = map.obtener_coordenadas(LAT, LON, new int[] { centro[0] + 1, centro[1] + 1, 16 });
		assertArrayEquals(new int[] { pos[0] + 256, pos[1] - 256 }, otro);

		// un punto al norte queda mas arriba en la pantalla
		assertTrue(-map.obtener_coordenadas(LAT + 0.001, LON, centro)[1] < -pos[1]);
		assertEquals(512, map.ubicar_imagen(2, 1).leftMargin);
		assertEquals(256, map.ubicar_imagen(2, 1).topMargin);
	}

	@Test
	public void elige_el_mayor_zoom_en_que_entran_los_dos_puntos()
	{
		Map map = new Map(320, 480);
		double lat2 = LAT + 0.01;
		// 0.01 grados de latitud son 283 px a zoom 15 y 566 px a zoom 16
		assertEquals(15, map.obtener_z(LAT, LON, lat2, LON));
		assertEquals(16, new Map(320, 600).obtener_z(LAT, LON, lat2, LON));
		assertEquals(14, new Map(320, 200).obtener_z(LAT, LON, lat2, LON));
		assertArrayEquals(new double[] { LAT + 0.005, LON }, map.obtener_punto_medio(LAT, LON, lat2, LON), 1e-9);
	}

	@Test
	public void calcula_la_distancia_en_metros()
	{
		Map map = new Map(0, 0);
		assertEquals(111195, map.calcularDistancia(0, 0, 1, 0));
		assertEquals(0, map.calcularDistancia(LAT, LON, LAT, LON));
		assertEquals(56, map.calcularDistancia(LAT, LON, LAT + 0.0005, LON));
	}
}
