package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Drawing area of a page (MFPGD type 7), shown as a SignatureView: the user draws on it with a
 * finger while it is editable, scripts draw shapes, texts, images and barcodes into its bitmap, and
 * saveImage writes that bitmap to a file. The background colour is fillColor. Font colours come as
 * RRRGGGBBB numbers, background colours already parsed.
 */
public class BarcodeData extends FormControl
{

	public SignatureView view = null;

	boolean downEnabled = false;		// X10
	boolean moveEnabled = false;		// X11
	boolean upEnabled = false;			// X12
	/**
	 * The user may draw on the control; set by the editable flag.
	 */
	boolean drawingEnabled = true;

	public BarcodeData()
	{
		alignment = 7;
		pageIndex = 0;
		bounds = new IntRect[2];
		bounds[0] = new IntRect();
		bounds[1] = new IntRect();
		name = "";
	}

	@Override
	public boolean attachView(AbsoluteLayout layout, int tabOrder, Context context, View onResumeView)
	{
		int i = dialog.coordIndex;
		if (onResumeView == null)
		{
			view = new SignatureView(this, context);
			view.allocateBuffer(Math.max(dialog.scaleValueAt(bounds[i].getWidth(), 1), 1), Math.max(dialog.scaleValueAt(bounds[i].getHeight(), 2), 1));
		}
		else
			view = (SignatureView)onResumeView;

		setActive(enabled);
		setCaption(borderColor);
		setVisibleFlag(visible);
		setBorderStyle(borderStyle);

		if (onResumeView == null)
		{
			view.setId(tabOrder);
			layout.addView(createView(), tabOrder,
					new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[i].getWidth(), 1), dialog.scaleValueAt(bounds[i].getHeight(), 2),
							dialog.scaleValueAt(bounds[i].getX(), 1), dialog.scaleValueAt(bounds[i].getY(), 2)));
		}
		else
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
			layoutParams.x = dialog.scaleValueAt(bounds[i].getX(), 1);
			layoutParams.y = dialog.scaleValueAt(bounds[i].getY(), 2);
			layoutParams.width = dialog.scaleValueAt(bounds[i].getWidth(), 1);
			layoutParams.height = dialog.scaleValueAt(bounds[i].getHeight(), 2);
			view.setLayoutParams(layoutParams);
		}
		return true;
	}

	/**
	 * Detaches the control; the drawing stays with the view.
	 */
	@Override
	public boolean isAvailable()
	{
		view = null;
		return true;
	}

	/**
	 * Writes the drawing to a file: 1 BMP, 2 JPEG, 4 PCX, 5 PNG (CUtil.saveBitmap).
	 */
	void saveImage(String path, int fileType) throws Exception
	{
		CUtil.saveBitmap(view.bitmap, fileType, false, path, false);
	}

	/**
	 * Draws the outline of the rectangle with the current stroke.
	 */
	void drawRectangle(int x1, int y1, int x2, int y2)
	{
		view.canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), view.strokePaint);
		view.invalidate();
	}

	/**
	 * Fills the rectangle with backColor and writes the text into it, broken into lines.
	 */
	void drawFormattedText(int x1, int y1, int x2, int y2, String text, int fontColor, boolean bold, int backColor)
	{
		Rect r = fillRect(x1, y1, x2, y2, backColor);
		TextPaint paint = textPaint(fontColor, bold ? Typeface.BOLD : Typeface.NORMAL, 0);
		StaticLayout layout = new StaticLayout(text, paint, Math.max(r.width(), 1), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		view.canvas.save();
		view.canvas.clipRect(r);
		view.canvas.translate(r.left, r.top);
		layout.draw(view.canvas);
		view.canvas.restore();
		view.invalidate();
	}

	/**
	 * Fills the rectangle with backColor and writes the text on one line, centred in it.
	 */
	void drawStyledText(int x1, int y1, int x2, int y2, String text, int fontColor, boolean bold, int backColor)
	{
		Rect r = fillRect(x1, y1, x2, y2, backColor);
		TextPaint paint = textPaint(fontColor, bold ? Typeface.BOLD : Typeface.NORMAL, 0);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		view.canvas.save();
		view.canvas.clipRect(r);
		view.canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (fm.ascent + fm.descent) / 2, paint);
		view.canvas.restore();
		view.invalidate();
	}

	/**
	 * Writes the text on one line at the top left of the rectangle; unless transparentText is 1
	 * the rectangle is first filled with the control's background colour.
	 */
	void drawTextLine(int x1, int y1, int x2, int y2, String text, int fontColor, int transparentText)
	{
		Rect r = new Rect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
		if (transparentText != 1)
			r = fillRect(x1, y1, x2, y2, CUtil.parseBackgroundColor(fillColor));
		TextPaint paint = textPaint(fontColor, Typeface.NORMAL, 0);
		view.canvas.save();
		view.canvas.clipRect(r);
		view.canvas.drawText(text, r.left, r.top - paint.getFontMetrics().ascent, paint);
		view.canvas.restore();
		view.invalidate();
	}

	/**
	 * Writes the text in the stroke colour, on one line at the top left of the rectangle.
	 */
	void drawLabel(String text, int x1, int y1, int x2, int y2)
	{
		Rect r = new Rect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(view.strokePaint.getColor());
		paint.setTextSize(textSize(0));
		view.canvas.save();
		view.canvas.clipRect(r);
		view.canvas.drawText(text, r.left, r.top - paint.getFontMetrics().ascent, paint);
		view.canvas.restore();
		view.invalidate();
	}

	/**
	 * Replaces the drawing with backColor and the text, broken into lines over the whole control.
	 * fontFormat adds 1 for bold and 2 for italic.
	 */
	void setText(final String text, final int fontColor, final int fontSize, final int fontFormat, final int backColor)
	{
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				view.bitmap.eraseColor(backColor);
				TextPaint paint = textPaint(fontColor, fontFormat & (Typeface.BOLD | Typeface.ITALIC), fontSize);
				StaticLayout layout = new StaticLayout(text, paint, Math.max(view.bitmap.getWidth(), 1), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
				layout.draw(view.canvas);
				view.invalidate();
			}
		});
	}

	/**
	 * Action 3 of the set-content script command: the number of the image to show. No numbered
	 * images belong to this control, so the number is only kept.
	 */
	int imageIndex = 0;

	void setImageIndex(int index)
	{
		imageIndex = index;
	}

	/**
	 * Replaces the drawing with the colour.
	 */
	void setBackground(final int color)
	{
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				view.bitmap.eraseColor(color);
				view.invalidate();
			}
		});
	}

	/**
	 * Fills the rectangle with backColor and draws the image file scaled into it. Returns "" or the
	 * error message.
	 */
	String drawImage(int x1, int y1, int x2, int y2, int mode, String file, int imageNumber, int animation, int backColor)
	{
		Bitmap image = BitmapFactory.decodeFile(file);
		if (image == null)
			return "Error loading image file!\r\n" + file;
		Rect r = fillRect(x1, y1, x2, y2, backColor);
		view.canvas.drawBitmap(image, null, r, null);
		view.invalidate();
		return "";
	}

	private Rect fillRect(int x1, int y1, int x2, int y2, int color)
	{
		Rect r = new Rect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		view.canvas.drawRect(r, paint);
		return r;
	}

	private TextPaint textPaint(int fontColor, int style, int fontSize)
	{
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(CUtil.parseColor(String.format("%09d", fontColor)));
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
		paint.setTextSize(textSize(fontSize));
		return paint;
	}

	/**
	 * The size in pixels of a font size in points; 0 is the control's font size.
	 */
	private float textSize(int points)
	{
		if (points <= 0)
			points = this.margins[dialog.coordIndex] > 0 ? this.margins[dialog.coordIndex] : 10;
		return points * view.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * The events to raise, separated by CDadosCarregados.STX.
	 */
	@Override
	public void setPattern(String value)
	{
		downEnabled = false;
		moveEnabled = false;
		upEnabled = false;
		CMyToken tok = new CMyToken(value, CDadosCarregados.STX);
		while (tok.HasTokens())
		{
			String event = tok.GetNextToken();
			if (event.equalsIgnoreCase("X10")) downEnabled = true;
			else if (event.equalsIgnoreCase("X11")) moveEnabled = true;
			else if (event.equalsIgnoreCase("X12")) upEnabled = true;
		}
	}

	@Override
	public void setEnabledFlag(boolean value)
	{
		if (view != null) view.setVisibility((value) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The editable flag: whether the user may draw.
	 */
	@Override
	public void setVisibleFlag(boolean value)
	{
		visible = value;
		drawingEnabled = value;
	}

	/**
	 * The colour of the strokes and of the border.
	 */
	@Override
	public void setCaption(String value)
	{
		borderColor = value;
		if (view != null)
		{
			view.strokePaint.setColor(CUtil.parseColor(value));
			view.borderPaint.setColor(CUtil.parseColor(value));
		}
	}

	/**
	 * The background colour, used when the drawing is cleared.
	 */
	@Override
	public void setDisplayValue(String value)
	{
		fillColor = value;
	}

	@Override
	public void setBorderStyle(BorderStyle value)
	{
		borderStyle = value;
		if (view != null) view.invalidate();
	}

	@Override
	public void setFormat(String value)
	{
		hint = value;
	}

	@Override
	public void setDataValue(String value)
	{
		label = value;
	}

	@Override
	public String getText()
	{
		return label == null ? "" : label;
	}

	@Override
	public String getDisplayText()
	{
		return getText();
	}

	@Override
	public void setFontSize(int value)
	{
		colIndex = value;
	}

	@Override
	public void refresh()
	{
		if (view != null) view.invalidate();
	}

	@Override
	public View createView()
	{
		return view;
	}

	@Override
	public void reset()
	{
		if (view != null)
		{
			int i = dialog.coordIndex;
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[i].getWidth(), 1), dialog.scaleValueAt(bounds[i].getHeight(), 2),
					dialog.scaleValueAt(bounds[i].getLeft(), 1), dialog.scaleValueAt(bounds[i].getTop(), 2)));
		}
	}

	/**
	 * This and the next three setters write left, top, width and height of the current screen.
	 */
	@Override
	public void setZOrder(int x)
	{
		bounds[dialog.coordIndex].setLeft(x);
		if (view != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
			layoutParams.x = dialog.scaleValueAt(x, 1);
			view.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setAlignment(int y)
	{
		bounds[dialog.coordIndex].setTop(y);
		if (view != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
			layoutParams.y = dialog.scaleValueAt(y, 2);
			view.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setMaxLength(int cx)
	{
		bounds[dialog.coordIndex].setWidth(cx);
		if (view != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
			layoutParams.width = dialog.scaleValueAt(cx, 1);
			view.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setRowHeight(int cy)
	{
		bounds[dialog.coordIndex].setHeight(cy);
		if (view != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
			layoutParams.height = dialog.scaleValueAt(cy, 2);
			view.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Returns the left edge; the next three getters return top, width and height.
	 */
	@Override
	public int getMaxLength()
	{
		return bounds[dialog.coordIndex].getLeft();
	}

	@Override
	public int getRowHeight()
	{
		return bounds[dialog.coordIndex].getTop();
	}

	@Override
	public int getSelectionStart()
	{
		return bounds[dialog.coordIndex].getWidth();
	}

	@Override
	public int getSelectionEnd()
	{
		return bounds[dialog.coordIndex].getHeight();
	}

	@Override
	public int getRepeatCount()
	{
		return 0;
	}
}
