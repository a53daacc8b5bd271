/*
 * Shows a page text label as a BorderedTextView placed in an AbsoluteLayout. Each setter first
 * stores its value in an inherited field and touches the view only when textView exists, so values
 * set earlier take effect when attachView replays all the setters onto the view. Positions come
 * from bounds, picked by dialog.coordIndex and scaled through dialog.scaleValueAt, with axis 1 for
 * x and width and axis 2 for y and height. After isAvailable, the setters only store their values.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Text label of a page (MFPGD type 1), shown as a BorderedTextView. Its text is set by setFormat
 * and kept in hint.
 */
public class CheckBoxControl extends FormControl
{

	/**
	 * Null until attachView runs; while it is null, every setter only records its value.
	 */
	public BorderedTextView textView = null;
	WrapMode wrapMode = WrapMode.NONE;

	public CheckBoxControl()
	{
		alignment = 1;
		pageIndex = 0;
		// One rectangle for each of the two dialog.coordIndex values, so every position setter and
		// getter below acts only on the rectangle of the current screen.
		bounds = new IntRect[2];
		bounds[0] = new IntRect();
		bounds[1] = new IntRect();
		name = "";
	}

	@Override
	public boolean attachView(AbsoluteLayout layout, int tabOrder, Context context, View onResumeView)
	{
		// A non-null onResumeView is a view already in the layout; it is reused and only its
		// layout params are updated, so it is not added a second time.
		if (onResumeView == null)
			textView = new BorderedTextView(context);
		else
			textView = (BorderedTextView)onResumeView;

		textView.setIncludeFontPadding(false);

		// These calls apply the stored values to the new view; setFormat comes last and posts the
		// text through the UI handler.
		setActive(enabled);
		setFontSize(colIndex);
		setCaption(borderColor);
		setDisplayValue(fillColor);
		setVisibleFlag(visible);
		setWrapMode(wrapMode);
		refresh();
		setBorderStyle(borderStyle);
		setFormat(hint);

		int i = dialog.coordIndex;
		if (onResumeView == null)
		{
			textView.setId(tabOrder);
			// tabOrder serves as both the view id and the child index in the layout.
			layout.addView(createView(), tabOrder,
					new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[i].getWidth(), 1), dialog.scaleValueAt(bounds[i].getHeight(), 2),
							dialog.scaleValueAt(bounds[i].getX(), 1), dialog.scaleValueAt(bounds[i].getY(), 2)));
		}
		else
		{
			// The reused view must already carry AbsoluteLayout.LayoutParams from when it was
			// first added, or this cast throws.
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)textView.getLayoutParams();
			layoutParams.x = dialog.scaleValueAt(bounds[i].getX(), 1);
			layoutParams.y = dialog.scaleValueAt(bounds[i].getY(), 2);
			layoutParams.width = dialog.scaleValueAt(bounds[i].getWidth(), 1);
			layoutParams.height = dialog.scaleValueAt(bounds[i].getHeight(), 2);
			textView.setLayoutParams(layoutParams);
		}
		return true;
	}

	@Override
	public boolean isAvailable()
	{
		// Drops the view reference and always returns true; later setters then only store their
		// values.
		textView = null;
		return true;
	}

	/**
	 * WRAP breaks the text into lines; NONE keeps it on one line.
	 */
	void setWrapMode(WrapMode mode)
	{
		wrapMode = mode;
		if (textView != null)
			textView.setSingleLine(mode != WrapMode.WRAP);
	}

	/**
	 * The label's text.
	 */
	@Override
	public void setFormat(final String text)
	{
		hint = text;
		if (textView != null)
		{
			// hint is set before the post, so getText returns the new text even before the view
			// shows it.
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
					textView.setText(text);
				}
			});
		}
	}

	@Override
	public void setDataValue(String value)
	{
		setFormat(value);
	}

	@Override
	public String getText()
	{
		return hint;
	}

	@Override
	public String getDisplayText()
	{
		return hint;
	}

	/**
	 * Labels have no events.
	 */
	@Override
	public void setPattern(String value)
	{
	}

	@Override
	public void setEnabledFlag(boolean value)
	{
		// INVISIBLE hides the label but keeps its space in the layout.
		if (textView != null) textView.setVisibility((value) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void setVisibleFlag(boolean value)
	{
		visible = value;
		// Stores visible and sets the view's enabled state.
		if (textView != null) textView.setEnabled(value);
	}

	/**
	 * 1 left, 2 centre, 3 right.
	 */
	@Override
	public void setFontSize(int value)
	{
		colIndex = value;
		if (textView != null)
		{
			// Any value other than 1, 2 or 3 leaves the gravity unchanged.
			if (value == 1)
				textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			else if (value == 2)
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			else if (value == 3)
				textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
	}

	/**
	 * The text colour, also used for the border.
	 */
	@Override
	public void setCaption(String value)
	{
		borderColor = value;
		if (textView != null)
		{
			textView.setTextColor(CUtil.parseColor(value));
			textView.borderPaint.setColor(CUtil.parseColor(value));
		}
	}

	/**
	 * The background colour; -1 is transparent.
	 */
	@Override
	public void setDisplayValue(String value)
	{
		fillColor = value;
		if (textView != null)
		{
			// Compared as an integer, so the string "-1" means transparent; anything else goes
			// through CUtil.parseColor.
			if (CUtil.StringToInt(fillColor) == -1)
				textView.setBackgroundColor(Color.TRANSPARENT);
			else
				textView.setBackgroundColor(CUtil.parseColor(fillColor));
		}
	}

	@Override
	public void setBorderStyle(BorderStyle value)
	{
		borderStyle = value;
		if (textView != null)
		{
			// Only STANDARD draws a border. invalidate is needed because drawBorder is a plain
			// field, and changing it does not redraw the view.
			textView.drawBorder = (value == BorderStyle.STANDARD);
			textView.invalidate();
		}
	}

	@Override
	public void refresh()
	{
		// The font is applied with the margins of the current coordIndex.
		if (textView != null)
			CUtil.applyFont(dialog, textView, value, margins[dialog.coordIndex], fontSize);
	}

	@Override
	public View createView()
	{
		return textView;
	}

	@Override
	public void reset()
	{
		if (textView != null)
		{
			refresh();
			int i = dialog.coordIndex;
			// Rebuilds the layout params from the current screen's bounds after refreshing the
			// font, so the label follows a change of dialog.coordIndex.
			textView.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[i].getWidth(), 1), dialog.scaleValueAt(bounds[i].getHeight(), 2),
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
		if (textView != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)textView.getLayoutParams();
			layoutParams.x = dialog.scaleValueAt(x, 1);
			textView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setAlignment(int y)
	{
		bounds[dialog.coordIndex].setTop(y);
		if (textView != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)textView.getLayoutParams();
			layoutParams.y = dialog.scaleValueAt(y, 2);
			textView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setMaxLength(int cx)
	{
		bounds[dialog.coordIndex].setWidth(cx);
		if (textView != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)textView.getLayoutParams();
			layoutParams.width = dialog.scaleValueAt(cx, 1);
			textView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setRowHeight(int cy)
	{
		bounds[dialog.coordIndex].setHeight(cy);
		if (textView != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)textView.getLayoutParams();
			layoutParams.height = dialog.scaleValueAt(cy, 2);
			textView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Returns the left edge; the next three getters return top, width and height.
	 */
	@Override
	public int getMaxLength()
	{
		// Returns unscaled values from the current screen's bounds.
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
		// Always 0.
		return 0;
	}
}
