package org.torvodor.drawing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

import org.torvodor.speedspotlibrary.R;

public class TorvoDorMarkers {

	
	/**
	 * Builds a marker of three concentric circles: an outer ring in the free/paid color, a middle
	 * ring colored by upload speed and an inner disc in the free/paid color. The size depends on
	 * download speed.
	 */
	public Bitmap customCircleMarkerFromSpeed(float dSpeed, float uSpeed, boolean free, Activity activity){
		
		int dpi = 300; //default dpi for the case that no activity is given 
		if(activity != null){
			DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
			dpi = displayMetrics.densityDpi; 
		}
		
		// For example 480 dpi gives 2.4; the 300 dpi default gives 1.5.
		float screenDependentMultiplicator = dpi/200f;
		
		
		int radiusFreePaidInner = (int) (4*screenDependentMultiplicator); 
		int radiusFreePaidOuter = (int) (2*screenDependentMultiplicator); 
		
		int colorFreePaid;
		
		if(free){
			colorFreePaid = getIntFromColor(255, 255, 255);
		}
		else{
			colorFreePaid = getIntFromColor(80, 80, 80);
		}
		
		int R;
		int G;
		int B;
		
		// The upper ramp reaches full green exactly at 3 (R 121, G 190); the lower ramp gives R
		// 190, G 45 at 0.75, close to full red. Casts truncate.
		if(uSpeed >= 3){
			//full green: 
			R= 121;
			G= 190;
			B= 41; 
		}
		else if(uSpeed > 1.5){
			//yellow to green, going up
			R = (int) (383f - 87.333336f*uSpeed);
			G = (int) (108 + 27.333334f*uSpeed);
			B = 41; 
		}
		else if(uSpeed > 0.75){
			//red to yellow, going up
			R = (int) (159 + 41.333332f*uSpeed);
			G = (int) (68*uSpeed - 5.5f);
			B =  41;
		}
		else{
			//full red 
			R = 190;
			G = 46;
			B = 41;
		}
		
		int colorSpeed = getIntFromColor(R, G, B);

		
		int radiusSpeedDependant;
		
		if(dSpeed >= 12){
			radiusSpeedDependant = (int) (12*screenDependentMultiplicator);
		}
		else if(dSpeed >= 6){
			radiusSpeedDependant = (int) (9*screenDependentMultiplicator);
		}
		else if(dSpeed >= 3){
			radiusSpeedDependant = (int) (6*screenDependentMultiplicator);
		}
		else{
			radiusSpeedDependant = (int) (3*screenDependentMultiplicator);
		}
		
		// Create the new bitmap and subsequent canvas
        Bitmap bm = Bitmap.createBitmap(2*(radiusFreePaidInner+radiusFreePaidOuter+radiusSpeedDependant), 2*(radiusFreePaidInner+radiusFreePaidOuter+radiusSpeedDependant), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        
        //big circle
        int radiusBig = (radiusFreePaidInner+radiusFreePaidOuter+radiusSpeedDependant); 
        
			// Circles are drawn largest first so each smaller one stays visible on top.
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(colorFreePaid);
			c.drawCircle(radiusBig, radiusBig, radiusBig, p); //draw the circle 
        
		//medium circle
		int radiusMedium = (radiusFreePaidInner+radiusSpeedDependant);
		
			Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
			p2.setColor(colorSpeed);
			c.drawCircle(radiusBig, radiusBig, radiusMedium, p2); //draw the circle
			
		//small circle 
		int radiusSmall = (radiusFreePaidInner);
		
			Paint p3 = new Paint(Paint.ANTI_ALIAS_FLAG);
			p3.setColor(colorFreePaid);
			c.drawCircle(radiusBig, radiusBig, radiusSmall, p3); //draw the circle

		return bm;
	}
	
	
	public Bitmap customCircleMarkerFromSpeedNEW(float dSpeed, float uSpeed, boolean free, Activity activity)
	{
		int dpi = 300; //default dpi for the case that no activity is given
		if(activity != null)
		{
			DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
			dpi = displayMetrics.densityDpi;
		}

		float screenDependentMultiplicator = dpi/200f;
		int size;

		String s = "spot_hotel";
		
		s += "-"+colorFromSpeed(dSpeed, true)+"_"+colorFromSpeed(uSpeed, false);
		
		// Resources are read from activity directly, so this path needs a non-null activity.
		Bitmap bmt = BitmapFactory.decodeResource(activity.getResources(),R.drawable.spot_bar_green_green);
		// A square of 50 scaled units, for example 75 px at 300 dpi, resized without filtering.
		size = (int) (50*screenDependentMultiplicator);
		Bitmap bm = Bitmap.createScaledBitmap(bmt, size, size, false);
		
		
		return bm;
	}


	
	
	/**
	 * Packs RGB into an opaque ARGB int; the masks keep 8 bits per channel, so (121, 190, 41)
	 * gives 0xFF79BE29.
	 */
	private int getIntFromColor(int Red, int Green, int Blue){
        Red = (Red << 16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
        Green = (Green << 8) & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
        Blue = Blue & 0x000000FF; //Mask out anything not blue.

        return 0xFF000000 | Red | Green | Blue; //0xFF000000 for 100% Alpha. Bitwise OR everything together.
    }

    /**
     * Upload speed is multiplied by 5 before the same thresholds, so upload is green from 2.4 and
     * yellow from 0.6.
     */
    private String colorFromSpeed(double speed, Boolean download)
	{
		final double uploadMultiplicationFactor = 5;
	    if (!download){
	    	speed = speed * uploadMultiplicationFactor;
	    }
		
		if (speed >= 12)
			return "green";
		else if (speed >= 3)
			return "yellow";
		else
			return "red";

	}
	
	/**
	 * Height comes before width in the parameters; a 100x50 bitmap resized to width 200 and height
	 * 100 scales both axes by 2.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) { 
		int width = bm.getWidth(); int height = bm.getHeight(); 
		float scaleWidth = ((float) newWidth) / width; 
		float scaleHeight = ((float) newHeight) / height; 
		
		Matrix matrix = new Matrix(); 
				
		matrix.postScale(scaleWidth, scaleHeight); 
		
		// "RECREATE" THE NEW BITMAP 
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false); 
		
		return resizedBitmap; 
		} 
	
	/*
	 * This method allows to get a res Id by passing the name (String) of it
	 */
	public static int getResId(String variableName, Class<?> c) {
	    // Reads a static int field by name via reflection; any failure, such as a missing or
	    // non-int field, returns -1.
	    int resId;
	    try {
	        Field idField = c.getDeclaredField(variableName);
		        resId = idField.getInt(idField);
		    } catch (Exception e) {
		        resId = -1;
		        e.printStackTrace();
		    }
	    return resId;
	}
}
