/*
 * Reads and writes the app's local SQLite database. Every method opens its own writable handle
 * from the same nombre_bd and version_bd pair and closes it before returning, so no connection is
 * shared between calls. Failures are logged and never thrown: callers get an empty string, an
 * empty or partial list, or nothing, and cannot tell that a call failed.
 */
package cp.mobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BdUtiles
{    
    /**
     * Passed with nombre_bd to every handle in this class, so all methods open the same database
     * at the same version.
     */
    private int version_bd = 30;
    private String nombre_bd = "CpMobileBd"; 

	/**
	 * Opens the database writable and closes it at once, so the only effect is whatever getting a
	 * writable handle for this name and version does.
	 */
	public void CpMobileBd(Context contexto)
	{
		Bd admin = null;
		SQLiteDatabase bd = null;
		
		try
		{
			// obtengo la bd
			admin = new Bd(contexto, nombre_bd, null, version_bd);
			bd = admin.getWritableDatabase(); 
			
			// cierro todo
	    	bd.close();
		}
		catch (Exception e)
		{
			Log.v("CpMobileBd", e.getMessage());
		}
	}
	
	/**
	 * The argumentos are bound by execSQL to the ? placeholders in sql, in order; an error is only
	 * logged, so the caller gets no sign that the statement did not run.
	 */
	public void ejecutar_sql(Context contexto, String sql, Object... argumentos)
	{
		Bd admin = null;
		SQLiteDatabase bd = null;
		
		try
		{
			// obtengo la bd
			admin = new Bd(contexto, nombre_bd, null, version_bd);
			bd = admin.getWritableDatabase(); 
			
			// ejecuto el SQL informado
	    	bd.execSQL(sql, argumentos);
	    	
	    	// cierro todo
	    	bd.close();
		}
		catch (Exception e)
		{
			Log.v("ejecutar_sql", e.getMessage());
		}
	}
	
	/**
	 * Returns the trimmed value of column campo from the first matching row of parametros, or ""
	 * when the query fails or finds no row (moveToFirst on an empty cursor leaves getString to
	 * throw, which the catch turns into "").
	 */
	public String obtener_parametro(Context contexto, String campo, String usuario)
	{
		String valor = "";

		try
		{
			// armo el SQL
			String sql = "";
			String[] argumentos = null;
			
			// An empty usuario reads the first row of the table with no filter; campo is spliced
			// into the SQL as a column name, while usuario is bound as a parameter.
			if (! usuario.equals(""))
			{
				sql = "SELECT " + campo + " FROM parametros WHERE usuario = ? LIMIT 1";
				argumentos = new String[] { usuario };
			}
			else
				sql = "SELECT " + campo + " FROM parametros LIMIT 1";
		
			// obtengo la bd
			Bd admin = new Bd(contexto, nombre_bd, null, version_bd);
            SQLiteDatabase bd = admin.getWritableDatabase();
            Cursor fila = bd.rawQuery(sql, argumentos);
            
            if (fila != null)
            {
            	fila.moveToFirst();
            	
				valor = fila.getString(0);
			}
			
			// cierro todo
			fila.close();
	    	bd.close();
	    }
		catch (Exception e)
		{
			Log.v("obtener_parametro", e.getMessage());
		}
	
		return valor.trim();
	}
	
	/**
	 * Resets the service fields of this user's row and stores en_que_estoy in disponible as a
	 * number; a quote in the name is doubled, so O'Neil is matched as 'O''Neil'.
	 */
	public void dejar_sin_servicio(Context contexto, String usuario, int en_que_estoy)
    {
		// escapo las comillas del usuario para no romper el SQL
		String usuario_escapado = String.valueOf(usuario).replace("'", "''");
		String sql = "update parametros set tengo_servicio = 0, fecha_hora_servicio = '', direccion = '', telefono = '', disponible = " + en_que_estoy + " where usuario = '" + usuario_escapado + "'";
		ejecutar_sql(contexto, sql); 
	}
	
	/**
	 * Clears the current zone and the requested zone data of the user's row, escaping quotes the
	 * same way as dejar_sin_servicio.
	 */
	public void limpiar_zonas(Context contexto, String usuario)
	{
		// escapo las comillas del usuario para no romper el SQL
		String usuario_escapado = String.valueOf(usuario).replace("'", "''");
		String sql = "update parametros set zona_actual = 0, zonas_pedidas = '', cant_mov_por_zona = '' where usuario = '" + usuario_escapado + "'";
		ejecutar_sql(contexto, sql); 
	}

	/**
	 * Index 0 always holds the prompt text, so stored messages start at index 1 in id_mensaje
	 * order; on an error the list keeps the prompt and any rows already read.
	 */
	public List<String> obtener_mensajes_rapidos(Context contexto)
	{
		List<String> mensajes_rapidos = new ArrayList<String>();
		mensajes_rapidos.add("<Seleccione un mensaje>");
		
		try
		{
			// armo el SQL
			String sql = "SELECT mensaje FROM mensajes_rapidos ORDER BY id_mensaje ASC";
			
		    // obtengo la bd
			Bd admin = new Bd(contexto, nombre_bd, null, version_bd);
            SQLiteDatabase bd = admin.getWritableDatabase();
            Cursor fila = bd.rawQuery(sql, null);
            
            while (fila.moveToNext())
            	mensajes_rapidos.add(fila.getString(0));
            
            // cierro todo
			fila.close();
	    	bd.close();
		}
	    catch (Exception e)
	    {
	    	Log.v("obtener_mensajes_rapidos", e.getMessage());
	    }
		
		return mensajes_rapidos;
	}
	
	/**
	 * Runs sql and returns one map per row, column name to string value; if two columns share a
	 * name the later one wins in the map.
	 */
	public List<Map<String,String>> obtener_registros(Context contexto, String sql)
	{
		List<Map<String,String>> retorno = new ArrayList<Map<String,String>>();
		Cursor c = null;
		SQLiteDatabase db = null;
		
		try
		{
			// obtengo la bd
			Bd admin = new Bd(contexto, nombre_bd, null, version_bd);
			db = admin.getWritableDatabase();
			
			if (db != null)
			{
				// ejecuto el cursor
				c = db.rawQuery(sql, null);
				
				// genero la salida en una lista
				while (c.moveToNext())
				{
					Map<String, String> dic = new HashMap<String, String>();
					
					// genero un diccionario con cada campo + valor
					String[] campos = c.getColumnNames();
					for (int i = 0; i < campos.length; i++)
					{
						dic.put(campos[i], c.getString(i));
					}
					
					retorno.add(dic);
				}
			}			
		}
		catch (Exception ex)
		{
			// Rows read before an error stay in retorno, so the caller may receive a partial list.
			Log.e("obtener_registros", "Funcion obtener_registros: " + ex);
		}
		
		// cierro todo
		if (c != null)
			c.close();
		if (db != null)
			db.close();
		
		return retorno;
	}
}
