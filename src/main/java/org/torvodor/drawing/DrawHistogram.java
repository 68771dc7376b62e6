/*
 * A view that draws a bar chart of a list of values and animates each bar from its height in a
 * previous list to its height in the current one. onDraw scales each list by its own maximum. It
 * lays equal-width bars with gaps across the full width, keeps 2.5% of the height free at the top
 * and bottom, and can colour bars by speed through ColorForSpeed. Zero bins can be shaded with a
 * translucent full-height strip, and a horizontal reference line can be added. Redraws are
 * scheduled with postInvalidateDelayed until animationDuration has passed since construction.
 */
package org.torvodor.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;

/**
 * Draw Histogram shows a histogram from an ArrayList<Double>. The
 * alpha of the hint bars for empty lanes is set with the alpha parameter
 *
 */
public class DrawHistogram extends View {

    //main data
    ArrayList<Double> histValues;
    /**
     * This is the starting state of the animation. It may be null or shorter than histValues,
     * because onDraw pads it with zeros so that new bins grow from zero.
     */
    ArrayList<Double> lastHistValues;

    //Animation
    long startTime;                 //Start Time in milliseconds
    /**
     * At 60 frames per second each redraw is posted 1000/60 = 16 ms later in integer math, which
     * gives about six frames in 100 ms.
     */
    long animationDuration = 100;   //duration of animation in milliseconds
    long framesPerSecond = 60;      //frame rate of animation

    //design
    double boarderTopBottom = 0.025;
    /**
     * This line is scaled against the current maximum, the same way as the bars, and null draws no
     * line.
     */
    Double blueLineValue = null;
    Integer color = null;
    boolean markZeroLanes = false;
    /**
     * "Download" or "Upload" is matched ignoring case. Any other non-null value leaves the paint
     * at whatever colour it already holds.
     */
    String colorScheme = null;
    GetAttributes getAttributes = new GetAttributes();
    /**
     * This is passed to Paint.setAlpha for the hint strips, in the range 0 to 255.
     */
    int alpha = 0;

    //context
    Context context;

    public DrawHistogram(Context context, ArrayList<Double> histogramValues, ArrayList<Double> lastHistogramValues,
                         Double blueLineValue, Integer color, boolean markZeroLanes, String colorScheme, int alpha) {
        super(context);
        this.context = context;
        histValues = histogramValues;
        lastHistValues = lastHistogramValues;
        // The animation clock starts in the constructor, not on the first draw, so a view that is
        // drawn late may show its bars already finished.
        this.blueLineValue = blueLineValue;

        //start time
        startTime = System.currentTimeMillis();
        this.color = color;
        this.markZeroLanes = markZeroLanes;
        this.colorScheme = colorScheme;
        this.alpha = alpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        //settings
        canvas.drawColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorFullyTransparent));

        Paint paint = new Paint();
        paint.setColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorHistogram));
        paint.setStyle(Paint.Style.FILL);

        Paint paintHint = new Paint();
        paintHint.setColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextHint));
        paintHint.setStyle(Paint.Style.FILL);
        paintHint.setAlpha(alpha);

        //animation
        long currentTime = System.currentTimeMillis();

        //diagram paramter
        long animationProgessInPercent = 100 * (currentTime - startTime) / animationDuration;
        // Long integer math is used here. For example, 50 ms elapsed gives 100*50/100 = 50
        // percent, and anything at or past 100 ms is capped at 100.
        if (animationProgessInPercent > 100) animationProgessInPercent = 100;

        int width = getWidth();
        int height = getHeight();
        //reduce hight
        double heightreduction = height * boarderTopBottom;
        // The border is truncated to an int before it is doubled. For example, a height of 400
        // gives a border of 10 and a drawing height of 380, so bars run between y = 10 and y =
        // 390.
        height -= (int) heightreduction * 2;

        //build new size if needed
        lastHistValues = adjustHistogramToMatchSize(histValues, lastHistValues);

        //draw the bins in the listed order
        int bins = histValues.size();


        //get the highest value of the histValues
        double highestValue = 0.0;
        // The largest current value is treated as full height. An empty or all-zero list falls
        // back to 1 so the division below stays finite.
        for (Double value : histValues) {
            if (value > highestValue) highestValue = value;
        }
        //scale down: avoid division by zero
        if (highestValue == 0.0) highestValue = 1;

        // The previous list is scaled by its own maximum, so bars animate between relative heights
        // rather than raw values.
        double highestValueLast = 0.0;
        for (Double value : lastHistValues) {
            if (value > highestValueLast) highestValueLast = value;
        }
        //scale down: avoid division by zero
        if (highestValueLast == 0.0) highestValueLast = 1;

        //get width of rectangles
        //space is width of bar
        //factor are times a bar is width of the empty space
        double factor = 1.5;
        int numerOfSpaces = bins - 1;
        for (int i = 0; i < bins; i++) {

            // width/(bins*2-1) is integer division, done before the factor is applied. For
            // example, a width of 390 with 20 bins gives 10*1.5 = 15 px bars and gaps of
            // (390-300)/19 ≈ 4.74 px. Bar i then starts at 19.74*i, so the last bar ends exactly
            // at 390.
            Double binWidth = width / (bins * 2 - 1) * factor;
            Double spaceWidthFloat = ((double) width - ((double) bins) * binWidth) / (double) numerOfSpaces;
            Double startOfBar = (binWidth + spaceWidthFloat) * i;
            Integer start = startOfBar.intValue();

            //get color
            if(colorScheme!=null) {
                // Zero bins get the theme histogram colour back. Other bins are coloured by their
                // value, and downloadColor divides the value by 4 before applying the upload
                // scale. The Paint is shared across bins, so a colour set here carries over to
                // later bins.
                ColorForSpeed colorForSpeed = new ColorForSpeed();

                //Null never change bar
                if (histValues.get(i).floatValue() == 0) {
                    paint.setColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorHistogram));

                }else{
                    if (colorScheme.equalsIgnoreCase("Download")) {
                        paint.setColor(colorForSpeed.downloadColor(histValues.get(i).floatValue()));
                    }
                    if (colorScheme.equalsIgnoreCase("Upload")) {
                        paint.setColor(colorForSpeed.uploadColor(histValues.get(i).floatValue()));
                    }
                }
            }

            //get bar width
            int barWidth = binWidth.intValue();

            //get the percent value compared to the maximum:
            Double binPercentFraction = 10000.0 * histValues.get(i) / highestValue;
            Double largeBinPercentFrictionLast = 10000.0 * lastHistValues.get(i) / highestValueLast;

            //set size
            int binHight = binPercentFraction.intValue() * height / 10000;
            // Heights are computed in hundredths of a percent and then truncated. For example, a
            // value of 5 with a maximum of 20 and a height of 380 gives 2500*380/10000 = 95 px.
            int lastBinHeight = largeBinPercentFrictionLast.intValue() * height / 10000;

            //calulate bin hight
            int binHightDifference = binHight - lastBinHeight;
            // This interpolates linearly. For example, going from 40 px to 95 px at 50 percent
            // progress gives 40 + 55*50/100 = 67 px.
            int currentBinHight = (int) (lastBinHeight + binHightDifference * animationProgessInPercent / 100);

            // A marked zero bin draws no bar, only a strip covering the bar plus half a gap on
            // each side. The strip is clamped to the view and spans the full view height, ignoring
            // the border. Every other bin is drawn with its bottom edge on the lower border.
            if (markZeroLanes && histValues.get(i).doubleValue() == 0.0){
                //paintHint
                int left = start - ((spaceWidthFloat.intValue() / 2) + 1);
                if(left<0) left = 0;
                int right = start + barWidth + spaceWidthFloat.intValue() / 2;
                if(right>getWidth()) right = getWidth();

                //draw
                drawHintBar(paintHint, canvas, left, 0, right, getHeight());

            } else {


                //correct for boarders save for size of boarders
                drawBar(paint, canvas, start, (int) heightreduction + height - currentBinHight, start + barWidth, height + (int) heightreduction);
            }

            //if time still needed start next drawing
            if ((currentTime - startTime) < animationDuration) {
                // This keeps requesting redraws only while the elapsed time is still inside the
                // animation window.
                postInvalidateDelayed(1000 / framesPerSecond);
            }
        }

        //draw blue line if required
        if (blueLineValue != null) {
            // The line uses the current bars' maximum. For example, 10 against a maximum of 20
            // with a height of 380 lies 190 px above the lower border, at y = 10+380-190 = 200. A
            // value above the maximum is drawn above the tallest bar.
            Double blueLinePercentFrictionLast = 10000.0 * blueLineValue / highestValue;

            int blueLineHight = blueLinePercentFrictionLast.intValue() * height / 10000;

            Paint paintLine = new Paint();
            //color:
            if (color != null) {
                // A colour given in the constructor overrides the theme's main colour for the
                // line.
                paintLine.setColor(color);
            } else {
                paintLine.setColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorMain));
            }
            paintLine.setStyle(Paint.Style.STROKE);
            paintLine.setStrokeWidth(3);

            //draw line
            canvas.drawLine(0, (int) heightreduction + height - blueLineHight, width, (int) heightreduction + height - blueLineHight, paintLine);
        }
    }

    /**
     * Bars have corners rounded with a 5 px radius in both directions.
     */
    private void drawBar(Paint paint, Canvas canvas, int left, int top, int right, int bottom) {

        RectF r = new RectF(left, top, right, bottom);

        canvas.drawRoundRect(r, 5, 5, paint);

    }

    /**
     * Hint strips are plain rectangles drawn with the translucent hint paint.
     */
    private void drawHintBar(Paint paint, Canvas canvas, int left, int top, int right, int bottom) {

        RectF r = new RectF(left, top, right, bottom);

        canvas.drawRect(r, paint);

    }

    /**
     * A shorter list is padded with zeros in place and returned as the same object, so the list
     * given to the constructor grows too. A null list becomes a new all-zero list of the reference
     * length. A longer list is left as it is, because onDraw only reads its first
     * histValues.size() entries.
     */
    private ArrayList<Double> adjustHistogramToMatchSize(ArrayList<Double> reference, ArrayList<Double> forAdjusting) {
        if (reference != null && forAdjusting != null) {
            if (reference.size() > forAdjusting.size()) {

                int difference = reference.size() - forAdjusting.size();
                for (int i = 0; i < difference; i++) {
                    forAdjusting.add(0.0);
                }
            }
        }else if(reference != null){
            //create new ArrayList;
            forAdjusting = new ArrayList<>();
            int targetSize = reference.size();
            for (int i = 0; i < targetSize; i++) {
                forAdjusting.add(0.0);
            }
        }
        return forAdjusting;
    }

    /**
     * Builds 20 sample values from efunction for shifts 1 to 20, and the upload series is each of
     * those divided by 3.
     */
    private ArrayList<Double> fakeHistogramValues( boolean upload){

        ArrayList<Double> hist = new ArrayList<>();;

        if (upload){

            hist.add(efunction(1)/3);
            hist.add(efunction(2)/3);
            hist.add(efunction(3)/3);
            hist.add(efunction(4)/3);
            hist.add(efunction(5)/3);
            hist.add(efunction(6)/3);
            hist.add(efunction(7)/3);
            hist.add(efunction(8)/3);
            hist.add(efunction(9)/3);
            hist.add(efunction(10)/3);
            hist.add(efunction(11)/3);
            hist.add(efunction(12)/3);
            hist.add(efunction(13)/3);
            hist.add(efunction(14)/3);
            hist.add(efunction(15)/3);
            hist.add(efunction(16)/3);
            hist.add(efunction(17)/3);
            hist.add(efunction(18)/3);
            hist.add(efunction(19)/3);
            hist.add(efunction(20)/3);

        }else{
            hist.add(efunction(1));
            hist.add(efunction(2));
            hist.add(efunction(3));
            hist.add(efunction(4));
            hist.add(efunction(5));
            hist.add(efunction(6));
            hist.add(efunction(7));
            hist.add(efunction(8));
            hist.add(efunction(9));
            hist.add(efunction(10));
            hist.add(efunction(11));
            hist.add(efunction(12));
            hist.add(efunction(13));
            hist.add(efunction(14));
            hist.add(efunction(15));
            hist.add(efunction(16));
            hist.add(efunction(17));
            hist.add(efunction(18));
            hist.add(efunction(19));
            hist.add(efunction(20));
        }

        return hist;
    }

    //functiong i will use to determine some test values
    private double efunction(double shift){

        double ymin = 0.1;
        double ymax = 25;
        double xmax = 2;
        double xmin = -1*xmax;
        double lineardependency = (ymax-ymin);

        // Shifts 1 to 20 map to x values from -2 up to 0. Shift 1 gives 24.9*(e^-2-e^-2)+0.1 =
        // 0.1, and shift 20 gives 24.9*(1-0.1353)+0.1 ≈ 21.63.
        double x = xmax*((shift-1)/19.0-1);

        return lineardependency*(Math.exp(x)-Math.exp(xmin))+ymin;
    }
}
