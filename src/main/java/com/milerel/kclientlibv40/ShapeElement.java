/*
 * Paints a line, a rectangle (plain or rounded) or an oval into a CanvasView, with geometry kept
 * per layout in bounds and picked by dialog.coordIndex. attachView creates a new view or reuses a
 * given one, pushes the colors into it and sets its AbsoluteLayout position and size, scaling each
 * axis with dialog.scaleValueAt. The position and size setters write both bounds and the cached
 * left, top, width, height and thickness fields, then patch the view's layout params. reset
 * reloads the cached fields from the current layout's bounds. draw reads those cached fields
 * rather than bounds. Several inherited setters store other data: setCaption holds the border
 * color and setDisplayValue the fill color.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Form control that paints a line, rectangle or oval onto a CanvasView. Geometry is kept per
 * layout in bounds, selected by dialog.layoutIndex.
 */
public class  ShapeElement extends FormControl
{
	/**
	 * Cached geometry in unscaled units, copied from bounds by reset and the setters; draw reads
	 * width and height from here, and for lines it overwrites height.
	 */
	int top;
	int left;
	int width;
	int height;
	/**
	 * A dashMode of 2 makes draw dash the line; thickness is the stroke width in unscaled units.
	 */
	int dashMode;
	int thickness;
	/**
	 * 1 is a line, 2 a rectangle, 3 an oval and 4 an oval squared into a circle.
	 */
	int shape;
	boolean rounded=false;
	/**
	 * Indexed by dialog.coordIndex and used as both the x and y corner radius of rounded
	 * rectangles.
	 */
	int[] cornerRadii=null;
	/**
	 * Four characters for the left, top, right and bottom edges; "1111" means a full border.
	 */
	public String borderMask;
	public boolean locked=false;
	boolean dirty=false;

	

	/**
	 * Null until attachView; isAvailable clears it, and every setter skips view updates while it
	 * is null.
	 */
	CanvasView view=null; 
	
	public ShapeElement()
	{
		alignment=10;
		pageIndex=0;
		bounds = new IntRect[2];
		bounds[0] = new IntRect();
		bounds[1] = new IntRect();
		cornerRadii= new int[2];
		cornerRadii[0]=5;
		cornerRadii[1]=5;
		name="";
	}
	
	@Override
	public boolean attachView(AbsoluteLayout vp, int index, Context context, View preview)
	{
		// An empty mask becomes "1111", so draw's four charAt checks always have four characters
		// to read.
		if(borderMask.equals(""))
			borderMask="1111";

		// A reused preview view keeps its layout params, and its renderer is pointed at this
		// control so it paints this shape.
		if(preview==null)
		{
			view = new CanvasView(this,context);
			view.setPadding(0, 0, 0, 0);
		}
		else
		{
			view=(CanvasView)preview;
			view.renderer=this;
		}

		// These run after view is set, so each color setter also invalidates the view.
		setActive(enabled);
		setCaption(borderColor);
		setDisplayValue(fillColor);
		
		// Only a newly created view is added to vp, at the given index. The LayoutParams
		// constructor takes width, height, x, y, with axis 1 scaling horizontal values and axis 2
		// vertical ones.
		if(preview==null)
		{
			setViewId( index );
		
			vp.addView( createView(), index, new AbsoluteLayout.LayoutParams ( 
						 dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(),1),
						 dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(),2),
						 dialog.scaleValueAt(bounds[dialog.coordIndex].getX(),1),
						 dialog.scaleValueAt(bounds[dialog.coordIndex].getY(),2)));
		}
		else
		{
			AbsoluteLayout.LayoutParams llp=( AbsoluteLayout.LayoutParams)view.getLayoutParams();
			llp.x=dialog.scaleValueAt(bounds[dialog.coordIndex].getX(),1);
			llp.y=dialog.scaleValueAt(bounds[dialog.coordIndex].getY(),2);
			llp.width=  dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(),1);
			llp.height= dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(),2);
			view.setLayoutParams(llp);
		}

		return true;
	}

	@Override
	public boolean isAvailable()
	{
		// Drops the view reference and always reports availability.
		view=null;
		return true;
	}
	
	@Override
	public void setDisplayValue(String text)
	{
		// draw fills the shape only when CUtil.StringToInt of this value is at least 0.
		fillColor=text;
		
		if(view!=null)
			view.invalidate();
	}

	@Override
	public void setVisibleFlag(boolean value)
	{
		visible=value;
	}
	
	@Override
	public View createView()
	{
		return view;
	}

	@Override
	public void setPattern(String sv)
	{
		
	}
	
	@Override
	public void setCaption(String sv)
	{
		borderColor=sv;
		
		if(view!=null)
			view.invalidate();
	}



	@Override
	public void setFontSize(int sv)
	{
		// The font size is stored in colIndex and is not used elsewhere in this class.
		colIndex=sv;
	}
	
	@Override
	public void setBorderStyle(BorderStyle value)
	{
		borderStyle=value;
	}

	@Override
	public void refresh()
	{
		
	}

	@Override
	public void setEnabledFlag(boolean newVal) {
		// INVISIBLE keeps the view's space in the layout while hiding it.
		if (view != null)
			view.setVisibility(newVal ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void setDataValue(String value)
	{
		label = value;
	}

	@Override
	public String getText() {
		return label;
	}

	@Override
	public void setFormat(String text)
	{
		hint=text;
	}
	

	@Override
	public String getDisplayText() {
		return hint;
	}

	@Override
	public int getRepeatCount()
	{
		return 0;
	}

	
	@Override
	public void reset() {
		// cache the bounds of the current layout and reapply them to the view

		int index = dialog.coordIndex;
		
		left =bounds[index].getLeft();
		top = bounds[index].getTop();
		width =bounds[index].getWidth();
		height = bounds[index].getHeight();

		if (view != null) {
			refresh();
			// refresh does nothing here. Fresh layout params replace the old ones, with left and
			// top as the x and y position.
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(
					bounds[index].getWidth(), 1), dialog.scaleValueAt(bounds[index].getHeight(), 2), dialog.scaleValueAt(bounds[index].getLeft(), 1),
					dialog.scaleValueAt(bounds[index].getTop(), 2)));
		}
		
	}
	
	
	/**
	 * Sets the left edge. In layout 1 with zoomLevel 2 the value is converted first.
	 */
	@Override
	public void setZOrder(int zorder) {
		// The conversion happens before storing, so bounds keeps the converted value, and only the
		// layout x is rescaled afterwards.
		if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
			zorder = dialog.scaleX(zorder);

		bounds[ dialog.coordIndex ].setLeft(zorder);
		left = zorder;
		
		if (view != null)
		{
			AbsoluteLayout.LayoutParams llp=( AbsoluteLayout.LayoutParams)view.getLayoutParams();
			llp.x=dialog.scaleValueAt(left,1);
			view.setLayoutParams(llp);
		}
		
	}
	
	@Override
	public void setAlignment(int alignment)	{
		// Sets the top edge, following the same convert, store and patch steps as setZOrder.
		if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
			alignment = dialog.scaleY(alignment);

		bounds[ dialog.coordIndex ].setTop(alignment);
		top = alignment;
		
		if (view != null)
		{
			AbsoluteLayout.LayoutParams llp=( AbsoluteLayout.LayoutParams)view.getLayoutParams();
			llp.y=dialog.scaleValueAt(alignment,2);
			view.setLayoutParams(llp);
		}
	}

	
	@Override
	public void setMaxLength(int length) {
		// Sets the width, following the same pattern.
		if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
			length = dialog.scaleX(length);

		bounds[ dialog.coordIndex ].setWidth(length);
		width = length;
		
		if (view != null)
		{
			AbsoluteLayout.LayoutParams llp=( AbsoluteLayout.LayoutParams)view.getLayoutParams();
			llp.width=dialog.scaleValueAt(width,1);
			view.setLayoutParams(llp);
		}
	}
	

	@Override
	public void setRowHeight(int rh2) {
		// Sets the height in bounds. For shapes 2 to 4 it goes into height, otherwise into
		// thickness; the view's layout height takes rh2 in every case.
		if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
			rh2 = dialog.scaleY(rh2);

		bounds[ dialog.coordIndex ].setHeight(rh2);
		
		if(shape==2)
			height = rh2;
		else if(shape==3)
			height = rh2;
		else if(shape==4)
			height = rh2;
		else
			thickness=rh2;
		
		if (view != null)
		{
			AbsoluteLayout.LayoutParams llp=( AbsoluteLayout.LayoutParams)view.getLayoutParams();
			llp.height=dialog.scaleValueAt(rh2,2);
			view.setLayoutParams(llp);
		}
	}
	
	@Override
	public int getMaxLength() {
		// getMaxLength is left value.
		return bounds[ dialog.coordIndex ].getLeft();
	}

	@Override
	public int getRowHeight() {
		// getRowHeight is top value.
		return bounds[ dialog.coordIndex ].getTop();
	}

	/**
	 * Returns the current layout's width; getSelectionEnd returns its height.
	 */
	@Override
	public int getSelectionStart() {
		return bounds[ dialog.coordIndex ].getWidth();
	}

	@Override
	public int getSelectionEnd() {
		return bounds[ dialog.coordIndex ].getHeight();
	}

	
	
	public void setViewId(int index)
	{
		// view must already be set; attachView calls this only after assigning it.
		maxLength= index;
		view.setId(index);
	}

	/**
	 * Coordinates are relative to the view's own origin (0,0) and scaled per axis.
	 */
	public void draw(Canvas c, Paint p)
	{
		int thkn=thickness;
		Rect rect ;
		
		if(thkn<=0 && thickness>0)
			thkn=1;
		
		if(shape==1) //line
		{
			int off=0;
			
			// Dash and gap lengths grow with thickness; for example, thickness 2 gives 20 on and
			// 16 off.
			if(dashMode==2)
				p.setPathEffect(new DashPathEffect(new float[]{10*thkn,8*thkn}, 0));
			else
				p.setStyle(Style.STROKE);
			
			p.setColor(CUtil.parseColor(borderColor));
			
			
			// When the line is wider than it is thick, it runs horizontally at y = floor(thkn/2);
			// for example, thickness 3 gives y 1, which centers the stroke in its band. Otherwise
			// it runs vertically down the middle, with the width as its stroke width and thkn as
			// its length.
			if(width>=thkn)
			{
				off=(int)Math.floor(thkn/2.0);
				
				if(off<0)
					off=0;
				
				height=0;
				p.setStrokeWidth(dialog.scaleValueAt(thkn,2));
				c.drawLine(dialog.scaleValueAt(0,1), dialog.scaleValueAt( off,2 ),dialog.scaleValueAt( width,1), dialog.scaleValueAt( off+height,2 ), p);
			}
			else
			{
				off=(int)Math.floor(width/2.0);
				
				if(off<0)
					off=0;
				
				height=thkn;
				p.setStrokeWidth(dialog.scaleValueAt(width,1));
				c.drawLine(dialog.scaleValueAt(off,1), dialog.scaleValueAt( 0,2 ),dialog.scaleValueAt( off,1), dialog.scaleValueAt( height,2 ), p);
				
			}
		}
		else if(shape==2 || shape==3 || shape==4)
		{
			// The inset is half the thickness, plus 1 for ovals; for example, thickness 4 gives 2
			// for a rectangle and 3 for an oval. It is converted with the same function as the
			// border stroke width, so the stroke stays inside the view.
			int off=(int)Math.floor(thkn/2.0);
			
			if(shape==3 || shape==4)
				off++;
			
			if(off<0)
				off=0;
			
			int ix=dialog.inverseScaleCurrent(off);
			
			rect= new Rect(dialog.scaleValueAt(0,1)+ix, dialog.scaleValueAt(0,2)+ix, dialog.scaleValueAt(width,1)-ix, dialog.scaleValueAt(height,2)-ix);
			
			if(shape==3 || shape==4)
			{
				p.setStrokeJoin(Join.ROUND);
				p.setStrokeCap(Cap.ROUND);
			}
			else
			{
				p.setStrokeJoin(Join.MITER);
				p.setStrokeCap(Cap.SQUARE);
			}
			
			if(shape==4) //circle: square the bounds
			{
				int d,di;
				
				// For example, a 100x60 rectangle gives d 40 and di 20, and trimming both sides
				// leaves 60x60. An odd d of 41 takes 21 from the left and 20 from the right.
				if(rect.width()>rect.height())
				{
					d=rect.width()-rect.height();
					di=d/2;
				
					rect.set(rect.left+(d-di), rect.top, rect.right-di, rect.bottom);
				}
				else if(rect.width()<rect.height())
				{
					d=rect.height()-rect.width();
					di=d/2;
					rect.set(rect.left, rect.top+(d-di), rect.right, rect.bottom-di);
				}
				
			}
			
			if(CUtil.StringToInt(fillColor)>=0)
			{
				p.setStyle(Style.FILL);
				p.setColor(CUtil.parseColor( fillColor));
				p.setStrokeWidth(1f);
				if(!(shape==3 || shape==4))
				{
					// Rounded corners apply only with a full border mask.
					if(rounded && borderMask.equals("1111"))
						c.drawRoundRect(new RectF(rect), dialog.scaleValueAt(cornerRadii[dialog.coordIndex],1),dialog.scaleValueAt(cornerRadii[dialog.coordIndex],2), p);
					else if(borderMask.equals("1111"))
						c.drawRect(rect, p);
					else
					{
						// A partial border fills the whole view area rather than the inset rect,
						// pulled in by xr and yr. For example, with ix1 6 and ixs 4, xr is 1.
						int xr=0,yr=0;
						int rcx1,rcy1,rcx2,rcy2;
						int ixs,ix1,ix2;
						
						ixs=dialog.inverseScaleCurrent(thkn);
						ix1=dialog.scaleValueAt(thkn,1);
						ix2=dialog.scaleValueAt(thkn,2);
						
						// compensate the difference between axis scaling and uniform stroke scaling
						if(ix1!=ixs)
							xr=(ix1-ixs)/2;
						
						if(ix2!=ixs)
							yr=(ix2-ixs)/2;
						
						rcx1=dialog.scaleValueAt(0,1);
						rcx2=dialog.scaleValueAt(width,1);
						
						rcy1=dialog.scaleValueAt(0,2);
						rcy2=dialog.scaleValueAt(height,2);
						
						
						c.drawRect(new Rect(rcx1+xr, rcy1+yr, rcx2-xr, rcy2-yr), p);
					}
				}
				else
					c.drawOval(new RectF(rect), p);
			}
			
			// The border stroke width uses the same converter as the inset, so the outer edge of
			// the stroke meets the view's edge.
			p.setColor(CUtil.parseColor(borderColor));
			p.setStyle(Style.STROKE);
			p.setStrokeWidth(dialog.inverseScaleCurrent(thkn));
			
			if(shape==3 || shape==4)
				c.drawOval(new RectF(rect), p);
			else if(!borderMask.equals("1111"))
			{
				// Mask positions 0 to 3 draw the left, top, right and bottom edges of the inset
				// rectangle.
				if(borderMask.charAt(0)=='1')
					c.drawLine(rect.left, rect.top, rect.left, rect.bottom,p);
				if(borderMask.charAt(1)=='1')
					c.drawLine(rect.left, rect.top, rect.right, rect.top,p);
				if(borderMask.charAt(2)=='1')
					c.drawLine(rect.right, rect.top, rect.right, rect.bottom,p);
				if(borderMask.charAt(3)=='1')
					c.drawLine(rect.left, rect.bottom, rect.right, rect.bottom,p);
					
			}
			else if(rounded)
				c.drawRoundRect(new RectF(rect), dialog.scaleValueAt(cornerRadii[dialog.coordIndex],1),dialog.scaleValueAt(cornerRadii[dialog.coordIndex],2), p);
			else
				c.drawRect(rect, p);
		}
	}
}
