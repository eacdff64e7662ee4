/*
 * Downloads a URL to a file on a background task and shows percentage progress in the given
 * dialog. It hands the listener an empty string on success or an error text. The listener must be
 * set before execute, because onPostExecute calls it.
 */
package cp.mobile;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DescargarArchivo extends AsyncTask <String, String, String>
{
	private String ruta;
	private MiListener listener;
	private ProgressDialog progress_dialog;

	public DescargarArchivo(String ruta_archivo, ProgressDialog pd)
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
			// params[0] is the URL. Connect and read each give up after 30 s.
			HttpURLConnection conexion = (HttpURLConnection) new URL(params[0]).openConnection();
			conexion.setConnectTimeout(30000);
			conexion.setReadTimeout(30000);

			// Any status other than 200 becomes the error text through the catch.
			if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("el servidor respondio " + conexion.getResponseCode());

			// This is -1 when the server sends no length, and then only the 0 and 100 updates are
			// shown.
			int total_bytes = conexion.getContentLength();

			File archivo = new File(ruta);
			// Missing parent folders are created before the file is opened.
			archivo.getParentFile().mkdirs();

			InputStream entrada = conexion.getInputStream();
			OutputStream salida = new FileOutputStream(archivo);
			byte[] buffer = new byte[8192];
			long descargados = 0;
			int leidos;

			publishProgress("0");
			while ((leidos = entrada.read(buffer)) != -1)
			{
				salida.write(buffer, 0, leidos);
				// The count is a long, so descargados * 100 does not overflow int past about 21
				// MB. For example, 4096 of 8192 bytes publishes "50".
				descargados += leidos;

				// sin el largo total no se puede saber el porcentaje
				if (total_bytes > 0)
					publishProgress("" + (descargados * 100 / total_bytes));
			}
			salida.close();
			entrada.close();
			conexion.disconnect();
			// 100 is published even when the length was unknown.
			publishProgress("100");

			// devuelvo una respuesta vacia si salgo bien
			respuesta = "";
		}
		catch (Exception e)
		{
			// devuelvo una respuesta con informacion del error
			respuesta = "Error al descargar el archivo: " + e;
		}

		return respuesta;
	}

	@Override
	protected void onProgressUpdate(String... valores)
	{
		// Every published value is a whole number in text, so parseInt does not fail here.
		progress_dialog.setProgress(Integer.parseInt(valores[0]));
	}

	@Override
	protected void onPostExecute(String respuesta)
	{
		progress_dialog.dismiss();
		listener.listener_respuesta_descargar(respuesta);
	}
}
