/*
 * Screen shown while a connection is being made. Started with no extras it shows the conectando
 * layout; started with extras it shows nothing and finishes itself when the "Cerrar" flag is true.
 * The back button is ignored, so the user can leave only through salir.
 */
package cp.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ConectandoActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			// cerrar la pantalla
			boolean cerrar = extras.getBoolean("Cerrar");
			if (cerrar) cerrar_conectando();
		}
		else
		{
			setContentView(R.layout.conectando);
		}
	}

	@Override
	public void onBackPressed() { /* Bloqueo el boton para que el usuario no pueda salir */ }
	
	void cerrar_conectando()
	{
		this.finish();
	}
	
	/**
	 * Finishes this screen and starts CpMobileActivity with "Salir" set; CLEAR_TOP removes
	 * activities above an existing instance of that screen.
	 */
	public void salir(View view)
	{
		this.finish();
		Intent intent = new Intent(this, CpMobileActivity.class);
		intent.putExtra("Salir", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
}
