/*
 * Shows the splash layout and finishes itself two seconds later through a main-thread handler.
 */
package cp.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity
{
	private static final int MILISEGUNDOS_SPLASH = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, MILISEGUNDOS_SPLASH);
	}
}
