/*
 * View that fills itself with a transparent theme colour, then plots one point per pixel column in
 * the histogram colour, at y = function(x) times the view height, truncated to int.
 */
package org.torvodor.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;

public class DrawSpeedGauge extends View {

	double speedFrom0to100;
	Context context;
	GetAttributes getAttributes = new GetAttributes();
	
	public DrawSpeedGauge(Context context, double speedFrom0to100) {
		
		super(context);
		this.context = context;
		this.speedFrom0to100 = speedFrom0to100;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		canvas.drawColor(getAttributes.getColorByAttributeId(context,R.attr.torvoDorFullyTransparent));
		Paint paint = new Paint();
		paint.setColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorHistogram));
		paint.setStyle(Paint.Style.FILL);
		
		int width = getWidth();
		int height = getHeight();
			

		for(int x=0 ; x <width; x++){

			double drawHight = function(x) * height;
			int drawHightInt = (int)drawHight;
			
			drawPoint(paint, canvas, x, drawHightInt);
		
		}
	}
	
	private void drawPoint(Paint paint, Canvas canvas, int x, int y){
		
		canvas.drawPoint(x, y, paint);

	}
	
	private double function(double X){
		
		// Equals -(X+25)^2/5625, e.g. X 0 gives about -0.111 and X 50 gives -1; the result is
		// never positive.
		return -(Math.pow(X-25,2)+100*X)/5625;
	}
	
}
