package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of an image control in mode 5: the image is drawn through a matrix that the user
 * scales with two fingers and moves with one. The zoom is the number of screen pixels per image
 * pixel, kept between the minimum and maximum zoom.
 */
public class ZoomImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float minZoom = 1f, maxZoom = 1f;
	private float currentZoom = 1f;
	private float lastX, lastY;
	/**
	 * fitImage called before the view had a size or an image; the fit is done in onSizeChanged.
	 */
	private boolean fitPending = false;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomAt(currentZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setMinZoom(float zoom) {
		minZoom = zoom;
	}

	public void setMaxZoom(float zoom) {
		maxZoom = zoom;
	}

	public float getCurrentZoom() {
		return currentZoom;
	}

	/**
	 * Scales the image to the largest size at which it shows whole, centred in the view.
	 */
	public void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			fitPending = true;
			return;
		}
		fitPending = false;
		currentZoom = Math.min((float)getWidth() / d.getIntrinsicWidth(), (float)getHeight() / d.getIntrinsicHeight());
		matrix.setScale(currentZoom, currentZoom);
		keepInView();
	}

	/**
	 * Sets the zoom, clamped to the minimum and maximum, about the centre of the view.
	 */
	public void setZoom(float zoom) {
		zoomAt(zoom, getWidth() / 2f, getHeight() / 2f);
	}

	private void zoomAt(float zoom, float focusX, float focusY) {
		zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
		float factor = zoom / currentZoom;
		matrix.postScale(factor, factor, focusX, focusY);
		currentZoom = zoom;
		keepInView();
	}

	/**
	 * Centres the image on an axis where it is smaller than the view; elsewhere moves it so that
	 * no gap shows at an edge.
	 */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			float dx = 0, dy = 0;
			if (r.width() <= getWidth())
				dx = (getWidth() - r.width()) / 2f - r.left;
			else if (r.left > 0)
				dx = -r.left;
			else if (r.right < getWidth())
				dx = getWidth() - r.right;
			if (r.height() <= getHeight())
				dy = (getHeight() - r.height()) / 2f - r.top;
			else if (r.top > 0)
				dy = -r.top;
			else if (r.bottom < getHeight())
				dy = getHeight() - r.bottom;
			matrix.postTranslate(dx, dy);
		}
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (fitPending)
			fitImage();
		else
			keepInView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepInView();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the finger left on the screen goes on moving the image from where it is
				int index = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(index);
				lastY = event.getY(index);
				break;
		}
		return true;
	}
}
