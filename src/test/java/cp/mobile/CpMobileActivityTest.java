package cp.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CpMobileActivityTest
{
	@Test
	public void primer_inicio_muestra_splash_y_login_con_el_ultimo_usuario()
	{
		new BdUtiles().ejecutar_sql(RuntimeEnvironment.getApplication(),
				"UPDATE parametros SET ultimo_usuario = ?, ultimo_password = ?", "30111222", "clave");

		CpMobileActivity actividad = Robolectric.buildActivity(CpMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

		assertEquals(SplashActivity.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
		assertEquals("30111222", ((EditText) actividad.findViewById(R.id.txtUsuario)).getText().toString());
		assertEquals("clave", ((EditText) actividad.findViewById(R.id.txtPassword)).getText().toString());
	}
}
