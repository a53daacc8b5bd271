package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Text entry field of a page (MFPGD type 2), shown as an EditTextWithSoftInput. type is the input
 * type: 2 is a number, anything else text. While no view is attached the value is kept in label.
 */
public class TextControl extends FormControl
{

	public EditTextWithSoftInput editText = null;

	/**
	 * Limits: each applies only while its flag is set. The length limit is for type 1, the value
	 * and decimal limits for type 2.
	 */
	boolean hasMaxLength = false;
	int maxInputLength = 0;
	boolean hasMinValue = false;
	double minValue = 0;
	boolean hasMaxValue = false;
	double maxValue = 0;
	boolean hasDecimalPlaces = false;
	int decimalPlaces = 0;

	boolean numericOnly = false;
	boolean useMask = false;
	boolean passwordMode = false;
	String mask = "";
	String inputFormat = "";
	/**
	 * Shown as the hint while the field is empty.
	 */
	String emptyText = "";
	String helpText = "";
	/**
	 * The value the field starts with and goes back to when the form is reset.
	 */
	String initialValue = "";
	/**
	 * Set by visibility value "3": the field is shown but cannot be edited.
	 */
	boolean readOnlyFlag = false;
	/**
	 * A locked field is cleared, not set to its initial value, when the form is reset.
	 */
	boolean locked = false;

	boolean focusEnabled = false;		// X2
	boolean blurEnabled = false;		// X3
	boolean changeEnabled = false;		// X6

	private TextWatcher watcher = null;

	public TextControl()
	{
		alignment = 2;
		pageIndex = 0;
		bounds = new IntRect[2];
		bounds[0] = new IntRect();
		bounds[1] = new IntRect();
		name = "";
		label = "";
	}

	@Override
	public boolean attachView(AbsoluteLayout layout, int tabOrder, Context context, View onResumeView)
	{
		if (onResumeView == null)
			editText = new EditTextWithSoftInput(dialog, context);
		else
			editText = (EditTextWithSoftInput)onResumeView;

		editText.setFocusable(!readOnlyFlag);
		editText.setFocusableInTouchMode(!readOnlyFlag);
		editText.setHint(emptyText);
		editText.setContentDescription(helpText);

		setActive(enabled);
		setFontSize(colIndex);
		setCaption(borderColor);
		setDisplayValue(fillColor);
		setVisibleFlag(visible);
		refresh();
		setBorderStyle(borderStyle);
		refreshInputFilter();
		// label holds the value saved by isAvailable, so a re-attached field shows it again.
		editText.setText(label);

		int i = dialog.coordIndex;
		if (onResumeView == null)
		{
			editText.setId(tabOrder);
			layout.addView(createView(), tabOrder,
					new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[i].getWidth(), 1), dialog.scaleValueAt(bounds[i].getHeight(), 2),
							dialog.scaleValueAt(bounds[i].getX(), 1), dialog.scaleValueAt(bounds[i].getY(), 2)));
		}
		else
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
			layoutParams.x = dialog.scaleValueAt(bounds[i].getX(), 1);
			layoutParams.y = dialog.scaleValueAt(bounds[i].getY(), 2);
			layoutParams.width = dialog.scaleValueAt(bounds[i].getWidth(), 1);
			layoutParams.height = dialog.scaleValueAt(bounds[i].getHeight(), 2);
			editText.setLayoutParams(layoutParams);
		}

		if (focusEnabled || blurEnabled)
		{
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus && focusEnabled)
						new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, TextControl.this.tabOrder, "X2");
					if (!hasFocus && blurEnabled)
						new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, TextControl.this.tabOrder, "X3");
				}
			});
		}

		// Bound variables are written on every change; X6 runs only while changeEnabled is set, which
		// loadControl clears while it fills the field.
		watcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				label = s.toString();
				refreshValue();
				if (changeEnabled)
					new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, TextControl.this.tabOrder, "X6");
			}
		};
		editText.addTextChangedListener(watcher);

		return true;
	}

	/**
	 * Detaches the field from its view, keeping the current text in label.
	 */
	@Override
	public boolean isAvailable()
	{
		label = getText();
		if (editText != null)
		{
			if (focusEnabled || blurEnabled)
				editText.setOnFocusChangeListener(null);
			editText.removeTextChangedListener(watcher);
		}
		editText = null;
		return true;
	}

	/**
	 * The events to raise, separated by CDadosCarregados.STX.
	 */
	@Override
	public void setPattern(String value)
	{
		focusEnabled = false;
		blurEnabled = false;
		changeEnabled = false;
		CMyToken tok = new CMyToken(value, CDadosCarregados.STX);
		while (tok.HasTokens())
		{
			String event = tok.GetNextToken();
			if (event.equalsIgnoreCase("X2")) focusEnabled = true;
			else if (event.equalsIgnoreCase("X3")) blurEnabled = true;
			else if (event.equalsIgnoreCase("X6")) changeEnabled = true;
		}
	}

	@Override
	public String getText()
	{
		if (editText != null)
		{
			final StringHolder holder = new StringHolder("");
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
					holder.value = editText.getText().toString();
				}
			});
			label = holder.value;
		}
		return label;
	}

	@Override
	public String getDisplayText()
	{
		return getText();
	}

	@Override
	public void setDataValue(final String value)
	{
		label = value;
		if (editText != null)
		{
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
					editText.setText(value);
				}
			});
		}
	}

	/**
	 * Writes the value to the variables bound by startPos (below 1000) and endPos (below 100).
	 */
	void refreshValue()
	{
		if (startPos >= 0 && startPos < 1000)
			CDadosCarregados.setVariableValue(null, null, startPos, getText(), true, type != 2, dialog.dbPrefix);
		if (endPos >= 0 && endPos < 100)
			CDadosCarregados.setVariableValue(dialog, null, endPos, getText(), true, type != 2, dialog.dbPrefix);
	}

	void resetValue()
	{
		setDataValue("");
	}

	/**
	 * Rounds a number to decimalPlaces decimals when that limit is set.
	 */
	void applyDecimalPlaces()
	{
		String text = getText();
		if (type == 2 && hasDecimalPlaces && !text.equals(""))
			setDataValue(CUtil.DoubleToFixedString(CUtil.StringToDouble(text), 19, decimalPlaces, false));
	}

	/**
	 * Rebuilds the input type and the filters from the limits: the length limit for text, and for
	 * a number the sign (only while the minimum allows negatives) and the decimal point (only while
	 * decimals are allowed).
	 */
	void refreshInputFilter()
	{
		if (editText == null)
			return;
		int inputType;
		if (type == 2 || numericOnly)
		{
			inputType = InputType.TYPE_CLASS_NUMBER;
			if (!hasMinValue || minValue < 0)
				inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
			if (type == 2 && (!hasDecimalPlaces || decimalPlaces > 0))
				inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
			if (passwordMode)
				inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		}
		else
		{
			inputType = InputType.TYPE_CLASS_TEXT;
			if (passwordMode)
				inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			if (multiline)
				inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		editText.setInputType(inputType);
		if (hasMaxLength && type == 1)
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxInputLength) });
		else
			editText.setFilters(new InputFilter[0]);
	}

	void setMultiline(boolean value)
	{
		multiline = value;
		if (editText != null)
		{
			editText.setSingleLine(!value);
			refreshInputFilter();
		}
	}

	void setHelpText(String value)
	{
		helpText = value;
		if (editText != null)
			editText.setContentDescription(value);
	}

	void setInputMask(String value)
	{
		mask = value;
	}

	String getInputMask()
	{
		return mask;
	}

	void setReadOnlyFlag(boolean value)
	{
		readOnlyFlag = value;
		if (editText != null)
		{
			editText.setFocusable(!value);
			editText.setFocusableInTouchMode(!value);
		}
	}

	@Override
	public void setFormat(String value)
	{
		hint = value;
	}

	@Override
	public void setEnabledFlag(boolean value)
	{
		if (editText != null) editText.setVisibility((value) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void setVisibleFlag(boolean value)
	{
		visible = value;
		if (editText != null) editText.setEnabled(value);
	}

	/**
	 * 1 left, 2 centre, 3 right.
	 */
	@Override
	public void setFontSize(int value)
	{
		colIndex = value;
		if (editText != null)
		{
			if (value == 1)
				editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			else if (value == 2)
				editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			else if (value == 3)
				editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
	}

	/**
	 * The text colour.
	 */
	@Override
	public void setCaption(String value)
	{
		borderColor = value;
		if (editText != null) editText.setTextColor(CUtil.parseColor(value));
	}

	/**
	 * The background colour: -1 transparent, -2 the field's own background.
	 */
	@Override
	public void setDisplayValue(String value)
	{
		fillColor = value;
		if (editText != null)
		{
			if (CUtil.StringToInt(fillColor) == -1)
				editText.setBackgroundColor(Color.TRANSPARENT);
			else if (CUtil.StringToInt(fillColor) != -2)
				editText.setBackgroundColor(CUtil.parseColor(fillColor));
		}
	}

	@Override
	public void setBorderStyle(BorderStyle value)
	{
		borderStyle = value;
	}

	@Override
	public void refresh()
	{
		if (editText != null)
			CUtil.applyFont(dialog, editText, value, margins[dialog.coordIndex], fontSize);
	}

	@Override
	public View createView()
	{
		return editText;
	}

	@Override
	public void reset()
	{
		if (editText != null)
		{
			refresh();
			int i = dialog.coordIndex;
			editText.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[i].getWidth(), 1), dialog.scaleValueAt(bounds[i].getHeight(), 2),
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
		if (editText != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
			layoutParams.x = dialog.scaleValueAt(x, 1);
			editText.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setAlignment(int y)
	{
		bounds[dialog.coordIndex].setTop(y);
		if (editText != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
			layoutParams.y = dialog.scaleValueAt(y, 2);
			editText.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setMaxLength(int cx)
	{
		bounds[dialog.coordIndex].setWidth(cx);
		if (editText != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
			layoutParams.width = dialog.scaleValueAt(cx, 1);
			editText.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void setRowHeight(int cy)
	{
		bounds[dialog.coordIndex].setHeight(cy);
		if (editText != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
			layoutParams.height = dialog.scaleValueAt(cy, 2);
			editText.setLayoutParams(layoutParams);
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

	/**
	 * The length limit, 0 when there is none.
	 */
	@Override
	public int getRepeatCount()
	{
		return hasMaxLength ? maxInputLength : 0;
	}
}
