/*
 * Creates and seeds the local SQLite schema: a parameters table meant to hold one row whose
 * columns are all NOT NULL with defaults, a log of messages, and a table of quick messages seeded
 * with four entries. Any call to onUpgrade drops all three tables and runs onCreate again. That
 * loses stored messages and puts the parameter row back to its defaults.
 */
package cp.mobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base local: los parametros del movil (una sola fila), los mensajes con la base y los mensajes
 * rapidos que se ofrecen al chofer.
 */
public class Bd extends SQLiteOpenHelper
{
	/**
	 * The name picks the database file, and the version decides whether onUpgrade runs when the
	 * database is opened.
	 */
	public Bd(Context contexto, String nombre, CursorFactory factory, int version)
	{
		super(contexto, nombre, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase bd)
	{
		// Every column has a NOT NULL default, so the row inserted next holds a value in each
		// field. Reads of this row never see null, only the default text or number.
		bd.execSQL("CREATE TABLE parametros ("
				+ "usuario TEXT NOT NULL DEFAULT '', "
				+ "ultimo_usuario TEXT NOT NULL DEFAULT '', "
				+ "ultimo_password TEXT NOT NULL DEFAULT '', "
				+ "ip TEXT NOT NULL DEFAULT '127.0.0.1', "
				+ "primera_ip TEXT NOT NULL DEFAULT '127.0.0.1', "
				+ "segunda_ip TEXT NOT NULL DEFAULT '', "
				+ "tercera_ip TEXT NOT NULL DEFAULT '', "
				+ "puerto INTEGER NOT NULL DEFAULT 5000, "
				+ "tiempo_en_enviar_posicion INTEGER NOT NULL DEFAULT 30, "
				+ "permitir_anotar_en_zona INTEGER NOT NULL DEFAULT 1, "
				+ "anotar_zona_destino INTEGER NOT NULL DEFAULT 0, "
				+ "permitir_editar_mensaje INTEGER NOT NULL DEFAULT 1, "
				+ "id_sesion TEXT NOT NULL DEFAULT '', "
				+ "disponible INTEGER NOT NULL DEFAULT 0, "
				+ "zona_actual TEXT NOT NULL DEFAULT '', "
				+ "zonas_pedidas TEXT NOT NULL DEFAULT '', "
				+ "cant_mov_por_zona TEXT NOT NULL DEFAULT '', "
				+ "tengo_servicio INTEGER NOT NULL DEFAULT 0, "
				+ "fecha_hora_servicio TEXT NOT NULL DEFAULT '', "
				+ "direccion TEXT NOT NULL DEFAULT '', "
				+ "telefono TEXT NOT NULL DEFAULT '', "
				+ "latitud TEXT NOT NULL DEFAULT '0', "
				+ "longitud TEXT NOT NULL DEFAULT '0', "
				+ "ciudad TEXT NOT NULL DEFAULT '', "
				+ "es_anticipado TEXT NOT NULL DEFAULT '', "
				+ "id_servicio TEXT NOT NULL DEFAULT '', "
				+ "id_cupon_auto TEXT NOT NULL DEFAULT '', "
				+ "id_comando_servicio TEXT NOT NULL DEFAULT '', "
				+ "panico_activado INTEGER NOT NULL DEFAULT 0, "
				+ "ultimo_mensaje TEXT NOT NULL DEFAULT '')");
		// This inserts the row that every later UPDATE and read of parameters works on.
		bd.execSQL("INSERT INTO parametros DEFAULT VALUES");

		// AUTOINCREMENT gives each logged message a new id, so ids of deleted rows are not reused.
		bd.execSQL("CREATE TABLE mensajes (id_mensaje INTEGER PRIMARY KEY AUTOINCREMENT, mensaje TEXT, "
				+ "remitente TEXT, fecha_hora TEXT, usuario TEXT)");

		// An INTEGER PRIMARY KEY takes the rowid. On a fresh table the four inserts below get ids
		// 1 to 4 in array order.
		bd.execSQL("CREATE TABLE mensajes_rapidos (id_mensaje INTEGER PRIMARY KEY, mensaje TEXT)");
		String[] mensajes_rapidos = { "Estoy en camino", "Llego en 5 minutos", "El cliente no responde", "Hay mucho tránsito" };
		// Each text is bound as an argument instead of being joined into the SQL, so accents and
		// quotes need no escaping.
		for (String mensaje : mensajes_rapidos)
			bd.execSQL("INSERT INTO mensajes_rapidos (mensaje) VALUES (?)", new Object[] { mensaje });
	}

	@Override
	public void onUpgrade(SQLiteDatabase bd, int version_anterior, int version_nueva)
	{
		// The tables have no foreign keys, so the drop order does not matter. onCreate then
		// rebuilds and reseeds all three.
		bd.execSQL("DROP TABLE IF EXISTS parametros");
		bd.execSQL("DROP TABLE IF EXISTS mensajes");
		bd.execSQL("DROP TABLE IF EXISTS mensajes_rapidos");
		onCreate(bd);
	}
}
