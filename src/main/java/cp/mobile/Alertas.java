/*
 * Small helpers for user feedback: a long toast, an info dialog whose single accept button only
 * closes it, and a cancelable "Enviando ..." spinner kept in cargador.
 */
package cp.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class Alertas {
	
	private ProgressDialog cargador;
	
	public void mostrar_cargador(Context contexto) {
		cargador = ProgressDialog.show( contexto, "", "Enviando ...", true, true );
	}
	
	/**
	 * Dismisses the spinner stored by the last mostrar_cargador call on this same instance, so
	 * that call must come first.
	 */
	public void ocultar_cargador() {
		cargador.dismiss();
	}
	
	public void mostrar_toast(Context contexto, String mensaje) {
		Toast.makeText(contexto, mensaje, Toast.LENGTH_LONG).show();
	}
	
	public void mostrar_mensaje(String titulo, String mensaje, Context activity) {
		AlertDialog.Builder alerta = new AlertDialog.Builder(activity);

		alerta.setTitle(titulo);
		alerta.setMessage(mensaje);
		alerta.setIcon(android.R.drawable.ic_menu_info_details);
		alerta.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		alerta.show();
	}
	
}
