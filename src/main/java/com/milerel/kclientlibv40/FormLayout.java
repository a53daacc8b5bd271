/*
 * Absolute-positioned container for dialog content that can draw a stroked border, force an exact
 * size, and report finger lifts to an owning LooperControl. While dialog.cancelRequested is set,
 * both touch hooks return true, swallowing every event so neither the layout nor its children
 * react.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

public class FormLayout extends AbsoluteLayout {

	CMyFormDlg dialog = null;
	
	boolean drawBorder = false;

	PageLayout group = null;

	int fixedWidth = -1;
	int fixedHeight = -1;

	LooperControl control = null;

	Paint borderPaint = null;


	public FormLayout(CMyFormDlg dialog, PageLayout group, Context context) {
		super(context);

		this.dialog = dialog;
		this.group = group;
		
		// Installing even an empty listener makes the layout clickable, so it consumes taps
		// instead of letting them fall through to views behind it.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//clicks are ignored
			}
		});
	}

	public void setBorderColor(int color) {
		if(borderPaint == null) {
			borderPaint = new Paint();
			borderPaint.setStyle(Paint.Style.STROKE);
		}
		borderPaint.setColor(color);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dialog.cancelRequested) {
			return true;
		}
		else {
			if(control != null) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					control.selectIndex(control.recyclerView.d(this), false);
				}
			}
			
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (dialog.cancelRequested) {
			return true;
		}
		else {
			if(control != null) {
				// Repeated here because when a child consumes the gesture, the lift reaches this
				// method but not onTouchEvent.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					control.selectIndex(control.recyclerView.d(this), false);
				}
			}
			
			return super.onInterceptTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (drawBorder) {
			if(borderPaint == null) {
				borderPaint = new Paint();
				borderPaint.setStyle(Paint.Style.STROKE);				
			}
			canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, borderPaint);
		}

		super.onDraw(canvas);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int newWidth = widthMeasureSpec;
		// Zero or the default -1 keeps the parent's spec; a fixedWidth of 300, for example, yields
		// exactly 300 px whatever the parent offers.
		if(fixedWidth > 0){
			newWidth = MeasureSpec.makeMeasureSpec(fixedWidth, MeasureSpec.EXACTLY);
		}

		int newHeight = heightMeasureSpec;
		if(fixedHeight > 0){
			newHeight = MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY);                
		}

		super.onMeasure(newWidth, newHeight);
	}
}
