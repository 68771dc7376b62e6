/*
 * Builds the views for one analytics list row and computes the data map each row is drawn from.
 * typeSpecificData queries Analytics for a graph type, data type, SSID-or-type or symbol, and
 * period, then fills a HashMap whose keys ("Value", "Color", "DayGraphData", "ProgressGraphData",
 * "Ping" and so on) are the same keys graphView reads back when it inflates the row layout.
 * graphView picks a branch by "GraphType", fills the title texts, and adds a DrawHistogram or
 * DrawLineGraph to the graph container, or fills the statistics panel. The statistics branch also
 * shows five quality icons whose colours come from ping, download and upload thresholds. Tapping
 * an icon opens a dialog that explains its colours.
 */
package org.torvodor.analytics;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.torvodor.drawing.DrawHistogram;
import org.torvodor.drawing.DrawLineGraph;
import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedColors;

public class AnalyticsGraphView {

	/**
	 * Used to inflate layouts, read string resources, build the Analytics instance and create the
	 * quality dialogs, so it must be set before any other method runs.
	 */
	Context context;
	/**
	 * Source of every average, standard deviation, histogram and count that typeSpecificData puts
	 * into the map. It is created once in the constructor from the same context.
	 */
	Analytics analytics;
	/**
	 * Maps a ping or speed value to the text colour stored under "Color" and applied to the
	 * statistics values.
	 */
	SpeedColors speedColors = new SpeedColors();
	GetAttributes getAttributes = new GetAttributes();
	/**
	 * These icon references are shared by all rows. initializeInternetQualityImages overwrites
	 * them with the icons of the row being built, and setInternetQualityImageColor then colours
	 * whatever icons were stored last. Until the first statistics row is built they are null.
	 */
	ImageView iqEmail;
	ImageView iqBrowser;
	ImageView iqGame;
	ImageView iqStream;
	ImageView iqVideochat;
	
	/**
	 * Keeps the context first because the Analytics constructor on the next line reads
	 * this.context.
	 */
	public AnalyticsGraphView(Context context)
	{
		this.context=context;
		analytics=new Analytics(this.context);
	}
	


	/**
	 * Returns a newly inflated row for one map made by typeSpecificData. The passed convertView is
	 * always replaced, so no earlier view is reused. Each branch reads only its own keys. Values
	 * must have the cast types: "GraphType", "DataType", "Period" and "Value" must be Strings, and
	 * "Color" and "ValueNumber" must be Numbers, or a ClassCastException is thrown. A missing
	 * "GraphType" only hides the type title. An unknown "GraphType" leaves every part of the
	 * layout at its defaults.
	 */
	public View graphView(HashMap<String, Object> listItem, View convertView)
	{
		convertView=LayoutInflater.from(context).inflate(R.layout.analytics_graph, null);
        
        TextView networkTV=(TextView)convertView.findViewById(R.id.analytics_graph_title_network);
        ImageView symbol=(ImageView)convertView.findViewById(R.id.analytics_graph_title_symbol);
		// The network title and symbol are hidden in every case. No branch below makes them
		// visible again.
		networkTV.setVisibility(View.GONE);
        symbol.setVisibility(View.GONE);
        
        TextView dataTypeTV=(TextView)convertView.findViewById(R.id.analytics_graph_title_datatype);

		// A missing data type hides its title instead of leaving whatever text the layout holds.
		if(listItem.get("DataType")==null)
        	dataTypeTV.setVisibility(View.GONE);
		else
		{
			dataTypeTV.setVisibility(View.VISIBLE);
			dataTypeTV.setText((String)listItem.get("DataType"));
		}
		
		// Read once here because only the ProgressGraphTime branch uses it, to label the time
		// axis. A null period leaves those labels at their layout defaults.
		String period=null;
		if(listItem.get("Period")!=null)
			period=(String)listItem.get("Period");		
		
        TextView graphTypeTV=(TextView)convertView.findViewById(R.id.analytics_graph_title_type);
        TextView valueTV=(TextView)convertView.findViewById(R.id.analytics_graph_title_value);
       	LinearLayout graphLayout=(LinearLayout)convertView.findViewById(R.id.alalytics_GraphLayout);
        
        
        // Type names are matched ignoring case, so "daygraph" picks the same branch as "DayGraph".
        if(listItem.get("GraphType")==null)
        	graphTypeTV.setVisibility(View.GONE);
        else if(((String)listItem.get("GraphType")).equalsIgnoreCase("DayGraph"))
        {
        	graphTypeTV.setVisibility(View.VISIBLE);
        	graphTypeTV.setText(context.getResources().getString(R.string.AcrossTheDay));
        	
	        View label=convertView.findViewById(R.id.analytics_graph_24hlabel);
	        label.setVisibility(View.VISIBLE);
	        
	        // Numbers of any boxed type are accepted and widened, so an Integer count and a Double
	        // average both become a Double here. Both stay null when their key is absent.
	        Double valueNumber=null;
	        if(listItem.get("ValueNumber")!=null)
	        	valueNumber=((Number)listItem.get("ValueNumber")).doubleValue();
	        
	        Integer color=null;
	        if(listItem.get("Color")!=null)
	        	color=((Number)listItem.get("Color")).intValue();
	        
	        
	        // Without a "Value" string the value title is hidden. It is coloured only when "Color"
	        // is also present, otherwise it keeps the layout's text colour.
	        if(listItem.get("Value")==null)
	        	valueTV.setVisibility(View.GONE);
	        else
	        {	
	        	valueTV.setVisibility(View.VISIBLE);
	        	valueTV.setText((String)listItem.get("Value"));
		        
		        if(color!=null)
		        	valueTV.setTextColor(color);
	        }
        	
			
	        // Chooses what to draw. With no current or previous data the graph container is
	        // hidden. With only previous data that data is drawn and the update spinner is shown.
	        // With current data that data is drawn and no spinner is shown.
	        if(listItem.get("DayGraphData")==null)
	        {
	        	if(listItem.get("DayGraphDataOld")==null)
	        	{
		        	graphLayout.setVisibility(View.GONE);
	        	}
	        	else
	        	{
		        	graphLayout.setVisibility(View.VISIBLE);
		        	
					// Cleared before adding so that only one histogram is ever in the container.
					graphLayout.removeAllViews();
					
		        	// The second list passed to DrawHistogram must match the first in size, so a
		        	// list of zeros of the same length is built for it. For 24 old values this
		        	// gives 24 zeros.
		        	graphLayout.addView(new DrawHistogram(context,(ArrayList<Double>)listItem.get("DayGraphDataOld") , zeroHistogramValues(((ArrayList<Double>)listItem.get("DayGraphDataOld")).size()),  valueNumber,  color, true,  null,  70));

			        View updateSpinner=convertView.findViewById(R.id.alalytics_graph_update_spinner);
			        updateSpinner.setVisibility(View.VISIBLE);
	        	}
	        	
	        }
	        else
	        {
	        	graphLayout.setVisibility(View.VISIBLE);
	        	
	        	graphLayout.removeAllViews();
	        	
	        	// The previous list is passed as the second argument only when it has exactly as
	        	// many entries as the current one. Otherwise zeros of the current length are used,
	        	// so both lists passed always have equal sizes.
	        	if((listItem.get("DayGraphDataOld")!=null) && (((ArrayList<Double>)listItem.get("DayGraphData")).size()==((ArrayList<Double>)listItem.get("DayGraphDataOld")).size()))
					graphLayout.addView(new DrawHistogram(context,(ArrayList<Double>)listItem.get("DayGraphData") , (ArrayList<Double>)listItem.get("DayGraphDataOld"),  valueNumber,  color, true,  null,  70));
		        else
					graphLayout.addView(new DrawHistogram(context,(ArrayList<Double>)listItem.get("DayGraphData") , zeroHistogramValues(((ArrayList<Double>)listItem.get("DayGraphData")).size()),  valueNumber,  color, true,  null,  70));
		        
	        }
        }
        else if(((String)listItem.get("GraphType")).equalsIgnoreCase("SpeedHistogram"))
        {
        	graphTypeTV.setVisibility(View.VISIBLE);
        	graphTypeTV.setText(context.getResources().getString(R.string.SpeedHistogram));

	        // Shows the speed-axis label row. Each of its three texts is set only if its value was
	        // supplied.
	        View label=convertView.findViewById(R.id.analytics_graph_speed_label);
	        label.setVisibility(View.VISIBLE);
	        
			if(listItem.get("ValueStart")!=null)
			{
			    TextView startLabel=(TextView)convertView.findViewById(R.id.analytics_graph_speed_label_start);
				// "%.1f" needs a floating-point value such as a Double; a boxed Integer here would
				// make String.format throw. For example, 12.345 is shown as "12.3".
				startLabel.setText(String.format("%.1f",listItem.get("ValueStart")));
			}

			if(listItem.get("ValueMid")!=null)
			{
			    TextView middleLabel=(TextView)convertView.findViewById(R.id.analytics_graph_speed_label_middle);
				middleLabel.setText(String.format("%.1f",listItem.get("ValueMid")));
			}
			
	        if(listItem.get("ValueEnd")!=null)
			{
			    TextView endLabel=(TextView)convertView.findViewById(R.id.analytics_graph_speed_label_end);
				endLabel.setText(String.format("%.1f",listItem.get("ValueEnd")));
			}

	        
	        Double valueNumber=null;
	        if(listItem.get("ValueNumber")!=null)
	        	valueNumber=((Number)listItem.get("ValueNumber")).doubleValue();
	        
	        Integer color=null;
	        if(listItem.get("Color")!=null)
	        	color=((Number)listItem.get("Color")).intValue();
	        
	        
	        if(listItem.get("Value")==null)
	        	valueTV.setVisibility(View.GONE);
	        else
	        {	
	        	valueTV.setVisibility(View.VISIBLE);
	        	valueTV.setText((String)listItem.get("Value"));
		        
		        if(color!=null)
		        	valueTV.setTextColor(color);
	        }
        	
			
	        // The same current, previous and zero fallback as the day graph. Here the value number
	        // and colour are not passed to DrawHistogram; nulls and 0 are passed in their places.
	        if(listItem.get("SpeedHistogramData")==null)
	        {
	        	if(listItem.get("SpeedHistogramDataOld")==null)
	        	{
		        	graphLayout.setVisibility(View.GONE);
	        	}
	        	else
	        	{
		        	graphLayout.setVisibility(View.VISIBLE);
		        	
					graphLayout.removeAllViews();
					
		        	graphLayout.addView(new DrawHistogram(context,(ArrayList<Double>)listItem.get("SpeedHistogramDataOld") , zeroHistogramValues(((ArrayList<Double>)listItem.get("SpeedHistogramDataOld")).size()),  null, null,  true,  null,  0));

			        View updateSpinner=convertView.findViewById(R.id.alalytics_graph_update_spinner);
			        updateSpinner.setVisibility(View.VISIBLE);
	        	}
	        	
	        }
	        else
	        {
	        	graphLayout.setVisibility(View.VISIBLE);
	        	
	        	graphLayout.removeAllViews();
	        	
	        	if(	(listItem.get("SpeedHistogramDataOld")!=null) &&

		        	(((ArrayList<Double>)listItem.get("SpeedHistogramData")).size()==((ArrayList<Double>)listItem.get("SpeedHistogramDataOld")).size()) )
	        	{
					graphLayout.addView(new DrawHistogram(context,(ArrayList<Double>)listItem.get("SpeedHistogramData") , (ArrayList<Double>)listItem.get("SpeedHistogramDataOld"),  null,  null,  true,  null,  0));
	        	}
		        else
					graphLayout.addView(new DrawHistogram(context,(ArrayList<Double>)listItem.get("SpeedHistogramData") , zeroHistogramValues(((ArrayList<Double>)listItem.get("SpeedHistogramData")).size()), null,  null,  true,  null,  0));
		        
	        }
        }
        else if(((String)listItem.get("GraphType")).equalsIgnoreCase("ProgressGraphTime"))
        {
        	// ProgressGraphTime labels the x axis by walking a Calendar backwards from now. Each
        	// step is relative to the previous step, not to now.
        	graphTypeTV.setVisibility(View.VISIBLE);
        	graphTypeTV.setText(context.getResources().getString(R.string.Time));

        	if(period!=null)
        	{
        		if(period.equalsIgnoreCase("Year"))
        		{
        	        View label=convertView.findViewById(R.id.analytics_graph_progress_label_year);
        	        label.setVisibility(View.VISIBLE);
        	        
    				Locale locale=Locale.getDefault();
    				Calendar calendar=Calendar.getInstance();
    				
    			    TextView currentMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_current);
					// Style 1 is Calendar.SHORT, so the label is the short month name in the
					// default locale.
					currentMonthTV.setText(calendar.getDisplayName(Calendar.MONTH, 1, locale));
					
					// Offsets add up to 3, 8 and 11 months before now. Starting in December, the
					// labels read from current to first as Dec, Sep, Apr, Jan.
					calendar.add(Calendar.MONTH, -3);
					
    			    TextView ninethMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_nineth);
    			    ninethMonthTV.setText(calendar.getDisplayName(Calendar.MONTH, 1, locale));

    			    calendar.add(Calendar.MONTH, -5);
    			    
    			    TextView fourthMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_fourth);
    			    fourthMonthTV.setText(calendar.getDisplayName(Calendar.MONTH, 1, locale));

    			    calendar.add(Calendar.MONTH, -3);
    			    
    			    TextView firstMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_first);
    			    firstMonthTV.setText(calendar.getDisplayName(Calendar.MONTH, 1, locale));
        		}
        		else if(period.equalsIgnoreCase("Month"))
        		{
        	        View label=convertView.findViewById(R.id.analytics_graph_progress_label_year);
        	        label.setVisibility(View.VISIBLE);
        	        
    				Locale locale=Locale.getDefault();
    				Calendar calendar=Calendar.getInstance();

    			    TextView currentMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_current);
					// Day steps add up to 8, 21 and 29 days back. On the 30th of a month the
					// labels are 30, 22 and 9, and the first label reads "1" followed by the short
					// month name. The first label alone carries the month because its date may
					// fall in the previous month.
					currentMonthTV.setText(""+(calendar.get(Calendar.DAY_OF_MONTH)));

					calendar.add(Calendar.DAY_OF_MONTH, -8);

    			    TextView ninethMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_nineth);
    			    ninethMonthTV.setText(""+(calendar.get(Calendar.DAY_OF_MONTH)));

    			    calendar.add(Calendar.DAY_OF_MONTH, -13);
 
    			    TextView fourthMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_fourth);
    			    fourthMonthTV.setText(""+(calendar.get(Calendar.DAY_OF_MONTH)));
    			    
    			    calendar.add(Calendar.DAY_OF_MONTH, -8);

    			    TextView firstMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_first);
    			    firstMonthTV.setText(calendar.get(Calendar.DAY_OF_MONTH)+" "+calendar.getDisplayName(Calendar.MONTH, 1, locale));

        		}
        		else if(period.equalsIgnoreCase("Week"))
        		{
        	        View label=convertView.findViewById(R.id.analytics_graph_progress_label_year);
        	        label.setVisibility(View.VISIBLE);
        	        
    				Locale locale=Locale.getDefault();
    				Calendar calendar=Calendar.getInstance();

    			    TextView currentMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_current);
					// The week layout uses only three labels: the middle-right one is hidden. On
					// the 10th the labels read 10, 7 and "4" with the month.
					currentMonthTV.setText(""+(calendar.get(Calendar.DAY_OF_MONTH)));

    			    TextView ninethMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_nineth);
    			    ninethMonthTV.setVisibility(View.GONE);

    			    calendar.add(Calendar.DAY_OF_MONTH, -3);
 
    			    TextView fourthMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_fourth);
    			    fourthMonthTV.setText(""+(calendar.get(Calendar.DAY_OF_MONTH)));
    			    
    			    calendar.add(Calendar.DAY_OF_MONTH, -3);

    			    TextView firstMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_first);
    			    firstMonthTV.setText(calendar.get(Calendar.DAY_OF_MONTH)+" "+calendar.getDisplayName(Calendar.MONTH, 1, locale));

        		}
        		else if(period.equalsIgnoreCase("Day"))
        		{
        	        View label=convertView.findViewById(R.id.analytics_graph_progress_label_year);
        	        label.setVisibility(View.VISIBLE);
        	        
    				Locale locale=Locale.getDefault();
    				Calendar calendar=Calendar.getInstance();

    			    TextView currentMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_current);
					// Hour steps add up to 6, 16 and 23 hours back and wrap past midnight. At 14h
					// the labels read 14h, 8h, 22h and 15h.
					currentMonthTV.setText(""+(calendar.get(Calendar.HOUR_OF_DAY))+"h");

					calendar.add(Calendar.HOUR_OF_DAY, -6);

    			    TextView ninethMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_nineth);
    			    ninethMonthTV.setText(""+(calendar.get(Calendar.HOUR_OF_DAY))+"h");

    			    calendar.add(Calendar.HOUR_OF_DAY, -10);
 
    			    TextView fourthMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_fourth);
    			    fourthMonthTV.setText(""+(calendar.get(Calendar.HOUR_OF_DAY))+"h");
    			    
    			    calendar.add(Calendar.HOUR_OF_DAY, -7);

    			    TextView firstMonthTV=(TextView)convertView.findViewById(R.id.analytics_graph_progress_label_first);
    			    firstMonthTV.setText(""+(calendar.get(Calendar.HOUR_OF_DAY))+"h");
        		}
        	}


	        Double valueNumber=null;
	        if(listItem.get("ValueNumber")!=null)
	        	valueNumber=((Number)listItem.get("ValueNumber")).doubleValue();
	        
	        Integer color=null;
	        if(listItem.get("Color")!=null)
	        	color=((Number)listItem.get("Color")).intValue();
	        
	        if(listItem.get("Value")==null)
	        	valueTV.setVisibility(View.GONE);
	        else
	        {	
	        	valueTV.setVisibility(View.VISIBLE);
	        	valueTV.setText((String)listItem.get("Value"));
		        
		        if(color!=null)
		        	valueTV.setTextColor(color);
	        }
        	
			
	        // Unlike the histogram branches, the update spinner is also shown when both the
	        // current and previous lists are missing, while the graph itself stays hidden.
	        if(listItem.get("ProgressGraphData")==null)
	        {
	        	if(listItem.get("ProgressGraphDataOld")==null)
	        	{
	        		graphLayout.setVisibility(View.GONE);
	        		
			        View updateSpinner=convertView.findViewById(R.id.alalytics_graph_update_spinner);
			        updateSpinner.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
		        	graphLayout.setVisibility(View.VISIBLE);
		        	
					graphLayout.removeAllViews();
					
			        // The colour may be null here when the map has no "Color" key; it is passed to
			        // DrawLineGraph as it is.
			        graphLayout.addView(new DrawLineGraph(context, (ArrayList<HashMap<String, Object>>)listItem.get("ProgressGraphDataOld"), color));

			        View updateSpinner=convertView.findViewById(R.id.alalytics_graph_update_spinner);
			        updateSpinner.setVisibility(View.VISIBLE);
	        	}
	        	
	        }
	        else
	        {
	        	graphLayout.setVisibility(View.VISIBLE);
	        	
	        	graphLayout.removeAllViews();
	        	
				graphLayout.addView(new DrawLineGraph(context, (ArrayList<HashMap<String, Object>>)listItem.get("ProgressGraphData"), color));
	        }
        }
        else if(((String)listItem.get("GraphType")).equalsIgnoreCase("ProgressGraphTests"))
        {
        	// The test-count graph uses the speed label row as an x axis that counts tests. The
        	// start label is "1", the middle is the rounded-up half of the count, and the end is
        	// the count.
        	graphTypeTV.setVisibility(View.VISIBLE);
        	graphTypeTV.setText(context.getResources().getString(R.string.Tests));
        	
	        Integer color=null;
	        if(listItem.get("Color")!=null)
	        	color=((Number)listItem.get("Color")).intValue();
	        
	        if(listItem.get("Value")==null)
	        	valueTV.setVisibility(View.GONE);
	        else
	        {	
	        	valueTV.setVisibility(View.VISIBLE);
	        	valueTV.setText((String)listItem.get("Value"));
		        
		        if(color!=null)
		        	valueTV.setTextColor(color);
	        }
        	
			
	        View label=convertView.findViewById(R.id.analytics_graph_speed_label);
	        label.setVisibility(View.VISIBLE);

	        TextView startLabel=(TextView)convertView.findViewById(R.id.analytics_graph_speed_label_start);
			startLabel.setText("1");
	        TextView middleLabel=(TextView)convertView.findViewById(R.id.analytics_graph_speed_label_middle);

	        TextView endLabel=(TextView)convertView.findViewById(R.id.analytics_graph_speed_label_end);


	        if(listItem.get("ProgressGraphData")==null)
	        {
	        	if(listItem.get("ProgressGraphDataOld")==null)
	        	{
	        		graphLayout.setVisibility(View.GONE);
	        		
			        View updateSpinner=convertView.findViewById(R.id.alalytics_graph_update_spinner);
			        updateSpinner.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
		        	graphLayout.setVisibility(View.VISIBLE);
		        	
					graphLayout.removeAllViews();
					
					ArrayList<HashMap<String, Object>> progressGraphDataOld=(ArrayList<HashMap<String, Object>>)listItem.get("ProgressGraphDataOld");

					// In this branch the line graph is drawn only when a colour is present.
					// Without one the container is shown but stays empty, while the labels are
					// still set.
					if(color!=null)
						graphLayout.addView(new DrawLineGraph(context, progressGraphDataOld, color));
					
			        View updateSpinner=convertView.findViewById(R.id.alalytics_graph_update_spinner);
			        updateSpinner.setVisibility(View.VISIBLE);	        	


					// Integer division rounds the half up for odd counts: for 5 points the labels
					// read 1, 3, 5, and for 4 points they read 1, 2, 4.
					middleLabel.setText(String.format("%d", (progressGraphDataOld.size()+1)/2));
					endLabel.setText(String.format("%d", progressGraphDataOld.size()));

					
					// Later checks replace the general labels. An empty list blanks all three.
					// Three or four points whose first entry has no "yValue" get fixed middle
					// texts, "1" or "1 … 2", and blank ends.
					if(progressGraphDataOld.size()==0)
					{
						startLabel.setText("");
						middleLabel.setText("");
						endLabel.setText("");
					}
					else if((progressGraphDataOld.size()==3) && (progressGraphDataOld.get(0).get("yValue")==null))
					{
						startLabel.setText("");
						middleLabel.setText("1");
						endLabel.setText("");
					}
					else if((progressGraphDataOld.size()==4) && (progressGraphDataOld.get(0).get("yValue")==null))
					{
						startLabel.setText("");
						middleLabel.setText("1                              2");
						endLabel.setText("");
					}
	        	}
	        	
	        }
	        else
	        {
	        	graphLayout.setVisibility(View.VISIBLE);
	        	
	        	graphLayout.removeAllViews();
	        	
	        	ArrayList<HashMap<String, Object>> progressGraphData=(ArrayList<HashMap<String, Object>>)listItem.get("ProgressGraphData");
	        	
				if(color!=null)
					graphLayout.addView(new DrawLineGraph(context, (ArrayList<HashMap<String, Object>>)listItem.get("ProgressGraphData"), color));


				// Same labelling as for the previous data above, applied to the current list.
				middleLabel.setText(String.format("%d", (progressGraphData.size()+1)/2));
				endLabel.setText(String.format("%d", progressGraphData.size()));

				
				if(progressGraphData.size()==0)
				{
					startLabel.setText("");
					middleLabel.setText("");
					endLabel.setText("");
				}
				else if((progressGraphData.size()==3) && (progressGraphData.get(0).get("yValue")==null))
				{
					startLabel.setText("");
					middleLabel.setText("1");
					endLabel.setText("");
				}
				else if((progressGraphData.size()==4) && (progressGraphData.get(0).get("yValue")==null))
				{
					startLabel.setText("");
					middleLabel.setText("1                              2");
					endLabel.setText("");
				}
	        }
        }
        else if(((String)listItem.get("GraphType")).equalsIgnoreCase("Statistics"))
        {
          	// Statistics shows no graph. It hides the graph area and its separator, shows the
          	// statistics panel, and hides the 24-hour label.
          	graphTypeTV.setVisibility(View.VISIBLE);
        	graphTypeTV.setText(context.getResources().getString(R.string.AverageValues));

	        View graphLayoutMaster=convertView.findViewById(R.id.alalytics_GraphLayoutMaster);
	    	graphLayoutMaster.setVisibility(View.GONE);

	        View graphLayoutSeparator=convertView.findViewById(R.id.alalytics_GraphLayoutSeparator);
	    	graphLayoutSeparator.setVisibility(View.GONE);

	        View analytics_graph_statistics=convertView.findViewById(R.id.analytics_graph_statistics);
	    	analytics_graph_statistics.setVisibility(View.VISIBLE);
	    	
	    	View label=convertView.findViewById(R.id.analytics_graph_24hlabel);
	    	label.setVisibility(View.GONE);
	    	
	        if(listItem.get("Value")==null)
	        	valueTV.setVisibility(View.GONE);
	        else
	        {	
	        	valueTV.setVisibility(View.VISIBLE);
	        	
	        	// The test count is shown with a "#" prefix and is never coloured.
	        	valueTV.setText("#"+(String)listItem.get("Value"));
	        }
	        
	        
	        TextView pingValue=(TextView)convertView.findViewById(R.id.analytics_graph_TextViewPingSpeed);
	        
	        if(listItem.get("Ping")!=null)
	        {	
	        	// Both values are formatted with "%.0f", so they must be floating-point values.
	        	// Each value text is filled and shown only when its key is present, otherwise it
	        	// keeps its layout state.
	        	pingValue.setText(String.format("%.0f ± %.0f", listItem.get("Ping"), listItem.get("PingError")));
		        pingValue.setTextColor(speedColors.pingColor(((Number)listItem.get("Ping")).doubleValue()));
		        pingValue.setVisibility(View.VISIBLE);

	        }

	        
	        TextView downloadValue=(TextView)convertView.findViewById(R.id.analytics_graph_TextViewDSpeed);
	        
	        if(listItem.get("Download")!=null)
	        {	

	        	// Speeds get two decimals: 12.345 with error 1.2 is shown as "12.35 ± 1.20".
	        	downloadValue.setText(String.format("%.2f ± %.2f", listItem.get("Download"), listItem.get("DownloadError")));
		        downloadValue.setTextColor(speedColors.downloadSpeedColor(((Number)listItem.get("Download")).doubleValue()));
		        downloadValue.setVisibility(View.VISIBLE);

	        }
	        
	        TextView uploadValue=(TextView)convertView.findViewById(R.id.analytics_graph_TextViewUSpeed);

	        if(listItem.get("Upload")!=null)
	        {	
	        	uploadValue.setText(String.format("%.2f ± %.2f", listItem.get("Upload"), listItem.get("UploadError")));
		        uploadValue.setTextColor(speedColors.uploadSpeedColor(((Number)listItem.get("Upload")).doubleValue()));
		        uploadValue.setVisibility(View.VISIBLE);
	        }

	        // The icons are made visible and coloured only when all three averages exist, because
	        // every icon rule needs several of them.
	        if((listItem.get("Ping")!=null) && (listItem.get("Download")!=null) && (listItem.get("Upload")!=null))
	        {
	    		// Must come before the colouring call, which works on the icon fields this call
	    		// assigns.
	    		initializeInternetQualityImages(convertView);
	    		
	        	setInternetQualityImageColor(
	        			((Number)listItem.get("Ping")).doubleValue(),
	        			((Number)listItem.get("Download")).doubleValue(),
	        			((Number)listItem.get("Upload")).doubleValue());        	
	        }
        	
	        // typeSpecificData always puts "Updated", so the statistics spinner shows only for a
	        // map that did not come from it.
	        if(listItem.get("Updated")==null)
	        {
		        View updateSpinner=convertView.findViewById(R.id.alalytics_graph_update_spinner_statistics);
		        updateSpinner.setVisibility(View.VISIBLE);
	        }
        }		

        
        return convertView;
	}

	/**
	 * Returns a list of the given number of 0.0 entries, such as [0.0, 0.0, 0.0] for 3. Zero or a
	 * negative count gives an empty list.
	 */
	private ArrayList<Double> zeroHistogramValues (int elements)
	{
		ArrayList<Double> returnList=new ArrayList<Double>();
		
		for(int counter=0; counter < elements; counter++)
		{
			returnList.add(0.0);
		}
		
		return returnList;
	}
	
	/**
	 * Builds the map graphView reads for the same graphType. Each branch needs ssidOrType or
	 * symbol, plus the period, and a dataType for every type except Statistics. When these are
	 * missing, or the analysis returns too little, the map holds only "Updated". Every query
	 * covers from startTimeFromPeriod(period) to endTimeFromPeriod(period).
	 */
	public HashMap<String, Object> typeSpecificData(String graphType, String dataType, String ssidOrType, String symbol, String period)
	{
		HashMap<String, Object> returnHashmap=new HashMap<String, Object>();
		// Either identifier is enough. Both are still passed on to each Analytics call, which
		// receives one null when only one is given.
		boolean ssidOrTypeOrSymbol=false;	
		
		if(ssidOrType!=null)
			ssidOrTypeOrSymbol=true;
		else if(symbol!=null)
			ssidOrTypeOrSymbol=true;

		
		
		// Graph which shows a Histogram with the speed tests per hour of the day
		if((graphType!=null) && (graphType.equalsIgnoreCase("DayGraph")))
		{
			if(ssidOrTypeOrSymbol && dataType!=null && period!=null)
			{
				// The average sets both the display text and the colour. "Ping" is shown in whole
				// milliseconds, and any other data type is shown in Mbps with two decimals.
				double value=analytics.averageHistoricalSpeed(ssidOrType, symbol, dataType, startTimeFromPeriod(period), endTimeFromPeriod(period) );
				String valueString;
				
				if(dataType.equalsIgnoreCase("Ping"))
				{
					valueString=String.format("%.0f ms",value);
					returnHashmap.put("Color",speedColors.pingColor(value));
				}
				else
				{
					valueString=String.format("%.2f Mbps",value);
					
					// Only "Download" gets the download colour. Any other non-ping data type,
					// including unknown ones, is coloured by the upload scale.
					if(dataType.equalsIgnoreCase("Download"))
						returnHashmap.put("Color",speedColors.downloadSpeedColor(value));
					else
						returnHashmap.put("Color",speedColors.uploadSpeedColor(value));

				}							

				returnHashmap.put("ValueNumber",value);
				returnHashmap.put("Value",valueString);

				
				ArrayList<Double> histogramList = analytics.getDayDistributionHistogramForSSIDAndType(ssidOrType, symbol, dataType, startTimeFromPeriod(period), endTimeFromPeriod(period));
					
				// The same list is stored as both current and previous data. The sizes then match
				// in graphView, so the list itself is passed as its own second argument.
				returnHashmap.put("DayGraphData", histogramList);
				returnHashmap.put("DayGraphDataOld", histogramList);
			}
			
		}

		// Graph which shows a Histogram with the speed tests per speed value
		else if((graphType!=null) && (graphType.equalsIgnoreCase("SpeedHistogram")))
		{

			if(ssidOrTypeOrSymbol && dataType!=null && period!=null)
			{
				double value=analytics.averageHistoricalSpeed(ssidOrType, symbol, dataType, startTimeFromPeriod(period), endTimeFromPeriod(period) );
				String valueString;
				
				if(dataType.equalsIgnoreCase("Ping"))
				{
					valueString=String.format("%.0f ms",value);
					returnHashmap.put("Color",speedColors.pingColor(value));
				}
				else
				{
					valueString=String.format("%.2f Mbps",value);
					
					if(dataType.equalsIgnoreCase("Download"))
						returnHashmap.put("Color",speedColors.downloadSpeedColor(value));
					else
						returnHashmap.put("Color",speedColors.uploadSpeedColor(value));

				}							

				returnHashmap.put("ValueNumber",value);
				returnHashmap.put("Value",valueString);
				
				
				// The speed histogram comes back as a map. Its three axis values are copied under
				// the same keys graphView reads, and its "Histogram" list is stored as both
				// current and previous data.
				HashMap<String, Object> histogramMap = analytics.getSpeedHistogramForSSIDAndType(ssidOrType, symbol, dataType, startTimeFromPeriod(period), endTimeFromPeriod(period));
					
				returnHashmap.put("ValueStart",histogramMap.get("ValueStart"));
				returnHashmap.put("ValueMid",histogramMap.get("ValueMid"));
				returnHashmap.put("ValueEnd",histogramMap.get("ValueEnd"));
				
				ArrayList<Double> histogramList = (ArrayList<Double>) histogramMap.get("Histogram");
				
				returnHashmap.put("SpeedHistogramData", histogramList);
				returnHashmap.put("SpeedHistogramDataOld", histogramList);
			}
		}
		
		
		// Graph which shows the progress of the averaged values over time
		else if((graphType!=null) && (graphType.equalsIgnoreCase("ProgressGraphTime")))
		{
			if(ssidOrTypeOrSymbol && dataType!=null && period!=null)
			{
				// The period string is passed as the last argument here, while the tests graph
				// passes null in that place.
				ArrayList<HashMap<String, Object>> averagedProgressLineGraph=analytics.getAveragedProgressLineGraphValuesForSSIDAndType(ssidOrType, symbol, dataType, startTimeFromPeriod(period), endTimeFromPeriod(period), period);

			
				// Needs more than two points. With fewer, or a null result, no value, colour or
				// graph data is stored.
				if((averagedProgressLineGraph!=null) && (averagedProgressLineGraph.size() > 2))
				{
					// The displayed value is the yValue of the point with the largest xValue.
					// Points missing either value are skipped. Because highestX starts at 0, only
					// positive xValues count, and if none qualify the value stays 0. For x 10, 30,
					// 20 with y 1.0, 3.0, 2.0 the value is 3.0.
					double value=0;
					Long highestX=0L;
					for(HashMap<String, Object> element: averagedProgressLineGraph)
						if((element.get("yValue")!=null) && (element.get("xValue")!=null)  && (((Number) element.get("xValue")).longValue() > highestX) )
						{
							value = ((Number) element.get("yValue")).doubleValue();
							highestX = ((Number) element.get("xValue")).longValue();
						}
						
					String valueString;
					
					if(dataType.equalsIgnoreCase("Ping"))
					{
						valueString=String.format("%.0f ms",value);
						returnHashmap.put("Color",speedColors.pingColor(value));
					}
					else
					{
						valueString=String.format("%.2f Mbps",value);
						
						if(dataType.equalsIgnoreCase("Download"))
							returnHashmap.put("Color",speedColors.downloadSpeedColor(value));
						else
							returnHashmap.put("Color",speedColors.uploadSpeedColor(value));

					}							

					returnHashmap.put("ValueNumber",value);
					returnHashmap.put("Value",valueString);
					
					returnHashmap.put("ProgressGraphData", averagedProgressLineGraph);
					returnHashmap.put("ProgressGraphDataOld", averagedProgressLineGraph);

				}
			}
		}
		
		// Show line graph with speed tests in SSID as X axis
		else if((graphType!=null) && (graphType.equalsIgnoreCase("ProgressGraphTests")))
		{
			if(ssidOrTypeOrSymbol && dataType!=null && period!=null)
			{
				ArrayList<HashMap<String, Object>> averagedProgressLineGraph=analytics.getAveragedProgressLineGraphValuesForSSIDAndType(ssidOrType, symbol, dataType, startTimeFromPeriod(period), endTimeFromPeriod(period), null);

			
				// Any non-empty list is accepted here, unlike the time graph, which needs three or
				// more points.
				if((averagedProgressLineGraph!=null) && (averagedProgressLineGraph.size() > 0))
				{
					double value=0;
					Long highestX=0L;
					for(HashMap<String, Object> element: averagedProgressLineGraph)
						if((element.get("yValue")!=null) && (element.get("xValue")!=null)  && (((Number) element.get("xValue")).longValue() > highestX) )
						{
							value = ((Number) element.get("yValue")).doubleValue();
							highestX = ((Number) element.get("xValue")).longValue();
						}
						
					String valueString;
					
					if(dataType.equalsIgnoreCase("Ping"))
					{
						valueString=String.format("%.0f ms",value);
						returnHashmap.put("Color",speedColors.pingColor(value));
					}
					else
					{
						valueString=String.format("%.2f Mbps",value);
						
						if(dataType.equalsIgnoreCase("Download"))
							returnHashmap.put("Color",speedColors.downloadSpeedColor(value));
						else
							returnHashmap.put("Color",speedColors.uploadSpeedColor(value));

					}							

					returnHashmap.put("ValueNumber",value);
					returnHashmap.put("Value",valueString);
					
					returnHashmap.put("ProgressGraphData", averagedProgressLineGraph);
					returnHashmap.put("ProgressGraphDataOld", averagedProgressLineGraph);

				}
				else if((averagedProgressLineGraph!=null)) //If there are no results, but still the analysis has run, do a "0"
				{
					returnHashmap.put("Color",speedColors.uploadSpeedColor(0));
					
					returnHashmap.put("ValueNumber",0);
					returnHashmap.put("Value","0");
					
					returnHashmap.put("ProgressGraphData", averagedProgressLineGraph);
					returnHashmap.put("ProgressGraphDataOld", averagedProgressLineGraph);

				}
			}
		}

		// Average values with their standard deviations and the number of speed tests
		else if((graphType!=null) && (graphType.equalsIgnoreCase("Statistics")))
		{
			// Statistics ignores dataType and queries all three measures.
			if(ssidOrTypeOrSymbol && period!=null)
			{
				Double ping=analytics.averageHistoricalSpeed(ssidOrType, symbol, "Ping", startTimeFromPeriod(period), endTimeFromPeriod(period));
				Double download=analytics.averageHistoricalSpeed(ssidOrType, symbol, "Download", startTimeFromPeriod(period), endTimeFromPeriod(period));
				Double upload=analytics.averageHistoricalSpeed(ssidOrType, symbol, "Upload", startTimeFromPeriod(period), endTimeFromPeriod(period));
				
				Double pingError=analytics.standardDeviationHistoricalSpeed(ssidOrType, symbol, "Ping", startTimeFromPeriod(period), endTimeFromPeriod(period));
				Double downloadError=analytics.standardDeviationHistoricalSpeed(ssidOrType, symbol, "Download", startTimeFromPeriod(period), endTimeFromPeriod(period));
				Double uploadError=analytics.standardDeviationHistoricalSpeed(ssidOrType, symbol, "Upload", startTimeFromPeriod(period), endTimeFromPeriod(period));

				// The count query runs twice, once for the number and once for its text.
				returnHashmap.put("ValueNumber",analytics.numberOfSpeedTestsInPeriod(ssidOrType, symbol, startTimeFromPeriod(period), endTimeFromPeriod(period)));
				returnHashmap.put("Value",""+analytics.numberOfSpeedTestsInPeriod(ssidOrType, symbol, startTimeFromPeriod(period), endTimeFromPeriod(period)));

				returnHashmap.put("Ping", ping);
				returnHashmap.put("Download", download);
				returnHashmap.put("Upload", upload);
				
				returnHashmap.put("PingError", pingError);
				returnHashmap.put("DownloadError", downloadError);
				returnHashmap.put("UploadError", uploadError);
			}
		}
		
		
		// Set on every return path, including when no branch filled anything, so graphView hides
		// the statistics spinner for any map built here.
		returnHashmap.put("Updated", true);
		
		return returnHashmap;
	}
	
	/**
	 * Returns now minus the period length in milliseconds: 86400000 is 24 × 3600 × 1000, a week is
	 * seven times that, a month is 30 days (2592000000), and a year is 365 days. A null or
	 * unrecognised period returns 0, so the query starts at the epoch and covers all history.
	 */
	private long startTimeFromPeriod(String period)
	{
		long startTime=0;
		if(period!=null)
		{
			if(period.equalsIgnoreCase("Day"))
				startTime=System.currentTimeMillis()-86400000;	//One Day
			else if(period.equalsIgnoreCase("Week"))
				startTime=System.currentTimeMillis()-604800000;	//One Week
			else if(period.equalsIgnoreCase("Month"))
				startTime=System.currentTimeMillis()-2592000000L;	//One Month
			else if(period.equalsIgnoreCase("Year"))
				startTime=System.currentTimeMillis()-31536000000L;	//One Year

		}
			
		return startTime;
	}

	
	/**
	 * Every query is open-ended: Long.MAX_VALUE is returned for any period, so results are never
	 * cut off at the top.
	 */
	private long endTimeFromPeriod(String period)
	{
		return Long.MAX_VALUE;
	}	
	
	/**
	 * Finds the five quality icons in the given row, makes them visible, and gives each a click
	 * listener. Each listener opens the dialog for its own type string, which must match a string
	 * checked in internetQualityDialog.
	 */
	private void initializeInternetQualityImages(View rootView)
	{
		iqEmail=(ImageView)rootView.findViewById(R.id.internet_quality_email);
		iqEmail.setVisibility(View.VISIBLE);
		iqEmail.setOnClickListener(new View.OnClickListener() {
		     @Override 
		     public void onClick(View v) {
		   	  
		    	 internetQualityDialog("email");
		     }
		});
		
		iqBrowser=(ImageView)rootView.findViewById(R.id.internet_quality_browser);
		iqBrowser.setVisibility(View.VISIBLE);
		iqBrowser.setOnClickListener(new View.OnClickListener() {
		     @Override 
		     public void onClick(View v) {
		   	  
		    	 internetQualityDialog("browser");
		     }
		});

		iqGame=(ImageView)rootView.findViewById(R.id.internet_quality_game);
		iqGame.setVisibility(View.VISIBLE);
		iqGame.setOnClickListener(new View.OnClickListener() {
		     @Override 
		     public void onClick(View v) {
		   	  
		    	 internetQualityDialog("game");
		     }
		});

		iqStream=(ImageView)rootView.findViewById(R.id.internet_quality_stream);
		iqStream.setVisibility(View.VISIBLE);
		iqStream.setOnClickListener(new View.OnClickListener() {
		     @Override 
		     public void onClick(View v) {
		   	  
		    	 internetQualityDialog("stream");
		     }
		});

		iqVideochat=(ImageView)rootView.findViewById(R.id.internet_quality_videochat);
		iqVideochat.setVisibility(View.VISIBLE);
		iqVideochat.setOnClickListener(new View.OnClickListener() {
		     @Override 
		     public void onClick(View v) {
		   	  
		    	 internetQualityDialog("videochat");
		     }
		});
	}
	
	/**
	 * Each icon is green, orange or red. The green condition is tested first and red is the
	 * fallback. Ping is compared as an upper bound and the speeds as lower bounds. With ping 150,
	 * download 6 and upload 0.8: email is orange, browser green, game orange, stream orange, and
	 * videochat red, because its orange level needs upload ≥ 1.0.
	 */
	private void setInternetQualityImageColor(double ping, double download, double upload)
	{
    	if(iqEmail!=null)
    	{
	    	// Email ignores ping and uses only the two speeds.
	    	if((download>=5.0) && (upload>=1.0))
	    		iqEmail.setImageResource(R.drawable.internet_quality_email_green);
	    	else if((download>=0.5) && (upload>=0.1))
	    		iqEmail.setImageResource(R.drawable.internet_quality_email_orange);
	    	else
	    		iqEmail.setImageResource(R.drawable.internet_quality_email_red);
    	}


    	if(iqBrowser!=null)
    	{
	    	// Browsing ignores upload. Its orange level allows ping up to 998.
	    	if((ping<=200.0) && (download>=5.0))
	    		iqBrowser.setImageResource(R.drawable.internet_quality_browser_green);
	    	else if((ping<=998.0) && (download>=0.5))
	    		iqBrowser.setImageResource(R.drawable.internet_quality_browser_orange);
	    	else
	    		iqBrowser.setImageResource(R.drawable.internet_quality_browser_red);
    	}


    	if(iqGame!=null)
    	{
	    	// Gaming needs download and upload of at least 0.5 for both green and orange. Only
	    	// ping separates the two, at 100 and 300.
	    	if((ping<=100.0) && (download>=0.5) && (upload>=0.5))
	    		iqGame.setImageResource(R.drawable.internet_quality_game_green);
	    	else if((ping<=300.0) && (download>=0.5) && (upload>=0.5))
	    		iqGame.setImageResource(R.drawable.internet_quality_game_orange);
	    	else
	    		iqGame.setImageResource(R.drawable.internet_quality_game_red);
    	}


    	if(iqStream!=null)
    	{
	    	// Streaming depends on download alone: 25 or more is green, and 3 up to 25 is orange.
	    	if((download>=25.0))
	    		iqStream.setImageResource(R.drawable.internet_quality_stream_green);
	    	else if((download>=3.0))
	    		iqStream.setImageResource(R.drawable.internet_quality_stream_orange);
	    	else
	    		iqStream.setImageResource(R.drawable.internet_quality_stream_red);
    	}


    	if(iqVideochat!=null)
    	{
	    	// Videochat needs all three measures at each level: ping ≤ 100 with 4 up and down for
	    	// green, and ping ≤ 400 with 1 up and down for orange.
	    	if((ping<=100.0) && (download>=4.0) && (upload>=4.0))
	    		iqVideochat.setImageResource(R.drawable.internet_quality_videochat_green);
	    	else if((ping<=400.0) && (download>=1.0) && (upload>=1.0))
	    		iqVideochat.setImageResource(R.drawable.internet_quality_videochat_orange);
	    	else
	    		iqVideochat.setImageResource(R.drawable.internet_quality_videochat_red);
    	}
	}


	
	/**
	 * Opens a dialog for one quality icon, with a blue title image, a description, and the green,
	 * orange and red images with their explanations. The type is matched ignoring case. An
	 * unrecognised type leaves the dialog layout's defaults.
	 */
	private void internetQualityDialog(String type)
	{
		final Dialog dialog = new Dialog (context);
		// Must be called before setContentView, because Android does not allow window features to
		// be requested after content is added.
		dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.internet_quality_dialog);
		
		// A transparent window background lets the dialog layout's own shape show instead of the
		// default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		ImageView titleImage = (ImageView) dialog.findViewById (R.id.iqd_TitleImage );
		TextView titleText = (TextView)dialog.findViewById(R.id.iqd_TitleText);
		TextView discriptionText = (TextView)dialog.findViewById(R.id.iqd_Discription);
		
		ImageView greenImage = (ImageView) dialog.findViewById (R.id.iqd_GreenImage);
		TextView greenText = (TextView)dialog.findViewById(R.id.iqd_GreenText);

		ImageView orangeImage = (ImageView) dialog.findViewById (R.id.iqd_OrangeImage);
		TextView orangeText = (TextView)dialog.findViewById(R.id.iqd_OrangeText);

		ImageView redImage = (ImageView) dialog.findViewById (R.id.iqd_RedImage);
		TextView redText = (TextView)dialog.findViewById(R.id.iqd_RedText);
	
		
		if(type.equalsIgnoreCase("email"))
		{
			titleImage.setImageResource(R.drawable.internet_quality_email_blue);
			greenImage.setImageResource(R.drawable.internet_quality_email_green);
			orangeImage.setImageResource(R.drawable.internet_quality_email_orange);
			redImage.setImageResource(R.drawable.internet_quality_email_red);

			titleText.setText(R.string.InternetQualityEmail);
			discriptionText.setText(R.string.InternetQualityEmailDiscription);
			
			greenText.setText(R.string.InternetQualityEmailGreen);
			orangeText.setText(R.string.InternetQualityEmailOrange);
    		redText.setText(R.string.InternetQualityEmailRed);
		}
	    else if(type.equalsIgnoreCase("browser"))
		{
			titleImage.setImageResource(R.drawable.internet_quality_browser_blue);
			greenImage.setImageResource(R.drawable.internet_quality_browser_green);
			orangeImage.setImageResource(R.drawable.internet_quality_browser_orange);
			redImage.setImageResource(R.drawable.internet_quality_browser_red);

			titleText.setText(R.string.InternetQualityBrowsing);
			discriptionText.setText(R.string.InternetQualityBrowsingDiscription);
			
			greenText.setText(R.string.InternetQualityBrowsingGreen);
			orangeText.setText(R.string.InternetQualityBrowsingOrange);
    		redText.setText(R.string.InternetQualityBrowsingRed);
		}
	    else if(type.equalsIgnoreCase("game"))
		{
			titleImage.setImageResource(R.drawable.internet_quality_game_blue);
			greenImage.setImageResource(R.drawable.internet_quality_game_green);
			orangeImage.setImageResource(R.drawable.internet_quality_game_orange);
			redImage.setImageResource(R.drawable.internet_quality_game_red);

			titleText.setText(R.string.InternetQualityGaming);
			discriptionText.setText(R.string.InternetQualityGamingDiscription);
			
			greenText.setText(R.string.InternetQualityGamingGreen);
			orangeText.setText(R.string.InternetQualityGamingOrange);
    		redText.setText(R.string.InternetQualityGamingRed);
		}
	    else if(type.equalsIgnoreCase("stream"))
		{
			titleImage.setImageResource(R.drawable.internet_quality_stream_blue);
			greenImage.setImageResource(R.drawable.internet_quality_stream_green);
			orangeImage.setImageResource(R.drawable.internet_quality_stream_orange);
			redImage.setImageResource(R.drawable.internet_quality_stream_red);

			titleText.setText(R.string.InternetQualityStreaming);
			discriptionText.setText(R.string.InternetQualityStreamingDiscription);
			
			greenText.setText(R.string.InternetQualityStreamingGreen);
			orangeText.setText(R.string.InternetQualityStreamingOrange);
    		redText.setText(R.string.InternetQualityStreamingRed);
		}
	    else if(type.equalsIgnoreCase("videochat"))
		{
			titleImage.setImageResource(R.drawable.internet_quality_videochat_blue);
			greenImage.setImageResource(R.drawable.internet_quality_videochat_green);
			orangeImage.setImageResource(R.drawable.internet_quality_videochat_orange);
			redImage.setImageResource(R.drawable.internet_quality_videochat_red);

			titleText.setText(R.string.InternetQualityVideochat);
			discriptionText.setText(R.string.InternetQualityVideochatDiscription);
			
			greenText.setText(R.string.InternetQualityVideochatGreen);
			orangeText.setText(R.string.InternetQualityVideochatOrange);
    		redText.setText(R.string.InternetQualityVideochatRed);
		}

		// The OK button only dismisses the dialog; nothing is saved or returned.
		Button dialogOkButton = (Button) dialog.findViewById(R.id.iqd_OK_button);

		dialogOkButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});

		if(context!=null)
		{
			// Any exception thrown while showing the dialog or applying its attributes is caught
			// and ignored, so nothing is shown and the caller continues.
			try
			{
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		
			    // The current window attributes are copied and only the width is changed, so that
			    // all other dialog attributes stay as they were.
			    lp.copyFrom(dialog.getWindow().getAttributes());
			    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				dialog.show();
	
			    // Applied after show() so that the full width setting is not lost when the dialog
			    // window is set up on showing.
			    dialog.getWindow().setAttributes(lp);

			}
			catch(Exception error)
			{}
		}
	}

}
