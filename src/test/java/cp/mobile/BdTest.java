/*
 * Robolectric tests of the local database through BdUtiles. The parameter row must give a non-null
 * value for each field the app reads, the numeric fields must parse, and reads must filter by
 * user. A second test checks the quick-message list. It also checks that opening the database with
 * version 31 through Bd leaves the message log empty and disponible back at 0.
 */
package cp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BdTest
{
	// cada campo que la aplicacion lee con obtener_parametro
	private static final String[] CAMPOS = { "ultimo_usuario", "ultimo_password", "ip", "primera_ip", "segunda_ip",
			"tercera_ip", "puerto", "tiempo_en_enviar_posicion", "permitir_anotar_en_zona", "anotar_zona_destino",
			"permitir_editar_mensaje", "id_sesion", "disponible", "zona_actual", "zonas_pedidas", "cant_mov_por_zona",
			"tengo_servicio", "fecha_hora_servicio", "direccion", "telefono", "latitud", "longitud", "ciudad",
			"es_anticipado", "id_comando_servicio", "panico_activado", "id_cupon_auto" };

	/**
	 * Each test gets a new instance of this class, but both use the same application database.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final BdUtiles bd = new BdUtiles();

	@Test
	public void la_fila_de_parametros_responde_cada_campo_sin_nulos()
	{
		bd.CpMobileBd(app);
		// Row 0 is the single parameters row that onCreate inserts.
		java.util.Map<String, String> fila = bd.obtener_registros(app, "SELECT * FROM parametros").get(0);
		for (String campo : CAMPOS)
			assertNotNull(campo, fila.get(campo));
		for (String numero : new String[] { "puerto", "tiempo_en_enviar_posicion", "disponible", "anotar_zona_destino", "tengo_servicio" })
			Integer.parseInt(bd.obtener_parametro(app, numero, ""));
		// With user "", the read expects the column default.
		assertEquals("127.0.0.1", bd.obtener_parametro(app, "ip", ""));

		// con el usuario anotado, se lee su fila
		bd.ejecutar_sql(app, "UPDATE parametros SET usuario = ?", "30111222");
		// Once usuario is set, a read for that user returns the row's default of 0. A read for any
		// other user returns "".
		assertEquals("0", bd.obtener_parametro(app, "disponible", "30111222"));
		assertEquals("", bd.obtener_parametro(app, "disponible", "otro"));
	}

	@Test
	public void trae_los_mensajes_rapidos_y_al_actualizar_rehace_las_tablas()
	{
		List<String> rapidos = bd.obtener_mensajes_rapidos(app);
		// The list starts with a placeholder prompt before the stored messages, which is why the
		// size must be greater than 1.
		assertEquals("<Seleccione un mensaje>", rapidos.get(0));
		assertTrue(rapidos.size() > 1);

		// A message and a non-default disponible are stored first, so the rebuild has something to
		// remove.
		bd.ejecutar_sql(app, "INSERT INTO mensajes (mensaje, remitente, fecha_hora, usuario) VALUES ('hola', 'Chofer', datetime(), '1')");
		bd.ejecutar_sql(app, "UPDATE parametros SET disponible = 2");
		// This uses the same file name with version 31 and opens it writable, which is what runs
		// onUpgrade if the stored version is lower.
		SQLiteDatabase nueva = new Bd(app, "CpMobileBd", null, 31).getWritableDatabase();
		try (Cursor mensajes = nueva.rawQuery("SELECT * FROM mensajes", null);
				Cursor mensajes_rapidos = nueva.rawQuery("SELECT * FROM mensajes_rapidos", null);
				Cursor parametros = nueva.rawQuery("SELECT disponible FROM parametros", null))
		{
			// moveToFirst returning false means the message log has no rows.
			assertFalse(mensajes.moveToFirst());
			assertTrue(mensajes_rapidos.moveToFirst());
			assertTrue(parametros.moveToFirst());
			// disponible has gone from 2 back to the default of 0.
			assertEquals(0, parametros.getInt(0));
		}
		nueva.close();
	}
}
