package cp.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Linea entre el icono de la casa (x1, y1) y el del movil (x2, y2), en pixeles del mapa.
 */
public class DibujarLinea extends View
{
	private int x1;
	private int y1;
	private int x2;
	private int y2;
	private Paint pintura = new Paint();

	public DibujarLinea(Context contexto, int x1, int y1, int x2, int y2)
	{
		super(contexto);
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		pintura.setColor(Color.RED);
		pintura.setStrokeWidth(4);
		pintura.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawLine(x1, y1, x2, y2, pintura);
	}
}
