/*
 * Shows a chart form control on Android using the androidplot library: a pie for chart type 1, and
 * an XY plot with bars or lines, in one or several series, for types 2 to 7. attachView builds or
 * adopts the Plot widget and replays the stored properties through the setters. loadData builds a
 * SQL statement from the configured fields, or evaluates a query template, runs it, and fills the
 * parallel arrays valueStrings, labelStrings and colors (plus seriesKeys for types 4 to 7).
 * refreshChart then rebuilds every series from those arrays on the UI thread. Several inherited
 * fields hold chart settings: borderColor holds the text color, fillColor the background, hint the
 * title, and margins the title font size.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.androidplot.Plot;
import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps one androidplot Plot, kept in chartWidget, together with the data cached by the last
 * loadData. Until attachView runs, the setters only record values in fields.
 */
@SuppressWarnings("resource")
public class ChartPanel extends FormControl
{
    /**
     * Stays null until attachView runs, and isAvailable sets it back to null. Every setter stores
     * its value first and touches the widget only when this is non-null.
     */
    Plot chartWidget = null;
	/**
	 * Unscaled font size for tick labels and the legend. refresh turns it into pixels with
	 * dialog.scaleDimension, and setSelectedIndex changes it.
	 */
	int sizeIndex = 0;
	/**
	 * When non-empty, loadData uses this color for every item in types 1 to 5 instead of the color
	 * column of each row. Types 6 and 7 ignore it.
	 */
	String fixedColor = ""; // cores específicas a serem utilizadas em todos os items (utilizar a cada variação do statement)
	/**
	 * Border color used when borderStyle is STANDARD; attachView sets it to black.
	 */
	int borderColor2;
	//Cfg Part
	int chartType;
	/**
	 * loadData queries only when this is 2, which builds a SELECT from the field names, or 3,
	 * which evaluates queryTemplate. Any other value leaves the chart empty.
	 */
	int sourceType = 0;
	/**
	 * In types 6 and 7, seriesField, seriesValues and valueField are STX-separated lists: the
	 * columns, the series-name expressions and the color expressions, taken in step. In types 4
	 * and 5, seriesValues is selected as the first column.
	 */
	String schemaName = "", tableName = "", seriesField = "", labelField = "", valueField  = "";
	/**
	 * sqlVersion "2.4" routes the where and order clauses through buildSqlExpression; any other
	 * value uses evaluateString.
	 */
	String seriesValues = "", sqlVersion = "", whereClause = "", orderClause = "", fromClause = "";
	String queryTemplate = "";
	
	/**
	 * Number of entries in the parallel arrays: one per row for types 1 to 5, and rows times
	 * series for types 6 and 7.
	 */
	int itemCount = 0;
	/**
	 * valueStrings, labelStrings and colors are parallel and indexed 0 to itemCount - 1. Values
	 * stay strings until refreshChart converts them with StringToDouble.
	 */
	String[] valueStrings = null;
	String[] labelStrings = null;
	int[] colors = null;
	/**
	 * Series name of each item. It is allocated only for types 4 to 7.
	 */
	String[] seriesKeys = null;
	/**
	 * Item count of the longest series, recomputed by refreshChart. The domain axis and the label
	 * formatter of the multi-series types are bounded by it.
	 */
	int maxSeriesSize = 0;
	/**
	 * Item labels of the longest series; they become the X-axis labels of types 4 to 7.
	 */
	String[] seriesLabels = null;
	/**
	 * Distinct series names in first-seen order, filled by colorForKey. Only the first uniqueCount
	 * entries are valid.
	 */
	String[] uniqueKeys = null;
	/**
	 * In loadData for types 6 and 7, this first counts the configured series columns. It is then
	 * reset to 0 and counts again as colorForKey registers each name.
	 */
	int uniqueCount = 0;
	/**
	 * An empty domainAxisLabel collapses the domain label widget to zero height and leaves its
	 * size out of the bottom padding.
	 */
	String domainAxisLabel = ""; //eixo X
	String rangeAxisLabel = ""; //eixo Y
    /**
     * When non-empty, these are parsed with StringToInt into fixed range boundaries. They also
     * enter the width measured for the Y labels.
     */
    String rangeMinText = "", rangeMaxText = "";
    /**
     * Zero leaves the range step to the library; any other value sets an increment by value.
     */
    double rangeStep = 0;
    /**
     * Any value other than 2 paints the range grid lines transparent.
     */
    int gridMode = 2; // eixo Y
    /**
     * Largest absolute item value from the last load; it sizes the Y-label width.
     */
    double maxValue = 0;
    /**
     * Both flags start true. setPattern clears them and sets them again from the X1 and X18
     * tokens. attachView adds the matching listener only when its flag is set.
     */
    boolean clickEnabled = true;
    boolean longClickEnabled = true;
    
	/**
	 * Allocates one bounds rectangle for each of the two dialog.coordIndex values, so the same
	 * control can hold two layouts.
	 */
	public ChartPanel()
	{		
		alignment = 12; //align
		pageIndex = 0;
		bounds = new IntRect[2];
		bounds[0] = new IntRect();
		bounds[1] = new IntRect();
		name = "";
	}
	
	/**
	 * Always returns true. With a null view, chartType must be 1 to 7, because chartWidget is used
	 * right after the type switch without a null check.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
	public boolean attachView(AbsoluteLayout viewParent, int id, Context context, View view)
    {	
	    // Create the view
        
	    if (view == null)
	    {
	        // Chart type 1 gets a PieChart; the empty string is the initial title, which setFormat
	        // replaces.
	        if (chartType == 1)
	        {
	            chartWidget = new PieChart(context, "");               
	        }
	        else if (chartType == 2 || chartType == 3 || chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7)
	        {
	            chartWidget = new XYPlot(context, "");              
                
	            // Multi-series types reserve legend room of 1.2 times the legend text size;
	            // single-series types get zero height. refresh later overwrites this with the
	            // scaled tick size.
	            if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7)
	            {
        	    	((XYPlot) chartWidget).getLegendWidget().setHeight((((XYPlot) chartWidget).getLegendWidget().getTextPaint().getTextSize() * 1.2f));
        	    	
	            }
	            else
	            {
        	        ((XYPlot) chartWidget).getLegendWidget().setHeight(0);
	            }
	        }          
	    }
	    else
	    {
	        // A reused view must already be a Plot, or the cast throws.
	        chartWidget = (Plot) view;
	    }	 
	    
    	chartWidget.setPlotMargins(0, 0, 0, 0);

    	borderColor2 = Color.BLACK;
     
   		// Replays the stored fields through their setters. enabled goes to setActive, colIndex to
   		// setFontSize, borderColor to setCaption as text color, fillColor to setDisplayValue as
   		// background, and hint to setFormat as the title. refresh then scales the fonts and
   		// paddings.
   		setActive(enabled);
		setFontSize(colIndex);
		setCaption(borderColor);
		setDisplayValue(fillColor);		
		setFormat(hint); //charttitle
		refresh(); //ajusta tamanho
		setBorderStyle(borderStyle);		
		setVisibleFlag(visible);
		// Draws whatever the arrays hold now; with itemCount 0 the plot is only cleared.
		refreshChart();		
		
    	if (view == null)
    	{
    		// setId writes the id into maxLength and onto the widget before the widget is added
    		// under that id.
    		setId(id);
			// Position and size come from the bounds of the current coordIndex. Horizontal values
			// (x, width) use scale axis 1 and vertical values (y, height) use axis 2.
			viewParent.addView(createView(), id, new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1), dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2), dialog.scaleValueAt(bounds[dialog.coordIndex].getX(), 1), dialog.scaleValueAt(bounds[dialog.coordIndex].getY(), 2)));
    	}
    	else
    	{
            // A reused view keeps its layout params object, which must be
            // AbsoluteLayout.LayoutParams. Only its four fields are rewritten.
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chartWidget.getLayoutParams();

            layoutParams.x = dialog.scaleValueAt(bounds[dialog.coordIndex].getX(), 1);
            layoutParams.y = dialog.scaleValueAt(bounds[dialog.coordIndex].getY(), 2);
            layoutParams.width = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1);
            layoutParams.height = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2);

    	    chartWidget.setLayoutParams(layoutParams);
    	}
        
        if (clickEnabled && chartWidget != null)
        {
            // A tap runs the control's X1 action, found by dialog.formId and tabOrder, through a
            // new ActionExecutor each time.
            chartWidget.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Call X1 action
        
                    ActionExecutor executor = new ActionExecutor(new Handler(), dialog);
        
                    executor.runAction(dialog.formId, tabOrder, "X1");
                }
            });
        }
        
        if (longClickEnabled && chartWidget != null)
        {
            chartWidget.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    // Call X18 action

                    if (page.parentSection != null)
                    {
                        page.parentSection.selectRecord(page, false);
                    }
                    
                    ActionExecutor executor = new ActionExecutor(new Handler(), dialog);
        
                    executor.runAction(dialog.formId, tabOrder, "X18");
        
                    // Consume event
        
                    return true;
                }
            });
        }
        
		return true;
	}
	
	/**
	 * Detaches the listeners that attachView added, under the same flags, then drops the widget.
	 * Afterwards the setters only store values until attachView runs again. Always returns true.
	 */
	@Override
	public boolean isAvailable()
	{
		if (chartWidget != null)
		{
            if (clickEnabled)
            {
                chartWidget.setOnClickListener(null);
            }
		    
            if (longClickEnabled)
		    {
		        chartWidget.setOnLongClickListener(null);
		    }
		}
		
		chartWidget = null;
		
		return true;
	}
	
	/**
	 * Stores the tick font size and applies it at once through refresh.
	 */
	public void setSelectedIndex(int i)
	{
		sizeIndex = i;
		refresh();
	}
	
	/**
	 * Applies typeface and sizes to the title, axis labels, tick labels and legend, then fixes the
	 * paddings. nFonteSize, taken from margins at the current coordIndex, is the title and
	 * axis-label size. nTickFontSize, from sizeIndex, is the tick and legend size. It does nothing
	 * before attachView.
	 */
	@Override
	public void refresh()
	{
		if (chartWidget != null)
		{
			int nFonteSize = dialog.scaleDimension(margins[dialog.coordIndex]);
			int nTickFontSize = dialog.scaleDimension(sizeIndex);
				
			//aplica fontes
			Paint titlePaint = chartWidget.getTitleWidget().getLabelPaint();
			
			if(titlePaint != null)
			{
				// The typeface comes from the inherited value and fontSize fields; setFormat
				// passes the same value to setCaptionBounds.
				titlePaint.setTypeface(CUtil.createTypeface(value, fontSize));
				titlePaint.setTextSize(nFonteSize);
				chartWidget.setTitle(chartWidget.getTitle());
			}

			if (chartType == 1) //PIE
			{
				PieChart pieChart = (PieChart) chartWidget;
				
				// hint holds the title text (setFormat stores it there), so an empty title leaves
				// no top padding on the pie.
				if (hint.length() == 0)
				{
					pieChart.getPieWidget().setPaddingTop(0);
				}
				else
				{
					pieChart.getPieWidget().setPaddingTop(nFonteSize);
				}
			}
			else
			{
				XYPlot graphChart = (XYPlot) chartWidget;
					
                // Top padding is the title size, when there is a title, plus three quarters of the
                // tick size, truncated to int. With sizes 20 and 15: 20 + 11 = 31, or 11 without a
                // title.
                if (hint.length() == 0)
                {
                    graphChart.getGraphWidget().setPaddingTop((int) ((double)nTickFontSize * 0.75));
                }
                else
                {
                    graphChart.getGraphWidget().setPaddingTop(nFonteSize + (int) ((double)nTickFontSize * 0.75));
                }
                
				Paint domainLabelPaint = graphChart.getDomainLabelWidget().getLabelPaint();
				
				if(domainLabelPaint != null)
				{
					domainLabelPaint.setTypeface(CUtil.createTypeface(value, fontSize));
					domainLabelPaint.setTextSize(nFonteSize);
					graphChart.setDomainLabel(graphChart.getDomainLabel());
					
					// Without a domain axis label the widget takes no height; otherwise it gets
					// 1.2 times the title size, for example 24 for size 20.
					if (domainAxisLabel.length() == 0)
					{
						graphChart.getDomainLabelWidget().setHeight(0, SizeLayoutType.ABSOLUTE);
					}
					else
					{
						graphChart.getDomainLabelWidget().setHeight((float)nFonteSize * 1.2f, SizeLayoutType.ABSOLUTE);
					}
				}
				
				Paint rangeLabelPaint = graphChart.getRangeLabelWidget().getLabelPaint();
				
				if(rangeLabelPaint != null)
				{
					rangeLabelPaint.setTypeface(CUtil.createTypeface(value, fontSize));
					rangeLabelPaint.setTextSize(nFonteSize);
					graphChart.setRangeLabel(graphChart.getRangeLabel());
					
					// Left padding makes room for the range axis label only when that label is
					// non-empty.
					if (rangeAxisLabel.length() == 0)
					{
						graphChart.getGraphWidget().setPaddingLeft(0);
					}
					else
					{
						graphChart.getGraphWidget().setPaddingLeft(nFonteSize);
					}
				}
				
				// Tick labels on both axes use the smaller tick size, not the title size.
				Paint graphPaintX = graphChart.getGraphWidget().getDomainLabelPaint();
				
				if(graphPaintX != null)
				{
					graphPaintX.setTypeface(CUtil.createTypeface(value, fontSize));
					graphPaintX.setTextSize(nTickFontSize);
					graphChart.setDomainLabel(graphChart.getDomainLabel());
				}
				
				Paint graphPaintY = graphChart.getGraphWidget().getRangeLabelPaint();
				
				if(graphPaintY != null)
				{
					graphPaintY.setTypeface(CUtil.createTypeface(value, fontSize));
					graphPaintY.setTextSize(nTickFontSize);
					graphChart.setRangeLabel(graphChart.getRangeLabel());
				}
                
                Paint legendPaint = graphChart.getLegendWidget().getTextPaint();
                
                if (legendPaint != null)
                {
                    legendPaint.setTypeface(CUtil.createTypeface(value, fontSize));
                    legendPaint.setTextSize(nTickFontSize);
                    graphChart.setRangeLabel(graphChart.getRangeLabel());

                    // Height is absolute: 1.2 times the tick size, for example 18 for tick size
                    // 15.
                    if (chartType > 3) // tipos com várias séries (4 a 7) mostram a legenda
                    {
                        graphChart.getLegendWidget().setHeight((float) nTickFontSize * 1.2f, SizeLayoutType.ABSOLUTE);
                    }
                    else
                    {
                        graphChart.getLegendWidget().setHeight(0, SizeLayoutType.ABSOLUTE);
                    }
                }
                
				// Bottom padding is one tick size for the X tick labels, another for the legend in
				// types 4 to 7, and the title size when there is a domain label. Type 5 with sizes
				// 20 and 15 and a domain label gives 15 + 20 + 15 = 50.
				if (domainAxisLabel.length() == 0)
				{
					graphChart.getGraphWidget().setPaddingBottom((chartType > 3 ? nTickFontSize : 0) + nTickFontSize);
				}
				else
				{
					graphChart.getGraphWidget().setPaddingBottom((chartType > 3 ? nTickFontSize : 0) + nFonteSize + nTickFontSize);
				}

				// The graph widget must recompute its layout for the new paddings to take effect.
				graphChart.getGraphWidget().refreshLayout();
			}
		}
	}

	/**
	 * The value is a color string, stored in borderColor and parsed with CUtil.parseColor. It
	 * colors the title on every type, and on XY types also the axis labels, tick labels and legend
	 * text.
	 */
	@Override
	public void setCaption(String value)
	{
		borderColor = value;
		
		if (chartWidget != null)
		{
			Paint titlePaint = chartWidget.getTitleWidget().getLabelPaint();
			
			if(titlePaint != null)
			{
				titlePaint.setColor(CUtil.parseColor(value));
				chartWidget.setTitle(chartWidget.getTitle());
			}
			
			if (chartType != 1) //se não for Pie
			{
				XYPlot graphChart = (XYPlot) chartWidget;
				
				Paint domainLabelPaint = graphChart.getDomainLabelWidget().getLabelPaint();
				
				if(domainLabelPaint != null)
				{
					domainLabelPaint.setColor(CUtil.parseColor(value));
					graphChart.setDomainLabel(graphChart.getDomainLabel());
				}
				
				Paint rangeLabelPaint = graphChart.getRangeLabelWidget().getLabelPaint();
				
				if(rangeLabelPaint != null)
				{
					rangeLabelPaint.setColor(CUtil.parseColor(value));
					graphChart.setRangeLabel(graphChart.getRangeLabel());
				}
				
				Paint graphPaintX = graphChart.getGraphWidget().getDomainLabelPaint();
				
				if(graphPaintX != null)
				{
					graphPaintX.setColor(CUtil.parseColor(value));
					graphChart.setRangeLabel(graphChart.getRangeLabel());
				}
				
				Paint graphPaintY = graphChart.getGraphWidget().getRangeLabelPaint();
				
				if(graphPaintY != null)
				{
					graphPaintY.setColor(CUtil.parseColor(value));
					graphChart.setRangeLabel(graphChart.getRangeLabel());
				}
                
                Paint legendPaint = graphChart.getLegendWidget().getTextPaint();
                
                if (legendPaint != null)
                {
                    legendPaint.setColor(CUtil.parseColor(value));
                    graphChart.setRangeLabel(graphChart.getRangeLabel());
                }
			}					
		}
	}
	
	/**
	 * The value is a background color string, kept in fillColor and parsed with
	 * parseBackgroundColor. It is applied to the view, the plot background and, on XY types, the
	 * grid and graph backgrounds.
	 */
	@Override
	public void setDisplayValue(String value)
	{
		fillColor = value;
		
		if (chartWidget != null)
		{
			int fillColor = CUtil.parseBackgroundColor(value);
			
			chartWidget.setBackgroundColor(fillColor);
			chartWidget.getBackgroundPaint().setColor(fillColor);
			chartWidget.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	
			if (chartType == 1) //PIE
			{			
				PieChart pieChart = (PieChart) chartWidget;
			}
			else if (chartType == 2 || chartType == 3 || chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7)
			{
				XYPlot graphChart = (XYPlot) chartWidget;
					
				graphChart.getGraphWidget().getGridBackgroundPaint().setColor(fillColor);
				graphChart.getGraphWidget().getBackgroundPaint().setColor(fillColor);
			}
		
			// The border is reapplied because non-standard borders are painted in the background
			// color, so they must follow a new fillColor.
			setBorderStyle(borderStyle);
		}
	}

	/**
	 * STANDARD draws the border in borderColor2. Every other style paints it in the background
	 * color, so it blends in. saveImage relies on this to hide the border while drawing.
	 */
	@Override
	public void setBorderStyle(BorderStyle value)
	{
		borderStyle = value;
		
		if (chartWidget != null)
		{
			if (borderStyle == BorderStyle.STANDARD)
			{
				chartWidget.getBorderPaint().setColor(borderColor2);
			}
			else
			{
				chartWidget.getBorderPaint().setColor(CUtil.parseBackgroundColor(fillColor));
			}
		}
	}
	
	/**
	 * Only records the value in colIndex, which attachView passes back here; nothing on screen
	 * changes.
	 */
	@Override
	public void setFontSize(int value)
	{
		colIndex = value;
	}
	
	/**
	 * Only records the flag; setEnabledFlag is what changes the widget's visibility.
	 */
	@Override
	public void setVisibleFlag(boolean value)
	{
		visible = value;
	}
	
	/**
	 * Parses an STX-separated list in which only X1 and X18 count, in any letter case, and other
	 * tokens are ignored. For example, "X18" alone enables the long press only, and an empty
	 * pattern disables both. The flags take effect on the listeners only at the next attachView.
	 */
	@Override
	public void setPattern(String value)
	{
        clickEnabled = false;
        longClickEnabled = false;
        
        if (!value.equals(""))
		{
			CMyToken token = new CMyToken(value, CDadosCarregados.STX);
			
			while (token.HasTokens())
			{
				String tokenValue = token.GetNextToken();

				if (tokenValue.equalsIgnoreCase("X1"))
				{
					clickEnabled = true;
				}
    			else if (tokenValue.equalsIgnoreCase("X18"))
    			{
    			    longClickEnabled = true;
    			}
			}
		}
	}
	
	/**
	 * Returns null before attachView; attachView adds this view to the parent.
	 */
	@Override
	public View createView()
	{
		return chartWidget;
	}
	
	/**
	 * INVISIBLE hides the chart but keeps its space in the layout.
	 */
	@Override
	public void setEnabledFlag(boolean value)
	{		
		if (chartWidget != null)
		{
			chartWidget.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * Stores the title in hint. With a widget, it also sets the title on the UI thread and passes
	 * typeface, title size, tick size and fontSize to setCaptionBounds.
	 */
	@Override
	public void setFormat(String value)
	{
        hint = value;
        
		if (chartWidget != null)
		{
            // The anonymous Refreshable can capture only a final local, hence the copy.
            final String format = value;
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
				    chartWidget.setTitle(format);
					setCaptionBounds(ChartPanel.this.value, margins[dialog.coordIndex], sizeIndex, fontSize);
				}
			});
		}
	}
	
	/**
	 * Without a widget it returns the stored hint. Otherwise it reads the widget's title on the UI
	 * thread.
	 */
	@Override
	public String getDisplayText()
	{
		if (chartWidget == null)
		{
			return hint;
		}
		else
		{
			// The holder lets the anonymous block hand the title out; it stays "" if the block has
			// not written it.
			final StringHolder result = new StringHolder("");
			
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
					// Every type reads the title back.
					result.value = chartWidget.getTitle();
				}
			});
			 
			return result.value;
		}
	}
	
	/**
	 * The data value is stored in label and also shown as the chart title.
	 */
	@Override
	public void setDataValue(String value)
	{
		label = value;		
		setFormat(value);
	}
	
	@Override
	public String getText()
	{
		return getDisplayText();
	}	
	
	/**
	 * Reapplies the fonts, then replaces the layout params from the stored left, top, width and
	 * height of the current coordIndex.
	 */
	@Override
	public void reset()
	{
		if (chartWidget != null)
		{
			refresh();
			
			int nOrientation = dialog.coordIndex;		
			chartWidget.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[nOrientation].getWidth(), 1), dialog.scaleValueAt(bounds[nOrientation].getHeight(), 2), dialog.scaleValueAt(bounds[nOrientation].getLeft(), 1), dialog.scaleValueAt(bounds[nOrientation].getTop(), 2)));		
		}
	}

	@Override
	public void setZOrder(int value)
	{
		// With orientation 1 and scale factor 2 the value is scaled on the X axis before it is
		// stored. setAlignment and setRowHeight scale on the Y axis instead.
		if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
		{
			value = dialog.scaleX(value);
		}
		
		// Stores the left edge unscaled in the bounds of the current coordIndex; the view receives
		// it scaled on axis 1.
		bounds[dialog.coordIndex].setLeft(value);
		
		if (chartWidget != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chartWidget.getLayoutParams();
			
			layoutParams.x = dialog.scaleValueAt(value, 1);
			
			chartWidget.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Stores the top edge for the current coordIndex and moves the view to it, scaled on axis 2.
	 */
	@Override
	public void setAlignment(int value)
	{
		if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
		{
			value = dialog.scaleY(value);
		}
		
		bounds[dialog.coordIndex].setTop(value);
				
		if (chartWidget != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chartWidget.getLayoutParams();
			
			layoutParams.y = dialog.scaleValueAt(value, 2);
			
			chartWidget.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Stores the width for the current coordIndex and resizes the view, scaled on axis 1.
	 */
	@Override
	public void setMaxLength(int value)
	{
		if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
		{
			value = dialog.scaleX(value);
		}
		
		bounds[dialog.coordIndex].setWidth(value);
		
		if (chartWidget != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chartWidget.getLayoutParams();
			
			layoutParams.width = dialog.scaleValueAt(value, 1);
			
			chartWidget.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Stores the height for the current coordIndex and resizes the view, scaled on axis 2.
	 */
	@Override
	public void setRowHeight(int value)
	{
		if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
		{
			value = dialog.scaleY(value);
		}
		
		bounds[dialog.coordIndex].setHeight(value);
		
		if (chartWidget != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chartWidget.getLayoutParams();
			
			layoutParams.height = dialog.scaleValueAt(value, 2);
			
			chartWidget.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Returns the unscaled left edge of the current coordIndex bounds.
	 */
	@Override
	public int getMaxLength()
	{
		return bounds[dialog.coordIndex].getLeft();
	}
	
	/**
	 * Returns the unscaled top edge of the current coordIndex bounds.
	 */
	@Override
	public int getRowHeight()
	{
		return bounds[dialog.coordIndex].getTop();
	}

	/**
	 * Returns the unscaled width of the current coordIndex bounds.
	 */
	@Override
	public int getSelectionStart()
	{
		return bounds[dialog.coordIndex].getWidth();
	}
	
	/**
	 * Returns the unscaled height of the current coordIndex bounds.
	 */
	@Override
	public int getSelectionEnd()
	{
		return bounds[dialog.coordIndex].getHeight();
	}
	
	/**
	 * Number of items from the last loadData; 0 before any load.
	 */
	@Override
	public int getRepeatCount()
	{
		return itemCount;
	}
	
	/**
	 * Keeps the id in maxLength as well as on the widget. The widget must exist.
	 */
	public void setId(int id)
    {
		maxLength = id;
		chartWidget.setId(id);
    }
	
	/**
	 * Removes all series and empties the renderer list on the UI thread. loadData calls it before
	 * loading and after a failure, so a failed query leaves an empty chart.
	 */
	void runPolling() // limpa o chart
	{
		if (chartWidget != null)
		{	
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
					chartWidget.clear();					
					List rendererList = chartWidget.getRendererList();
					
					if (rendererList != null)
					{		
						rendererList.clear();
					}
				}
			});
		}
	}
	
	/**
	 * Returns "" on success or an error message. Item counts, arrays, series keys, maxValue and
	 * uniqueCount are all rebuilt here, and refreshChart then draws them. When sourceType is
	 * neither 2 nor 3, itemCount stays 0 and the chart is cleared.
	 */
	@SuppressWarnings("unused")
    String loadData() //carrega charts
	{
		itemCount = 0;
		
		OdbcConnection odbcConnection = new OdbcConnection();
		
		ExpressionEvaluator dataEvaluator = new ExpressionEvaluator(dialog);
		
		// tempVars carries the project's numeric and string variables, looked up under
		// dialog.dbPrefix, into every expression evaluated below.
		TempVars tempVars = new TempVars();
		
		tempVars.errorState = new TextOptions();
		tempVars.errorState.maxLength = 0;
		tempVars.errorState.align = 0;
		tempVars.errorState.prefix = "";
		tempVars.errorState.suffix = "";
		
		tempVars.recordCount = new IntHolder(0);
		tempVars.popup = new IntHolder(0);
		tempVars.subProjectPrefix = dialog.dbPrefix;
		
		VariableList projectVariables = new VariableList(null);
		BarCanvas projectStringVariables = new BarCanvas(null);
		
		CDadosCarregados.lookupVariableArrays(dialog.dbPrefix, projectVariables, projectStringVariables);
		
		tempVars.variaveisProject = projectVariables.value;
		tempVars.variaveisStringProject = projectStringVariables.value;
		
		runPolling(); // limpa os dados 
		
		// The series registry is emptied so that colorForKey starts fresh for this load.
		uniqueKeys = null;
		uniqueCount = 0;
		
		if (sourceType == 2 || sourceType == 3)
		{			
			// Carrega os dados
			
			if (sourceType == 2 || sourceType == 3)
			{
				// sourceType 2 loads the connection settings by dialog.dbPrefix and fromClause;
				// sourceType 3 loads them by tableName and schemaName. On failure the config error
				// is returned.
				if ((sourceType == 2 ? !odbcConnection.loadOdbcConfig(dialog.dbPrefix, "", fromClause, true) : !odbcConnection.loadOdbcConfig(tableName, schemaName, "", true)))
				{
					runPolling();
					return odbcConnection.errorMessage;
				}
			}

			String statement = "";
			// When true, the item value is read from the column after the label. When false, the
			// label column itself is the value.
			boolean seriesField2 = false;
			
			// nomes e cores das séries (apenas tipos 6 e 7 ou consulta por template)
			String[] labels = null;
			String[] seriesColors = null;
			
			if (sourceType == 2)
			{
				if (chartType != 6 && chartType != 7)
				{
	                // Selected columns, after an optional series-key column: labelField; then
	                // seriesField, or labelField again when seriesField is empty; then valueField.
	                // The value comes from the second and the color from the third. Type 1 with
	                // seriesField QTY selects label, QTY, color.
	                seriesField2 = !seriesField.equals("");   
	                String field = "";
	                
	                if (chartType == 4 || chartType == 5)
	                {
	                	// For types 4 and 5, the seriesValues text is selected first, so column 0
	                	// is the series key and later columns shift by one.
	                	field = (odbcConnection.useAutoQuery ? "\"" + seriesValues + "\", " : seriesValues + ", ");
	                }
					
					// With useAutoQuery, each column name is wrapped in double quotes.
					if (odbcConnection.useAutoQuery)
					{
						if (seriesField2)
						{
							statement = "Select " + field + "\"" + labelField + "\", \"" + seriesField + "\", \"" + valueField + "\"";
						}
						else
						{
							statement = "Select " + field + "\"" + labelField + "\", \"" + labelField + "\", \"" + valueField + "\"";
						}
					}
					else
					{
						if (seriesField2)
						{
							statement = "Select " + field + labelField + ", " + seriesField + ", " + valueField;
						}
						else
						{
							statement = "Select " + field + labelField + ", " + labelField + ", " + valueField;
						}
					}
					
					if (odbcConnection.useAutoQuery)
	                {
	                    // A field configured as '' becomes "''" after quoting; this turns it back
	                    // into an empty string literal.
	                    statement = statement.replace("\"''\"", "''");
	                }
				}
				else // uma coluna por série
				{
					//Seleciona o nome item
					statement = (odbcConnection.useAutoQuery ? "Select \"" + labelField + "\"" : "Select " + labelField);
					
					//Seleciona os valores solicitados
					CMyToken seriesFieldToken = new CMyToken(seriesField, CDadosCarregados.STX);
					
                    while (seriesFieldToken.HasTokens())
                    {
                        String field = seriesFieldToken.GetNextToken();
                        
                        if (field.length() == 0)
                        {
                        	field = "''";
                        }
                        else if (odbcConnection.useAutoQuery)
                        {
                        	field = "\"" + field + "\"";
                        }
                        
                        statement += ", " + field;
                        
                        uniqueCount++;
                    }
                    
                    // One extra slot beyond the series count. Entry n pairs the series name with
                    // its color, both evaluated from the nth tokens of seriesValues and
                    // valueField.
                    labels = new String[uniqueCount + 1];
                    seriesColors = new String[uniqueCount + 1];
                    
                    //Avalia os nomes e as cores das séries
					CMyToken seriesValuesToken = new CMyToken(seriesValues, CDadosCarregados.STX);
                    CMyToken valueFieldToken = new CMyToken(valueField, CDadosCarregados.STX);
					
                    for (int n = 0; n < uniqueCount; n++)
					{							
						labels[n] = dialog.CalculaExpressaoStr(seriesValuesToken.GetNextToken(), tempVars);
						seriesColors[n] = dialog.CalculaExpressaoStr(valueFieldToken.GetNextToken(), tempVars);                                
					}
                    
                    // Marks the value columns as separate from the label.
                    seriesField2 = true;
				}
				
				// The table name gets the connection's tablePrefix, and is quoted under
				// useAutoQuery.
				statement += (odbcConnection.useAutoQuery ? " From " + odbcConnection.tablePrefix + "\"" + fromClause + "\"" : " From " + odbcConnection.tablePrefix + fromClause);
				
				if (odbcConnection.noLock)
				{
				    // noLock appends the table hint right after the table name, before any where
				    // clause.
				    statement += " (nolock)";
				}
								
				//Aplica os filtros
				
				StringHolder orderByFilter = new StringHolder("");
								
				// For "2.4", the order clause is evaluated first and the where clause second. Both
				// may rewrite the statement through orderByFilter, which is read back afterwards.
				if(sqlVersion.equals("2.4"))
				{					
					orderByFilter.value = statement;

					String orderItem = dataEvaluator.buildSqlExpression(orderClause, orderByFilter, odbcConnection.useAutoQuery, odbcConnection.noLock, odbcConnection.tablePrefix, tempVars);
					String filter = dataEvaluator.buildSqlExpression(whereClause, orderByFilter, odbcConnection.useAutoQuery, odbcConnection.noLock, odbcConnection.tablePrefix, tempVars);
					statement = orderByFilter.value;
					
					if (!filter.equals(""))
                    {
                    	filter = filter.trim();
                    	
                        // A filter that begins with ORDER BY or GROUP BY, with one or two spaces,
                        // is appended as it is. Any other filter gets "Where " in front: "group by
                        // NAME" stays, "QTY > 0" becomes " Where QTY > 0".
                        if (CUtil.left(filter, 8).equalsIgnoreCase("ORDER BY") || CUtil.left(filter, 8).equalsIgnoreCase("GROUP BY")
                        		|| CUtil.left(filter, 9).equalsIgnoreCase("ORDER  BY") || CUtil.left(filter, 9).equalsIgnoreCase("GROUP  BY")) //order by grupo by
                        {
                            statement += " " + filter;
                        }
                        else
                        {
                            statement += " " + "Where " + filter; //where
                        }
                    }
					
                    if (!orderItem.equals(""))
                    {
                        statement += " Order By " + orderItem.trim();
                    }
				}
				else
				{						
					// Other versions evaluate the where clause only when it is set. The order
					// clause is always evaluated with quoting on, no lock and no prefix.
					if (!whereClause.equals(""))
					{						
						orderByFilter.value = statement;
						
						String filter = dataEvaluator.evaluateString(whereClause, tempVars, 1, 1, orderByFilter, odbcConnection.useAutoQuery, odbcConnection.noLock, odbcConnection.tablePrefix, null, 0, null, 0);
						statement = orderByFilter.value;
	
						if (!filter.equals(""))
						{
							statement += " Where " + filter; //where
						}
					}

					if (!orderClause.equals(""))
				    {
				        String orderBy = dataEvaluator.evaluateString(orderClause, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
	
				        if (!orderBy.equals(""))
				        {
				            statement += " Order By " + orderBy;
				        }
				    }
				}
			}
			else // consulta a partir do template
			{
				// Template queries take their series count from the number of STX separators in
				// seriesValues, and always read the value from the column after the label.
				statement = dataEvaluator.evaluateString(queryTemplate, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
				
				uniqueCount = CUtil.countOccurrences(seriesValues, CDadosCarregados.STX);
				
				labels = new String[uniqueCount + 1];
				seriesColors = new String[uniqueCount + 1];
				
				CMyToken seriesValuesToken = new CMyToken(seriesValues, CDadosCarregados.STX);
                CMyToken valueFieldToken = new CMyToken(valueField, CDadosCarregados.STX);
				
				//Avalia os nomes e as cores das séries
                for (int n = 0; n < uniqueCount; n++)
                {
					labels[n] = dialog.CalculaExpressaoStr(seriesValuesToken.GetNextToken(), tempVars);
					seriesColors[n] = dialog.CalculaExpressaoStr(valueFieldToken.GetNextToken(), tempVars);
                }
				
                seriesField2 = true;
			}
			
			// A failed query disconnects, clears the chart and returns the error with a fixed
			// prefix.
			if (!odbcConnection.executeQuery(statement))
			{
				odbcConnection.disconnect();
				runPolling();
				return "Error filling a combo box!\r\n" + odbcConnection.errorMessage;
			}

			// Conta os dados
	        if (chartType != 6 && chartType != 7)
			{
				itemCount += odbcConnection.getRecordCount();
			}
			else // um item por registo e por série
			{
				// Types 6 and 7 store one item per row per series: 5 rows and 3 series give 15
				// items.
				itemCount += (odbcConnection.getRecordCount() * uniqueCount); //odbcConnection.getRecordCount() = len ; item count = len * variations
			}
	        
	        // Parallel to uniqueKeys; colorForKey stores each new series' color here.
	        int[] usedColors = null;
			
			// With no rows, the arrays keep their old contents, but refreshChart stops on
			// itemCount 0.
			if (itemCount > 0)
			{
				valueStrings = new String[itemCount];
				labelStrings = new String[itemCount];
				colors = new int[itemCount];
				
				if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) // usa lista de cores para ajustar cores de items
				{
	                // Sized itemCount because each item can add at most one new series.
	                seriesKeys = new String[itemCount];
	                uniqueKeys = new String[itemCount];
	                usedColors = new int[itemCount];
				}
			}

			maxValue = 0;
			new IntHolder(0);
			
			// count is the number of passes over the rows. pieColorIndex numbers the generated pie
			// colors.
			int k, count = 1, pieColorIndex = 0;
			
			// In types 4 and 5 the label, value and color columns sit one place to the right of
			// the series key.
			boolean isMatrix = chartType == 4 || chartType == 5; // primeira coluna indica a série
			int columnOffset = isMatrix ? 1 : 0;
			int lastColor = Color.BLACK;
            int varIdx = 0;
            
            // Tipos 6 e 7: uma passagem pelos registos por série
            if (chartType == 6 || chartType == 7) 
            { 
            	count = uniqueCount;
            	uniqueCount = 0; 
            } 
            else if (isMatrix)
            {
            	uniqueCount = 0;
            }
            
            for (k = 0; k < count; k++) //carrega dados
            {
            	odbcConnection.isEmpty();
            	
            	while (!odbcConnection.isEnd())
		        {
            		if (isMatrix)
                    {
                        seriesKeys[varIdx] = odbcConnection.getColumnValue(0);
                        // The configured series color is column 3, the valueField column after the
                        // key, label and value columns.
                        lastColor = colorForKey(odbcConnection.getColumnValue(0), odbcConnection.getColumnValue(3), usedColors);
                	}
					else if (chartType == 6 || chartType == 7)
					{
				        // Every row of pass k belongs to series k and takes its evaluated name and
				        // color.
				        seriesKeys[varIdx] = labels[k];
				        lastColor = colorForKey(labels[k], seriesColors[k], usedColors);
					}
                    
            		//label de index
					labelStrings[varIdx] = odbcConnection.getColumnValue(columnOffset);
						
					if (chartType == 6 || chartType == 7)
                    {
                        // Column 0 is the label, so series k reads column k + 1.
                        valueStrings[varIdx] = odbcConnection.getColumnValue(k + 1);
                    }
					else if (seriesField2)
		            {
						//valor
						valueStrings[varIdx] = odbcConnection.getColumnValue(columnOffset + 1);					
		            }
					else //used labelField
		            {
						valueStrings[varIdx] = odbcConnection.getColumnValue(columnOffset); //get first by default
		            }

			        // Atualiza o valor máximo
					maxValue = Math.max(maxValue, Math.abs(CUtil.StringToDouble(valueStrings[varIdx])));
			        
			        //ajusta cor
					String colorTypePrefix;
					
					// The color source is the series color for types 6 and 7, then fixedColor,
					// then the row's third column.
					if (chartType == 6 || chartType == 7)
					{
						colorTypePrefix = seriesColors[k];
					}
					else if (!fixedColor.equals(""))
					{
					    colorTypePrefix = fixedColor;
					}
					else
					{
						colorTypePrefix = odbcConnection.getColumnValue(columnOffset + 2);
					}
					
					if (colorTypePrefix.equals("")) //sem cor configurada, gerar cores
					{
					    // An empty color is generated. Pie slices get colors numbered in order and
					    // derived with the background color. Types 2 and 3 get blue, and
					    // multi-series items get their series color.
					    if (chartType == 1) //pie
					    {
					        colors[varIdx] = CUtil.pickColor(pieColorIndex, CUtil.parseColor(fillColor));
					        pieColorIndex++;
					    }
					    else if (chartType == 2 || chartType == 3)
					    {
					    	colors[varIdx] = Color.BLUE;
					    }
					    else if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) // cor da série
                        {
					    	colors[varIdx] = lastColor;
                        }
					}
					else //uso cor definida, 
					{
					    // A non-empty color string is parsed as it is, overriding the series color
					    // for that item.
					    colors[varIdx] = CUtil.parseColor(colorTypePrefix);
					}
					
					// Each row fills the next slot, across all passes.
					varIdx++;
		            odbcConnection.isBeginning();
		        }
            }
			
			odbcConnection.disconnect(); //fecha conexao aqui
		}
		
		// The chart is redrawn even after an empty load, which leaves it cleared.
		refreshChart();
		
		return "";
	}
	
	/**
	 * Runs on the UI thread and rebuilds every series from the cached arrays, so loadData must
	 * have filled them. The old series are always removed first, and nothing is drawn when
	 * itemCount is 0.
	 */
	private void refreshChart()
	{
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void refresh()
			{
				if (chartWidget != null)
				{
					chartWidget.clear(); // limpa para não renderizar o antigo	
					
					if (itemCount == 0)
					{
						return;
					}
					
					if (chartType == 1) //Pie
				    { 
				        // One Segment per item with its own color. A donut size of 0 percent draws
				        // a full pie.
				        for (int i = 0; i < itemCount; i++)
				        {
				        	Segment pieData = new Segment(labelStrings[i], CUtil.StringToDouble(valueStrings[i]));
				        	SegmentFormatter pieStyle = new SegmentFormatter(colors[i]);
				        	
				        	chartWidget.addSeries(pieData, pieStyle);
				        }
                        
		                ((PieRenderer)chartWidget.getRenderer(PieRenderer.class)).setDonutSize(0, PieRenderer.DonutMode.PERCENT);                     
				    }
                    else if (chartType == 2 || chartType == 3) // uma série
                    {
                    	XYPlot graphChart = (XYPlot) chartWidget;
                    	
						// Y values only, so item i sits at x = i; the domain formatter maps i back
						// to labelStrings[i].
						Number[] xValues2 = new Number[itemCount];
						
						for (int i = 0; i < itemCount; i++)
						{
							xValues2[i] = CUtil.StringToDouble(valueStrings[i]);
						}
                       
    					SimpleXYSeries s3 = new SimpleXYSeries(Arrays.asList(xValues2), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, ""); // dat series

    					if (chartType == 2)
    					{
    						// Centering on zero lets negative bars extend below the axis.
    						graphChart.centerOnRangeOrigin(Integer.valueOf(0));
    						
    						// ColumnData pairs the series with the per-item colors, so each bar
    						// can take its own color; blue is only the formatter's base color.
    						ColumnData[] values = { new ColumnData(s3, colors) };
    						graphChart.addSeries(s3, new StyleFactory(Color.BLUE, Color.BLUE, values)); // usa cores dos items
    					}
    					else if (chartType == 3)
                        {
    					    // The line and its points take the first item's color.
    					    graphChart.addSeries(s3, new LineAndPointFormatter(colors[0], colors[0], null, null));                                
                        }
                        
                        graphChart.getLegendWidget().setVisible(false);
                        
                        //Aplica ajustes ao chart
                        
                        graphChart.setTicksPerRangeLabel(1);  // per tick
    					
                        if (rangeStep != 0)
                        {
                            graphChart.setRangeStep(XYStepMode.INCREMENT_BY_VAL, rangeStep);
                        }
                        
                        if (gridMode != 2)
                        {
                            graphChart.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
                        }
                        
                        if (!rangeMinText.equals(""))
                        {
                            graphChart.setRangeLowerBoundary(CUtil.StringToInt(rangeMinText), BoundaryMode.FIXED);
                        }
                        
                        if (!rangeMaxText.equals(""))
                        {
                            graphChart.setRangeUpperBoundary(CUtil.StringToInt(rangeMaxText), BoundaryMode.FIXED);
                        }
                        
    					graphChart.setRangeLabel(rangeAxisLabel);
    					// One domain step per index gives each item its own tick and label.
    					graphChart.setTicksPerDomainLabel(1);                        
                        graphChart.setDomainStepMode(XYStepMode.INCREMENT_BY_VAL);
                        graphChart.setDomainStepValue(1);
    					graphChart.setDomainLabel(domainAxisLabel);
    					graphChart.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
                        graphChart.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
    					
    					// The largest of maxValue and the two boundaries is formatted and its last
    					// character dropped. That text's measured width becomes the Y-label width,
    					// so the widest value fits.
    					String textMear = CUtil.DoubleToFixedString(Math.max(Math.max(maxValue, Math.abs(CUtil.StringToDouble(rangeMaxText))), Math.abs(CUtil.StringToDouble(rangeMinText))), 12, 1, true);
                        textMear = CUtil.left(textMear, textMear.length() - 1);
                    	                    	
    					//Calcula o ajuste ao tamanho dos labels do eixo Y
    					
    					Paint rangePaint = graphChart.getGraphWidget().getRangeLabelPaint();
    					graphChart.getGraphWidget().setRangeLabelWidth(rangePaint.measureText(textMear));
    					
    					if (chartType == 2)
                        {
    						// The usable width is 80% of the plot width minus the graph margins
    						// and paddings. It is split per item with integer division and 80% of
    						// each share is taken. Width 500 with 40 of margins gives 360; 6 items
    						// give 60 per item and bars 48 wide.
    						int domainMargins = (int) (graphChart.getWidth() * 0.8) - (int)(graphChart.getGraphWidget().getMarginLeft() + graphChart.getGraphWidget().getMarginRight() + graphChart.getGraphWidget().getPaddingLeft() + graphChart.getGraphWidget().getPaddingRight());
    						float	barWidth = 0.8f * (domainMargins / itemCount);
    						
    						((StyleProvider) graphChart.getRenderer(StyleProvider.class)).setBarWidthStyle(BarRenderer.BarWidthStyle.FIXED_WIDTH, barWidth);
    						// Half a bar plus 20 on each side keeps the first and last bars inside
    						// the grid: 44 for a 48-wide bar.
    						graphChart.getGraphWidget().setGridPadding(barWidth / 2 + 20, 10, barWidth / 2 + 20, 0);
                        }
                        else if (chartType == 3)
                        {
                            // With 5 items the domain runs from 0 to 4.2, so the last point is not
                            // on the edge.
                            graphChart.setDomainBoundaries(Integer.valueOf(0), itemCount - 0.8, BoundaryMode.FIXED);
                        }
    					
                        // Setup our custom domain value formatter
                        
                        ((XYPlot) chartWidget).setDomainValueFormat(new NumberFormat()
                        {
                            @Override
                            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field)
                            {
                                return format(Math.round(value), buffer, field);
                            }
                            
                            @Override
                            public StringBuffer format(long value, StringBuffer buffer, FieldPosition field)
                            {
                                return value < itemCount ? new StringBuffer(labelStrings[(int) value]) : new StringBuffer("");
                            }
                            
                            // The axis only formats labels; parsing is never supported.
                            @Override
                            public Number parse(String buffer, ParsePosition position)
                            {
                                //Not implemented for this use case
                                
                                throw new UnsupportedOperationException("Not yet implemented.");
                            }
                        });
                        
                        graphChart.getGraphWidget().refreshLayout();
                    } 
                    else if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) // várias séries
                    {
                    	// Items are grouped by series key in first-seen order. Within a series
                    	// they keep their item order, and index n becomes x = n.
                    	XYPlot graphChart = (XYPlot) chartWidget;
                    	ColumnData[] scale = new ColumnData[uniqueCount]; // size as variations
                    	int t2;
                    	int valIdx = 0;
                    	
                    	maxSeriesSize = 0;
                    	                    	
                    	// First pass counts the items of each series; second pass copies their
                    	// values, labels and colors. Keys A, B, A, B, A give A 3 items and B 2.
                    	for (int i = 0; i < uniqueCount; i++)
                        {
                    		t2 = 0;
                    		
                            for (int n = 0; n < itemCount; n++)
                            {
                            	if (uniqueKeys[i].equals(seriesKeys[n]))
                            	{
                            		t2++;
                            	}
                            }
                            
                            Number[] xValues2 = new Number[t2];
                            int val2Idx2 = t2;
                            String series[] = new String[val2Idx2];
                            int dexter[] = new int[val2Idx2];
                            
                            //foreach item by variation
                            
                            valIdx = 0;
                            
                            for (int n = 0; n < itemCount; n++)
                            {   
                            	if (uniqueKeys[i].equals(seriesKeys[n]))
                            	{
                            		xValues2[valIdx] = CUtil.StringToDouble(valueStrings[n]);
                            		series[valIdx] = labelStrings[n];
                                	dexter[valIdx] = colors[n];
                                	valIdx++;
                            	} 
                            }
                            
                            //cria a serie - cada quadrado de cor
                            
                            SimpleXYSeries s3 = new SimpleXYSeries(Arrays.asList(xValues2), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, ""); // dat series
                            // The series key becomes its legend title.
                            s3.setTitle(uniqueKeys[i]);
                            
                            if (chartType == 4 || chartType == 6)
                            {
                            	// The same scale array, filled one series at a time, goes to every
                            	// StyleFactory. The series color is its first item's color.
                            	scale[i] = new ColumnData(s3, dexter); 
        				        graphChart.addSeries(s3, new StyleFactory(dexter[0], dexter[0], scale));
                            }
                            else if (chartType == 5|| chartType == 7)
                            {
                                graphChart.addSeries(s3, new LineAndPointFormatter(dexter[0], dexter[0], null, null));
                            }
                            
                            // guarda a série com mais valores para os labels do eixo X
                            if (valIdx > maxSeriesSize)
                            {
                            	maxSeriesSize = valIdx;
                            	seriesLabels = series;
                            }
                        }                        
                      
                        if (chartType == 4 || chartType == 6)
                        {
                        	graphChart.centerOnRangeOrigin(Integer.valueOf(0));
                        }
                        
                        graphChart.getLegendWidget().setVisible(true);
                        
                        //Aplica ajustes ao chart
                        
                        graphChart.setTicksPerRangeLabel(1);  // per tick
                        if (rangeStep != 0)
                        {
                        	graphChart.setRangeStep(XYStepMode.INCREMENT_BY_VAL, rangeStep);
                        }
                        
                        if (gridMode != 2)
                        {
                            graphChart.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
                        }                        
                        
                        if (!rangeMinText.equals(""))
                        {
                            graphChart.setRangeLowerBoundary(CUtil.StringToInt(rangeMinText), BoundaryMode.FIXED);
                        }
                                                
                        if (!rangeMaxText.equals(""))
                        {
                            graphChart.setRangeUpperBoundary(CUtil.StringToInt(rangeMaxText), BoundaryMode.FIXED);
                        }
                        
                        graphChart.setRangeLabel(rangeAxisLabel);
                        graphChart.setTicksPerDomainLabel(1);                        
                        graphChart.setDomainStepMode(XYStepMode.INCREMENT_BY_VAL);
                        graphChart.setDomainStepValue(1);
                        graphChart.setDomainLabel(domainAxisLabel);
                        
                        graphChart.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
                        graphChart.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
                        
                    	String textMear = CUtil.DoubleToFixedString(Math.max(Math.max(maxValue, Math.abs(CUtil.StringToDouble(rangeMaxText))), Math.abs(CUtil.StringToDouble(rangeMinText))), 12, 1, true);
                        // chartType is 4 to 7 here, so two trailing characters are dropped before
                        // measuring.
                        textMear = CUtil.left(textMear, textMear.length() - (chartType == 2 ? 1 : 2));
                    	                    	
    					//Calcula o ajuste ao tamanho dos labels do eixo Y
    					
    					Paint rangePaint = graphChart.getGraphWidget().getRangeLabelPaint();
    					graphChart.getGraphWidget().setRangeLabelWidth(rangePaint.measureText(textMear));
    					
                        if (chartType == 4 || chartType == 6)
                        {
                        	int domainMargins = (int) (graphChart.getWidth() * 0.8) - (int)(graphChart.getGraphWidget().getMarginLeft() + graphChart.getGraphWidget().getMarginRight() + graphChart.getGraphWidget().getPaddingLeft() + graphChart.getGraphWidget().getPaddingRight());
                        	// Each index of the longest series gets an equal integer share of the
                        	// usable width, and bars are 90% of it. For example, 360 and 4 indices
                        	// give 90, so bars are 81 wide. The series are drawn side by side.
                        	float	barWidth = 0.9f * (domainMargins / maxSeriesSize);
                        	
                        	((StyleProvider) graphChart.getRenderer(StyleProvider.class)).setBarWidthStyle(BarRenderer.BarWidthStyle.FIXED_WIDTH, barWidth);
                            graphChart.getGraphWidget().setGridPadding(barWidth / 2 + 20, 10, barWidth / 2 + 20, 0);    
                            
	                        ((StyleProvider) graphChart.getRenderer(StyleProvider.class)).setBarRenderStyle(BarRenderer.BarRenderStyle.SIDE_BY_SIDE);                            
                        }
                        else if (chartType == 5 || chartType == 7)
    					{
                        	// The domain spans the longest series, for example 0 to 3.2 for 4
                        	// points.
                        	graphChart.setDomainBoundaries(Integer.valueOf(0), (double) maxSeriesSize - 0.8, BoundaryMode.FIXED);
    					}
                        
                        // Setup our custom domain value formatter

                        ((XYPlot) chartWidget).setDomainValueFormat(new NumberFormat()
                        {
                            @Override
                            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field)
                            {
                                return format(Math.round(value), buffer, field);
                            }
        
                            @Override
                            public StringBuffer format(long value, StringBuffer buffer, FieldPosition field)
                            {
                                // Labels come from the longest series; indices past it print
                                // nothing.
                                return value < maxSeriesSize ? new StringBuffer(seriesLabels[(int) value]) : new StringBuffer("");
                            }
        
                            @Override
                            public Number parse(String buffer, ParsePosition position)
                            {
                                // Not implemented for this use case
                                
                                throw new UnsupportedOperationException("Not yet implemented.");
                            }
                        });
                        
                        graphChart.getGraphWidget().refreshLayout();
                    }
					
					// Repaints once after every series and axis setting is in place.
					chartWidget.redraw();
                }
			}
		});  
	}
	
	/**
	 * Returns the color of the given series, registering the series on first use.
	 */
	private int colorForKey(String seriesId, String colorParam, int[] usedColors)
	{
	    // Linear search over the registered keys. A match returns the color stored when the key
	    // first appeared, even if this row names a different color.
	    int colorPrefix = 0;
	    
        for (int b = 0; b < uniqueCount; b++)
        {
            if (seriesId.equals(uniqueKeys[b]))
            {
            	return usedColors[b];
            }
        }

        // A new series with no configured color gets a generated color numbered by its position
        // and derived with the background color.
        if (colorParam.equals(""))
        {
            colorPrefix = CUtil.pickColor(uniqueCount, CUtil.parseColor(fillColor));
        }
        else
        {
            colorPrefix = CUtil.parseColor(colorParam);
        }
        
        // Appends the key and its color at uniqueCount. The arrays hold itemCount entries, which
        // is enough because each item adds at most one key.
        uniqueKeys[uniqueCount] = seriesId;
        usedColors[uniqueCount] = colorPrefix;
        uniqueCount++;
        
        return colorPrefix;
	}
    
	/**
	 * Draws the chart into an ARGB bitmap the size of its layout params and writes it in the
	 * chosen format. Codes 1 BMP, 2 JPEG, 4 PCX and 5 PNG are handled; any other code writes
	 * nothing. The widget must exist and have a positive width and height, since createBitmap
	 * rejects zero sizes.
	 */
	public void saveImage(String file, int format) throws Exception
	{
		try
		{
		    boolean hideBorder = false;
			Bitmap bitmap = Bitmap.createBitmap(chartWidget.getLayoutParams().width, chartWidget.getLayoutParams().height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			
			// Lays the view out at its current position before drawing it onto the off-screen
			// canvas.
			chartWidget.layout(chartWidget.getLeft(), chartWidget.getTop(), chartWidget.getRight(), chartWidget.getBottom());
			
			// A standard border is painted in the background color for the capture and restored
			// afterwards, so the saved image has no visible border.
			if (borderStyle == BorderStyle.STANDARD)
			{
			    setBorderStyle(BorderStyle.NONE);
			    hideBorder = true;
			}
			
			chartWidget.draw(canvas);
			
			if (hideBorder)
			{
			    setBorderStyle(BorderStyle.STANDARD);
			}
			
			File saveFile = new File(file);
			
			switch (format)
	        {
                case 1: // BMP
                {
                    CUtil.saveBmp(bitmap, file, false, false);
                    break;
                }
    
                case 2: // JPEG
                {
                    saveFile.createNewFile();
                    
                    FileOutputStream out = new FileOutputStream(saveFile);
                    
                    // Quality 100 gives the least JPEG compression loss.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        
                    out.flush();
                    out.close();
                    break;
                }
    
                case 4: // PCX
                {
                    CUtil.savePcx(bitmap, file);
                    break;
                }
    
                case 5: // PNG
                {
                    saveFile.createNewFile();
                    
                    FileOutputStream out = new FileOutputStream(saveFile);
                    
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        
                    out.flush();
                    out.close();
                    break;
                }
	        }
		}
		catch (OutOfMemoryError e)
		{
            // A bitmap too large for memory is reported as a checked Exception carrying the error
            // message.
            throw new Exception("Out of memrory!\r\n" + e.getMessage());
        }
	}
}
