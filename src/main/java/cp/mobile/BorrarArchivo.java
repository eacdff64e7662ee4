package cp.mobile;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;

class BorrarArchivo extends AsyncTask <String, String, String>
{
	private String ruta;
	private MiListener listener;
	private ProgressDialog progress_dialog;
	
	public BorrarArchivo(String ruta_archivo, ProgressDialog pd)
	{
		super();
		
        ruta = ruta_archivo;
        progress_dialog = pd;
    }
	
	public void set_listener(MiListener l)
	{
        listener = l;
    }
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		progress_dialog.show();
    }
	
    @Override
    protected String doInBackground(String... params)
    {
    	String respuesta;
    	
		try
		{
			File archivo = new File(ruta);

			if (archivo.isFile()) // si no es una carpeta
			{
				publishProgress("0");
				archivo.delete();
				publishProgress("100");
			}
			else
			{
				int total_archivos = 0;

				total_archivos = contar_archivos(archivo, total_archivos);
				borrar_archivos(archivo, 0, total_archivos);
			}
			
			// devuelvo una respuesta vacia si salgo bien
			respuesta = "";
		}
		catch (Exception e)
		{
			// devuelvo una respuesta con informacion del error
			respuesta = "Error al borrar el archivo: " + e;
		}

		return respuesta;
    }
	
	private int contar_archivos(File archivo, int contador)
	{
		if (archivo.isDirectory())
		{
			for (File hijo : archivo.listFiles())
			{
				if (hijo.isDirectory())
					contador = contar_archivos(hijo, contador);
				
				contador++;
			}
		}
		else
			contador = 1;
		
		return contador;
	}
	
	
	/**
	 * Borro absolutamente todo lo que le digo
	 *
	 * @param path carpeta a borrar con todo su contenido
	 * @param contador cantidad de archivos borrados hasta ahora
	 * @param total_archivos cantidad total de archivos a borrar
	 * @return cantidad de archivos borrados, o 1 si path no es una carpeta
	 */
	private int borrar_archivos(File path, int contador, int total_archivos)
	{
		int resultado = 1;
		
		if (path.isDirectory()) // si es una carpeta
		{
			for (File hijo : path.listFiles()) // pregunto si contiene archivos
			{	
				// si el hijo es una carpeta: vuelvo a revisar su contenido
				if (hijo.isDirectory())
					contador = borrar_archivos(hijo, contador, total_archivos); 

				// elimino el hijo
				hijo.delete();
				
				contador++;
				
				int porcentaje = (contador * 100) / total_archivos;
				publishProgress("" + porcentaje);
			}
			
			// una vez que ya borre el contenido de la carpeta la elimino
			path.delete();
			
			resultado = contador;
		}
		
		return resultado;
	}
	
	@Override
    protected void onProgressUpdate(String... valores)
	{
		progress_dialog.setProgress(Integer.parseInt(valores[0]));
	}

    @Override
    protected void onPostExecute(String respuesta)
    {
    	progress_dialog.dismiss();
    	listener.listener_respuesta_borrar(respuesta);
    }
}
