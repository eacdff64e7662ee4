package cp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CpMobileActivityTest
{
	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void primer_inicio_muestra_splash_y_login_con_el_ultimo_usuario() throws Exception
	{
		telefono.parametros("ultimo_usuario = ?, ultimo_password = ?", "30999888", "otra");
		CpMobileActivity actividad = telefono.lanzar();

		SplashActivity splash = telefono.abrir_pedida(SplashActivity.class);
		assertEquals("30999888", ((EditText) actividad.findViewById(R.id.txtUsuario)).getText().toString());
		assertEquals("otra", ((EditText) actividad.findViewById(R.id.txtPassword)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
	}
}
