/*
 * Signature pad that keeps finished strokes in an off-screen bitmap and draws the stroke in
 * progress as a path on top of it. Touch down, move and up can each launch a form action through
 * ActionExecutor when the BarcodeData enables it, independently of drawing. Drawing builds a
 * smoothed path from touch down to touch up, then paints it into the bitmap and clears the path.
 * Resizing rebuilds the bitmap and stretches the old strokes into it.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;

public class SignatureView extends ImageView {

	Bitmap				bitmap = null;
	Canvas				canvas = null;
	private Paint		bitmapPaint = null;
	/**
	 * Size of the current bitmap, updated wherever the bitmap is created.
	 */
	int					height=0, width=0;
	Paint 				strokePaint = null;
	/**
	 * Holds the stroke look stored by saveStrokeStyle for restoreStrokeStyle.
	 */
	private Paint		savedPaint = null;
	private Path 		path = null;
	/**
	 * End point of the last accepted segment; moves that come closer than 4 pixels do not update
	 * it.
	 */
	private float 		lastX, lastY;
	private int			savedX=0, savedY=0;
	/**
	 * Shift applied when drawing the bitmap, set back to 0 after every draw.
	 */
	private	int			offsetX=0, offsetY=0;
	private BarcodeData	data = null;
	Paint				borderPaint = null;
	/**
	 * Set when a stroke finishes and cleared by clearBitmap, so it tells whether anything was
	 * drawn since the last clear.
	 */
	boolean				touchReleased = false;

	public SignatureView(BarcodeData data, Context context) {
		super(context);

		this.data = data;

		path = new Path();
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		strokePaint = new Paint();
		savedPaint = new Paint();

		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(0xFF000000);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Creates the bitmap only if none exists yet; a later call with other sizes does nothing, and
	 * resizing is left to onSizeChanged.
	 */
	void allocateBuffer( int w, int h )
	{
		if( bitmap==null ) {
			// allocate the bitmap
			bitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
			canvas = new Canvas( bitmap );
			// clearBitmap erases the bitmap field, so it must run after the bitmap is assigned.
			clearBitmap();
			this.width = w;
			this.height = h;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);


		// Rebuilds only on a real size change, so a layout pass at the same size keeps the strokes
		// untouched.
		if( bitmap==null || bitmap.getWidth()!=w || bitmap.getHeight()!=h )
		{
			Bitmap oldBitmap = bitmap;
			bitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
			canvas = new Canvas( bitmap );
			clearBitmap();
			this.width = w;
			this.height = h;

			if( oldBitmap!=null ) {
				// Old strokes are scaled, not cropped: a 200x100 bitmap resized to 400x100 is
				// stretched to double width.
				canvas.drawBitmap(oldBitmap,
						new Rect(0, 0, oldBitmap.getWidth(), oldBitmap.getHeight()),
						new Rect(0, 0, w, h),
						null);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.drawBitmap(bitmap, offsetX, offsetY, bitmapPaint );
		// The path holds only the stroke in progress, since finished strokes are already in the
		// bitmap; drawing it second puts the live stroke on top.
		canvas.drawPath(path, strokePaint);

		// draw border if necessary

		if( data.borderStyle== FormControl.BorderStyle.STANDARD )
			canvas.drawRect( 0, 0, getWidth()-1, getHeight()-1, borderPaint );

		resetOffset();

		canvas.restore();
	}

	private void resetOffset() {
		offsetX=0;
		offsetY=0;
	}

	/**
	 * Fills with data.fillColor, or white when that can't be parsed. It also marks that no stroke has
	 * finished since the clear.
	 */
	public void clearBitmap()
	{
		bitmap.eraseColor(CUtil.parseBackgroundColor(data.fillColor));
		invalidate();
		touchReleased = false;
		System.gc();
	}

	private void startStroke(float x, float y)
	{
		// prevent any scrolling of the parent that might interfere with the gesture.
		getParent().requestDisallowInterceptTouchEvent( true );

		// Each stroke starts a fresh path, because earlier strokes already live in the bitmap.
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	private void continueStroke( float x, float y )
	{
		final float dx = Math.abs( x-lastX );
		final float dy = Math.abs( y-lastY );

		// Moves under 4 pixels on both axes are skipped, which keeps out jitter. From (10,10), a
		// move to (13,12) is ignored, while a move to (16,12) adds a curve.
		if( dx>=4 || dy>=4 )
		{
			// Uses the last point as the control and ends halfway to the new one, which rounds
			// corners. From (10,10) to (16,12), the curve ends at (13,11).
			path.quadTo(lastX, lastY, (x+lastX)/2,(y+lastY)/2);
			lastX = x;
			lastY = y;
		}
	}

	private void endStroke()
	{
		// Finishing at the last accepted point closes the half-segment that continueStroke leaves
		// open; a tap with no move becomes a zero-length line.
		path.lineTo( lastX, lastY );
		// Commits the stroke into the bitmap so that the path can be reset.
		canvas.drawPath( path, strokePaint );
		path.reset();

		// stop preventing the scrolling

		getParent().requestDisallowInterceptTouchEvent(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		  // Action calls run before drawing and regardless of drawingEnabled; only move actions
		  // are held back while the dialog is cancelling.
		  switch ( event.getAction() )
		  {
		  	case MotionEvent.ACTION_DOWN:
		  		if( data.downEnabled)
				{
					// A new executor is made for each event, with a Handler bound to the calling
					// thread's looper.
					final ActionExecutor updater = new ActionExecutor( new Handler(), data.dialog );
					updater.runAction( data.dialog.formId, data.tabOrder, "X10" );
				}
		  		break;

		  	case MotionEvent.ACTION_UP:
		  		if( data.upEnabled )
		  		{
					final ActionExecutor updater = new ActionExecutor( new Handler(), data.dialog );
					updater.runAction( data.dialog.formId, data.tabOrder, "X12" );
				}
				break;

		  	case MotionEvent.ACTION_MOVE:
				if( data.moveEnabled && !data.dialog.cancelRequested )
				{
					final ActionExecutor updater = new ActionExecutor( new Handler(), data.dialog );
					updater.runAction( data.dialog.formId, data.tabOrder, "X11" );
				}
		  		break;
		  }

		  if( data.drawingEnabled )
		  {

			  float x = event.getX();
			  float y = event.getY();

			  switch ( event.getAction() )
			  {
				  case MotionEvent.ACTION_DOWN:
					  startStroke(x, y);
					  invalidate();
					  break;

				  case MotionEvent.ACTION_MOVE:
					  continueStroke( x, y );
					  invalidate();
					  break;

				  case MotionEvent.ACTION_UP:
					  endStroke();
					  touchReleased = true;
					  invalidate();
					  break;

				  case MotionEvent.ACTION_CANCEL:
					  // treat like an up event
					  endStroke();
					  touchReleased = true;
					  invalidate();
					  break;
			  }
		  }

		  // Always consuming the event keeps the whole gesture coming here, even when neither
		  // drawing nor any action is enabled.
		  return true;
	}

	// These are used to temporarily override the current stroke appearance.

	void saveStrokeStyle()
	{
		// Copies only color, width, style and path effect; other Paint settings are not saved.
		savedPaint.setColor( strokePaint.getColor() );
		savedPaint.setStrokeWidth( strokePaint.getStrokeWidth() );
		savedPaint.setStyle( strokePaint.getStyle() );
		savedPaint.setPathEffect( strokePaint.getPathEffect() );
	}

	void restoreStrokeStyle()
	{
		// Without a prior saveStrokeStyle, this applies the defaults of a fresh Paint.
		strokePaint.setColor( savedPaint.getColor() );
		strokePaint.setStrokeWidth( savedPaint.getStrokeWidth() );
		strokePaint.setStyle( savedPaint.getStyle() );
		strokePaint.setPathEffect( savedPaint.getPathEffect() );
	}
}
