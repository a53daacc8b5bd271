package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An image control in mode 5 fits its image into the view, then zooms within its limits.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {

	@Test
	public void fitsTheImageAndKeepsTheZoomWithinItsLimits() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ZoomImageView view = new ZoomImageView(activity);
		view.setMinZoom(.1f);
		view.setMaxZoom(1);
		view.setImageBitmap(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
		// Asked before the view has a size: the fit is made once it is laid out.
		view.fitImage();
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 200);

		assertEquals(0.5f, view.getCurrentZoom(), 1e-6);
		assertEquals(new RectF(0, 75, 200, 125), shown(view));

		view.setZoom(3);
		assertEquals(1f, view.getCurrentZoom(), 1e-6);
		// Wider than the view: no gap at either side; lower than it: centred.
		RectF r = shown(view);
		assertEquals(400, r.width(), 1e-3);
		assertEquals(100, r.height(), 1e-3);
		assertEquals(50, r.top, 1e-3);
		assertEquals(true, r.left <= 0 && r.right >= 200);
	}

	private static RectF shown(ZoomImageView view) {
		RectF r = new RectF(0, 0, 400, 100);
		Matrix m = view.getImageMatrix();
		m.mapRect(r);
		return r;
	}
}
