/*
 * Callbacks that receive the reply strings of delete, download and unzip actions.
 */
package cp.mobile;

public interface MiListener{
	public void listener_respuesta_borrar(String respuesta);
	public void listener_respuesta_descargar(String respuesta);
	public void listener_respuesta_descomprimir(String respuesta);
}
