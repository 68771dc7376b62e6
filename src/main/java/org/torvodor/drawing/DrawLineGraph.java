/*
 * Custom view that draws an animated line graph from a list of maps holding "xValue" and "yValue"
 * numbers. Each draw scales x across the view width and y against the largest y, then draws lines
 * and circles only up to a cutoff that sweeps right as time passes since construction. The point
 * with the largest x is painted in the colour passed in, and the view asks for redraws until
 * animationDuration has elapsed.
 */
package org.torvodor.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;

public class DrawLineGraph extends View {

	
	/**
	 * Duration in milliseconds, target redraw rate, fraction of the height kept free at top and
	 * bottom, and pixels kept free left and right.
	 */
	long animationDuration = 500;
	long framesPerSecond = 60;
	double boarderTopBottom = 0.025D;
	int xBoarder = 7;


	Context context;
	GetAttributes getAttributes = new GetAttributes();
	ArrayList<HashMap<String, Object>> lineGraphValues;
	Double blueLineValue;
	long startTime; 
	int color;
	
	public DrawLineGraph(Context context, ArrayList<HashMap<String, Object>> lineGraphValues, int color) {
		
		super(context);
		this.context = context;
		this.lineGraphValues = lineGraphValues;
		this.blueLineValue = blueLineValue;
		// The animation clock starts at construction, not at the first draw.
		startTime = System.currentTimeMillis();
		this.color = color; 
	}

	@Override
	protected void onDraw(Canvas canvas) {
	
		super.onDraw(canvas);
		
		canvas.drawColor(getAttributes.getColorByAttributeId(context,
				R.attr.torvoDorFullyTransparent));
		
		
		long currentTime = System.currentTimeMillis();
		// Integer percent of the animation elapsed, e.g. 250 ms of 500 gives 50.
		long animationProgessInPercent = 100L*(currentTime - startTime)/animationDuration;
		
		if(animationProgessInPercent > 100){
			animationProgessInPercent = 100;
		}
		
		// An empty list, or one whose first element is not exactly a HashMap, draws nothing,
		// though the redraw timer below still runs.
		if(lineGraphValues.size() > 0 &&  lineGraphValues.get(0).getClass() == HashMap.class){
			
			Paint paint = new Paint();
			paint.setColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorText));
			paint.setStyle(Paint.Style.FILL);
	
			Paint paint2 = new Paint();
			paint2.setColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorMain));
			paint2.setStyle(Paint.Style.FILL);
			
			Paint paint3 = new Paint();
			paint3.setColor(color);
			paint3.setStyle(Paint.Style.FILL);

			Paint paintLine = new Paint();
			paintLine.setColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorText));
			paintLine.setStyle(Paint.Style.FILL);
			paintLine.setStrokeWidth(4); 
			
			
			// Rewrites the caller's list and map; it then holds three entries, so the two-entry
			// block below is skipped.
			if(lineGraphValues.size() == 1 && lineGraphValues.get(0).getClass() == HashMap.class){
				
				//surround the single item with two empty items so it is drawn in the middle
				HashMap<String, Object> mainItem = lineGraphValues.get(0);
				mainItem.put("xValue", 1D);
				lineGraphValues.remove(0);
				
				HashMap<String, Object> minItem = new HashMap<String, Object>();
				minItem.put("yValue", null);
				minItem.put("xValue", 0D);
				
				HashMap<String, Object> maxItem = new HashMap<String, Object>();
				maxItem.put("yValue", null);
				maxItem.put("xValue", 2D); //an artificial value to have a leeway in the absence of real data 
				
				lineGraphValues.add(minItem);
				lineGraphValues.add(mainItem);
				lineGraphValues.add(maxItem);
				
			}
			
			// Both real entries lose their own xValues and become x 1 and 2, padded with empty
			// entries at 0 and 3.
			if(lineGraphValues.size() == 2 && lineGraphValues.get(0).getClass() == HashMap.class){
				
				HashMap<String, Object> mainItem = lineGraphValues.get(0);
				mainItem.put("xValue", 1D);
				lineGraphValues.remove(0);
				
				HashMap<String, Object> toItem = lineGraphValues.get(0);
				toItem.put("xValue", 2D);
				lineGraphValues.remove(0);
				
				HashMap<String, Object> minItem = new HashMap<String, Object>();
				minItem.put("yValue", null);
				minItem.put("xValue", 0D);
				
				HashMap<String, Object> maxItem = new HashMap<String, Object>();
				maxItem.put("yValue", null);
				maxItem.put("xValue", 3D);//an artificial value to have a leeway in the absence of real data 
				
				lineGraphValues.add(minItem);
				lineGraphValues.add(mainItem);
				lineGraphValues.add(toItem);
				lineGraphValues.add(maxItem);
				
			}
			
			
			int width = getWidth() - xBoarder*2;
			int height = getHeight();
			double heightreduction = boarderTopBottom*height;
			// The cast binds before the multiplication, e.g. height 400 gives heightreduction 10
			// and 380 usable pixels.
			height = height - (int) heightreduction*2;
			
			double highest = 0; //the largest y value, used to scale the graph
			Long lastXPoint = null;
			float lastXPointX = 0f; 
			

			// Among entries with a yValue, finds the largest y for scaling and the largest x,
			// truncated to long, to mark the highlighted point.
			for(HashMap<String, Object> entry : lineGraphValues){
				
				if(entry.get("yValue") != null){
					
					Double yValye = ((Number)entry.get("yValue")).doubleValue();
					if(yValye > highest){
						highest = yValye; 
					}
					
					if(lastXPoint == null){
						lastXPoint = ((Number)entry.get("xValue")).longValue();
					}
					
					else if(((Number)entry.get("xValue")).longValue() > lastXPoint){
						lastXPoint = ((Number)entry.get("xValue")).longValue();
					}
				}
			}
			
			// Keeps the y scaling from dividing by zero when no yValue exceeds 0.
			if(highest == 0){
				highest = 1;
			}
			
			double pixWidthItem = 0; 
			double xOffset = 0; 
			
			// The first and last entries set the x span, e.g. x 0 to 2 over a width of 1000 gives
			// 500 pixels per unit, so x 1 lands at 507 after adding xBoarder.
			if(lineGraphValues.get(0).get("xValue") != null && lineGraphValues.get(lineGraphValues.size()-1).get("xValue") != null ){
				xOffset = ((Number)lineGraphValues.get(0).get("xValue")).doubleValue();
				double xWidthTotal =  ((Number)lineGraphValues.get(lineGraphValues.size()-1).get("xValue")).doubleValue() - ((Number)lineGraphValues.get(0).get("xValue")).doubleValue();
				pixWidthItem = width / xWidthTotal; 
			}
			
			// Computed in integers: a 1000 pixel view at 50 percent gives a cutoff of 550.
			Double animationProgessCurrentX = (double) (getWidth()*(animationProgessInPercent+5)/100L); //points up to 5 percent ahead of the animation progress are drawn
			
			Float lastPixX = null;
			Float lastPixY = null;
			
			//now draw the elements 
			for(HashMap<String, Object> entry : lineGraphValues){
				
				if(entry.get("xValue") != null && entry.get("yValue") != null){
				
					Double currentX = ((Number)entry.get("xValue")).doubleValue(); 
					Double currentY = ((Number)entry.get("yValue")).doubleValue();
					
					float pixX = Double.valueOf((currentX - xOffset) * pixWidthItem).floatValue() + xBoarder; //plus the X boarder 
					// y becomes a share of highest out of 10000, then pixels up from the bottom;
					// e.g. y 4 of 8 with height 380 and reduction 10 gives pixel 200.
					Double currentPerC = 10000*currentY/highest;
					float pixY = height-currentPerC.intValue()*height/10000 + (float)heightreduction;
					
					// Points past the cutoff are not drawn but still become the previous point for
					// the next entry.
					if(pixX < animationProgessCurrentX ){
						
						if(lastPixX != null && lastPixY != null){
							//if it's not the first point, draw a line 
							drawLine(paintLine, canvas, lastPixX, lastPixY, pixX, pixY); 
							//draw the previous point again - to draw it over the line
							
							if(lastPixX == lastXPointX){
								drawPoint(paint3, canvas, lastPixX, lastPixY, 7); 
								
							}
							else{
								drawPoint(paint, canvas, lastPixX, lastPixY, 7); 
								drawPoint(paint2, canvas, lastPixX, lastPixY, 5); 
							}
						}
						
						//print the new point after the line 
						drawPoint(paint, canvas, pixX, pixY, 7);
						drawPoint(paint2, canvas, pixX, pixY, 5);
						// The largest-x entry gets a filled circle in the given colour, and its
						// pixel x is kept so the redraw of the previous point keeps that colour.
						if( ((Number)entry.get("xValue")).longValue() == lastXPoint){
							drawPoint(paint3, canvas, pixX, pixY, 7);
							lastXPointX = pixX; 
							
						}
					}
					
					lastPixX = pixX;
					lastPixY = pixY;
				}
			}
		}
			
	
		// Requests the next frame after 16 ms (1000/60 in integers) until the duration has passed.
		if((currentTime - startTime) < animationDuration){
			 postInvalidateDelayed(1000 / framesPerSecond);
	    }
		
	}

	private void drawPoint(Paint paint, Canvas canvas, float x, float y, float size){
		
		canvas.drawCircle(x, y, size, paint);
	}
	
	private void drawLine(Paint paint, Canvas canvas, float startX, float startY, float stopX, float stopY){
		
		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}

}
