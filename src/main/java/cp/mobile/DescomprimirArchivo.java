/*
 * Extracts every entry of a zip file into a destination folder on a background task and shows
 * progress per entry in the given dialog. It hands the listener an empty string on success or an
 * error text. The listener must be set before execute, because onPostExecute calls it.
 */
package cp.mobile;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class DescomprimirArchivo extends AsyncTask <String, String, String>
{
	private String ruta_zip;
	private String carpeta_destino;
	private MiListener listener;
	private ProgressDialog progress_dialog;

	public DescomprimirArchivo(String ruta_archivo_zip, String carpeta, ProgressDialog pd)
	{
		super();

		ruta_zip = ruta_archivo_zip;
		carpeta_destino = carpeta;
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
			ZipFile zip = new ZipFile(ruta_zip);
			// The count includes folder entries, so progress moves one step per entry. For
			// example, 4 entries publish 25, 50, 75 and 100. An empty zip skips the loop, so
			// nothing divides by zero.
			int total_archivos = zip.size();
			int contador = 0;
			File destino = new File(carpeta_destino);
			byte[] buffer = new byte[8192];

			Enumeration<? extends ZipEntry> entradas = zip.entries();
			while (entradas.hasMoreElements())
			{
				ZipEntry entrada = entradas.nextElement();
				// Each entry name is resolved against the destination folder, keeping the zip's
				// subfolders.
				File archivo = new File(destino, entrada.getName());

				if (entrada.isDirectory())
				{
					archivo.mkdirs();
				}
				else
				{
					// The parent is created because a file entry can come before, or without, its
					// folder entry.
					archivo.getParentFile().mkdirs();
					InputStream is = zip.getInputStream(entrada);
					OutputStream os = new FileOutputStream(archivo);
					int leidos;
					// One buffer is reused for every entry, and each entry is copied until read
					// returns -1.
					while ((leidos = is.read(buffer)) != -1)
						os.write(buffer, 0, leidos);
					os.close();
					is.close();
				}

				contador++;
				publishProgress("" + (contador * 100 / total_archivos));
			}
			zip.close();

			// devuelvo una respuesta vacia si salgo bien
			respuesta = "";
		}
		catch (Exception e)
		{
			// devuelvo una respuesta con informacion del error
			respuesta = "Error al descomprimir el archivo: " + e;
		}

		return respuesta;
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
		listener.listener_respuesta_descomprimir(respuesta);
	}
}
