/*
 * Wraps an Android Button as a form control whose state is kept in inherited fields, so setters
 * can run before or after a view exists, and attachView then replays that state onto the view.
 * attachView either builds a new button and adds it to the layout or reuses a resumed view. It
 * then sizes the button from the bounds entry chosen by dialog.coordIndex and installs click and
 * long-click handlers that launch actions through ActionExecutor. setPattern decides which
 * handlers get installed, so it has to run before attachView. isAvailable detaches the handlers
 * and drops the view.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import com.JOINRF.CODQTD.R;

public class ButtonControl extends FormControl
{

  boolean clickEnabled;
  boolean longClickEnabled;

  public Button button = null;

  public ButtonControl()
  {
    alignment = 5;
    pageIndex = 0;
    // Two bounds entries, one for each value of dialog.coordIndex, which every geometry method
    // uses to pick the active rectangle.
    bounds = new IntRect [2];
    bounds[0] = new IntRect();
    bounds[1] = new IntRect();
    name = "";
  }

  @Override
  public boolean attachView(AbsoluteLayout layout, int tabOrder, Context context, View onResumeView)
  {
    // A resumed view is reused as it is, so below only its layout parameters are updated instead
    // of adding it to the layout again.
    if (onResumeView == null)
      button = new Button(dialog);
    else
      button = (Button)onResumeView;

    // Use the small button background and keep the vertical padding at most 2 pixels.
    button.setBackgroundDrawable(button.getResources().getDrawable(R.drawable.my_btn_default_small));
    button.setIncludeFontPadding(false);
    button.setPadding(button.getPaddingLeft(), Math.min(button.getPaddingTop(), 2),
    		button.getPaddingRight(), Math.min(button.getPaddingBottom(), 2));

    button.setFocusable(true);

    // The button field is set by now, so each setter below both stores its value again and pushes
    // it to the view; setFormat runs last and puts the hint on the button as its text.
    setActive(enabled);
    setFontSize(colIndex);
    setCaption(borderColor);
    setDisplayValue(fillColor);
    setVisibleFlag(visible);
    refresh();
    
    setBorderStyle(borderStyle);
    setFormat(hint);

    // A new button gets its id and is inserted at index tabOrder, sized with scaleValueAt using
    // axis 1 for x and width and axis 2 for y and height.
    if (onResumeView == null)
    {
      setId(tabOrder);
      layout.addView(createView(), tabOrder,
      		new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1), dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2),
      				dialog.scaleValueAt(bounds[dialog.coordIndex].getX(), 1), dialog.scaleValueAt(bounds[dialog.coordIndex].getY(), 2)));
    }
    else
    {
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)button.getLayoutParams();
			layoutParams.x = dialog.scaleValueAt(bounds[dialog.coordIndex].getX(), 1);
			layoutParams.y = dialog.scaleValueAt(bounds[dialog.coordIndex].getY(), 2);
			layoutParams.width = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1);
			layoutParams.height = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2);
    	button.setLayoutParams(layoutParams);
    }
    
    // Handlers exist only for the action tokens found by setPattern; without an X1 token a tap
    // does nothing here.
    if (clickEnabled)
    {
      button.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Each tap builds a fresh ActionExecutor and Handler, and nothing runs once the dialog
          // has a cancel request.
          if (!dialog.cancelRequested) new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, ButtonControl.this.tabOrder, "X1");
        }
      });
    }

    if (longClickEnabled)
    {
      button.setOnLongClickListener(new View.OnLongClickListener()
      {
				@Override
				public boolean onLongClick(View v)
        {
          if (!dialog.cancelRequested)
          {
          	// The page's record is selected in its parent section before the X18 action runs;
          	// pages without a parent section skip this step.
          	if (page.parentSection != null) page.parentSection.selectRecord(page, false);
          	new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, ButtonControl.this.tabOrder, "X18");
          }
					// Returning true consumes the long press, so Android does not also deliver a
					// click for it.
					return true;
        }
      });
    }

    return true;
  }

  @Override
  public boolean isAvailable()
  {
    // Listeners are removed only for the kinds that were installed; the reference is then dropped,
    // so later setters only update the stored fields.
    if (button != null)
    {
      button.setOnTouchListener(null);

      if (clickEnabled)
        button.setOnClickListener(null);

      if (longClickEnabled)
        button.setOnLongClickListener(null);
    }

    button = null;
    return true;
  }

  @Override
  public String getDisplayText()
  {
    if (button == null)
      return hint;
    else
    {
      // The text is read through CUtil.runOnUiThread; the result is the button text only if that
      // refresh has run before the call returns, otherwise it is the empty string the holder
      // starts with.
      final StringHolder holder = new StringHolder("");
      CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
      {
        @Override
        public void refresh()
        {
          holder.value = button.getText().toString();
        }
      });

      return holder.value;
    }
  }

  @Override
  public void setFormat(final String hint) {
  	this.hint = hint;
  	if (button != null)
  	{
  		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable()
  		{
  			@Override
  			public void refresh()
  			{
  				button.setText(hint);
  			}
  		});
  	}
  }

  @Override
  public void setDataValue(String value)
  {
  	// Stores the value in label and shows it as the button text through setFormat, which also
  	// keeps it in hint.
  	label = value;
  	setFormat(value);
  }

  @Override
  public String getText()
  {
    return getDisplayText();
  }

  @Override
  public void setEnabledFlag(boolean value)
  {
    // INVISIBLE hides the button but keeps its space in the layout.
    if (button != null) button.setVisibility((value) ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void setFontSize(int value)
  {
    colIndex = value;
    if (button != null)
    {
    	// Values 1, 2 and 3 give left, centred and right text, each centred vertically; any other
    	// value leaves the gravity unchanged.
    	if (value == 1)
    		button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    	else
    	if (value == 2)
    		button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    	else
    	if (value == 3)
    		button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }
  }

  @Override
  public void setCaption(String value)
  {
    borderColor = value;
    if (button != null) button.setTextColor(CUtil.parseColor(value));
  }

  @Override
  public void setDisplayValue(String value)
  {
  	fillColor = value;
  	if (button != null)
  	{
        // -1 makes the background transparent, -2 removes any tint, and any other value is parsed
        // as a colour and multiplied into the background drawable.
        if (CUtil.StringToInt(fillColor) == -1)
          button.setBackgroundColor(Color.TRANSPARENT);
        else
        if (CUtil.StringToInt(fillColor) == -2)
          button.getBackground().clearColorFilter();
        else
        	button.getBackground().setColorFilter(CUtil.parseColor(fillColor), PorterDuff.Mode.MULTIPLY);
      }
  }

  @Override
  public void setVisibleFlag(boolean value)
  {
    visible = value;
    // The visible flag maps to setEnabled, so false leaves the button shown but not clickable.
    if (button != null) button.setEnabled(value);
  }

  @Override
  public void setBorderStyle(BorderStyle value)
  {
  	borderStyle = value;
  }

  @Override
  public void setPattern(String value)
  {
		// Both flags are cleared first, so each pattern replaces the last one; value must not be
		// null, and tokens split on CDadosCarregados.STX are compared ignoring case.
		clickEnabled = false;
		longClickEnabled = false;

    if (!value.equals(""))
    {
      CMyToken tempTok = new CMyToken(value, CDadosCarregados.STX);
      while (tempTok.HasTokens())
      {
         String tempString = tempTok.GetNextToken();
         if (tempString.equalsIgnoreCase("X1")) clickEnabled = true;
         else
         if (tempString.equalsIgnoreCase("X18")) longClickEnabled = true;
      }
    }
  }

  @Override
  public void refresh()
  {
  	if (button != null)
      CUtil.applyFont(dialog, button, value, margins[dialog.coordIndex], fontSize);
  }

  @Override
  public View createView()
  {
    return button;
  }

  @Override
  public void reset()
  {
  	if (button != null)
  	{
  		refresh();

  		int orientation = dialog.coordIndex;
  		// Unlike attachView, the position here comes from getLeft and getTop, and a new
  		// LayoutParams object replaces the old one.
  		button.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[orientation].getWidth(), 1), dialog.scaleValueAt(bounds[orientation].getHeight(), 2),
  				dialog.scaleValueAt(bounds[orientation].getLeft(), 1), dialog.scaleValueAt(bounds[orientation].getTop(), 2)));
  	}
  }

  @Override
  public void setZOrder(int x)
  {
  	// With coordIndex 1 and zoom level 2, the incoming x goes through dialog.scaleX before it is
  	// stored, and scaleValueAt is applied to it again for the layout.
  	if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) x = dialog.scaleX(x);
  	bounds[dialog.coordIndex].setLeft(x);

    if (button != null)
    {
    	AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)button.getLayoutParams();
    	layoutParams.x = dialog.scaleValueAt(x, 1);
    	button.setLayoutParams(layoutParams);
    }
  }

  @Override
  public void setAlignment(int y)
  {
  	if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) y = dialog.scaleY(y);
  	bounds[dialog.coordIndex].setTop(y);

    if (button != null)
    {
    	AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)button.getLayoutParams();
    	layoutParams.y = dialog.scaleValueAt(y, 2);
    	button.setLayoutParams(layoutParams);
    }
  }

  @Override
  public void setMaxLength(int cx)
  {
  	if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) cx = dialog.scaleX(cx);
  	bounds[dialog.coordIndex].setWidth(cx);

    if (button != null)
    {
    	AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)button.getLayoutParams();
    	layoutParams.width = dialog.scaleValueAt(cx, 1);
    	button.setLayoutParams(layoutParams);
    }
  }

  @Override
  public void setRowHeight(int cy)
  {
  	if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2) cy = dialog.scaleY(cy);
  	bounds[dialog.coordIndex].setHeight(cy);

    if (button != null)
    {
    	AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)button.getLayoutParams();
    	layoutParams.height = dialog.scaleValueAt(cy, 2);
    	button.setLayoutParams(layoutParams);
    }
  }

  @Override
  public int getMaxLength()
  {
    // The getters read the active bounds entry: getMaxLength gives left, getRowHeight top,
    // getSelectionStart width and getSelectionEnd height.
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

  /**
   * Keeps the id in maxLength and on the view; the button must already exist, which is why
   * attachView calls this only after creating one.
   */
  public void setId(int id)
  {
  	maxLength = id;
  	button.setId(id);
  }
}
