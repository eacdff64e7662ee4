/*
 * Tests zone sign-up by sending 103 to the dispatch server: by GPS from the menu when there is a
 * fix, and by a typed zone number when there is none. The 213 reply and the 201 zone status that
 * follows decide the screens and parametros.
 */
package cp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZonaTest
{
	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void fuera_de_servicio_se_anota_por_gps_y_queda_libre() throws Exception
	{
		CpMobileActivity menu = telefono.ingresar();
		telefono.posicion(Telefono.LATITUD, Telefono.LONGITUD, 5);

		telefono.pulsar(menu, R.string.fuera_de_servicio);
		// A GPS sign-up sends zone 0, and the server places the phone in the first zone of its
		// list.
		assertEquals("103#" + Telefono.DNI + "#0", telefono.recibido("103#"));
		telefono.esperar(() -> menu.getString(R.string.anotando_en_zona).equals(telefono.toast()));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnLibre).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btnFueraDeServicio).getVisibility());
		assertEquals("1", telefono.parametro("disponible"));
	}

	@Test
	public void sin_posicion_se_anota_por_numero_de_zona() throws Exception
	{
		// With no fix and typed zones not allowed, the button only shows the no-signal toast.
		telefono.parametros("permitir_anotar_en_zona = 0");
		CpMobileActivity menu = telefono.ingresar();
		telefono.pulsar(menu, R.string.fuera_de_servicio);
		assertEquals(menu.getString(R.string.gps_sin_senial), telefono.toast());

		telefono.parametros("permitir_anotar_en_zona = 1");
		telefono.pulsar(menu, R.string.fuera_de_servicio);
		AnotarmeEnZonaActivity anotarme = telefono.abrir_pedida(AnotarmeEnZonaActivity.class);
		EditText zona = anotarme.findViewById(R.id.txtNumeroDeZona);

		// An empty zone number is refused locally with a dialog.
		telefono.pulsar(anotarme, R.string.anotarme);
		assertEquals(anotarme.getString(R.string.debe_ingresar_zona), telefono.mensaje_del_dialogo());

		zona.setText("9");
		telefono.pulsar(anotarme, R.string.anotarme);
		// Zone 9 is missing from the server's list (1, 2, 3, 5, 7), so the reply is 213#…#103#0
		// and disponible stays 0.
		assertEquals("103#" + Telefono.DNI + "#9", telefono.recibido("103#"));
		telefono.esperar(() -> anotarme.getString(R.string.no_se_puede_anotar_en_la_zona).equals(telefono.mensaje_del_dialogo()));
		assertEquals("0", telefono.parametro("disponible"));

		zona.setText("5");
		telefono.pulsar(anotarme, R.string.anotarme);
		// Zone 5 is accepted: the screen closes and the phone becomes available (1).
		telefono.recibido("103#" + Telefono.DNI + "#5");
		telefono.esperar(anotarme::isFinishing);
		assertEquals("1", telefono.parametro("disponible"));

		// el 201 que sigue a la respuesta queda en Estado de zonas, sin esperar otro
		telefono.esperar(() -> "Zona 5 - Posicion 1".equals(telefono.parametro("zona_actual")));
		EstadoDeZonasActivity zonas = telefono.abrir(EstadoDeZonasActivity.class, null);
		// The second row of the table is read, and it should hold zone 5 and position 1.
		TableRow fila = (TableRow) zonas.tabla.getChildAt(1);
		assertEquals("5", ((TextView) fila.getChildAt(0)).getText().toString());
		assertEquals("1", ((TextView) fila.getChildAt(1)).getText().toString());

		// After coming back, the menu shows the available layout and the connection is still up.
		telefono.volver(menu);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnLibre).getVisibility());
		assertTrue(Conexion.getInstance().estoy_conectado);
	}
}
