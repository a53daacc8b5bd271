/*
 * Wraps a two-state Android button as a form control: a check box, a toggle button, or a switch
 * inside a bordered container. The checked state is kept in label as text and reported by getText
 * as "0" or "1". attachView creates or adopts the widget, pushes every stored field into it
 * through the setters, and installs listeners. Those listeners run dialog actions X2/X3 on focus
 * changes and X8/X9 on check changes, and copy the value into dialog variables; isAvailable saves
 * the state and detaches. Programmatic check changes raise suppressCount so the change listener
 * skips their actions, and geometry is kept per dialog.coordIndex in bounds and scaled into
 * AbsoluteLayout params.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicInteger;

public class AbsoluteLayoutControl extends FormControl {

	public CompoundButton control;
	BorderedLinearLayout switchContainer;
	/**
	 * All four event flags start true; setPattern clears them and re-enables only the listed ones,
	 * so it must run before attachView to affect which listeners get installed.
	 */
	boolean onFocusEvent = true;
	boolean onBlurEvent = true;
	boolean onCheckEvent = true;
	boolean onUncheckEvent = true;
	AtomicInteger suppressCount = new AtomicInteger(0); // number of suppressed calls to OnCheckedChangeListener

	public enum ControlType {UNDEFINED, NORMAL, TOGGLE, SWITCH};
	ControlType controlType;
	/**
	 * Only TOGGLE and SWITCH widgets receive these captions; the check box shows the text given to
	 * setFormat instead.
	 */
	String textOn, textOff;

	public AbsoluteLayoutControl() {
		control = null;
		controlType = ControlType.NORMAL;
		this.switchContainer = null;
		this.textOn = "On";
		this.textOff = "Off";
		this.alignment = 3;
		this.pageIndex = 0;
		// One IntRect per layout index; every geometry accessor reads bounds[dialog.layoutIndex].
		bounds = new IntRect[2];
		bounds[0] = new IntRect();
		bounds[1] = new IntRect();
		this.name = "";
	}

	@Override
	public boolean attachView(AbsoluteLayout container, int zOrder, Context context, View subView) {
		// A null subView means a new widget is built for controlType; otherwise an existing view
		// is adopted and its layout params are updated rather than re-added.
		if (subView == null) {
			if (controlType == ControlType.TOGGLE) {
				control = new BorderedToggleButton(context);
				((BorderedToggleButton)control).setTextOn(this.textOn);
				((BorderedToggleButton)control).setTextOff(this.textOff);
			} else if (controlType == ControlType.SWITCH) {
				control = new BorderedSwitch(context);
				((BorderedSwitch)control).setTextOn(this.textOn);
				((BorderedSwitch)control).setTextOff(this.textOff);
				// The switch is wrapped so that border and background are drawn on the container,
				// which createView then returns as the laid-out view.
				switchContainer = new BorderedLinearLayout(context);
				switchContainer.addView(control);
			} else {
				control = new CheckBoxWithBorder(context);
			}
		} else {
			if (controlType == ControlType.SWITCH) {
				switchContainer = (BorderedLinearLayout)subView;
				// An adopted switch must be the container with the switch as its first child, or
				// these casts fail.
				control = (CompoundButton)(switchContainer.getChildAt(0));
			} else {
				control = (CompoundButton)subView;
			}
		}
		control.setFocusable(true);

		// Re-applies every stored field so a recreated or adopted widget matches the state saved
		// while no control was attached.
		setActive(this.enabled);
		setFontSize(this.colIndex);
		refresh();
		setCaption(this.borderColor);
		setDisplayValue(this.fillColor);
		setVisibleFlag(this.visible);
		setBorderStyle(this.borderStyle);

		// setDataValue runs before this method installs its change listener, so restoring the
		// checked state here is not seen by that listener.
		setFormat(this.hint);
		setDataValue(this.label);

		// consume touches while the dialog is read-only
		control.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the button cannot be toggled or focused by
				// touch while the dialog is read-only.
				return dialog.readOnly;
			}
		});

		if (subView == null) {
			setControlId(zOrder);
			// Axis argument 1 is always paired with widths and x values and 2 with heights and y
			// values when scaling stored bounds.
			container.addView(createView(), zOrder, new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1),
					dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2), dialog.scaleValueAt(bounds[dialog.coordIndex].getLeft(), 1), dialog.scaleValueAt(bounds[dialog.coordIndex].getTop(), 2)));
		} else {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)createView().getLayoutParams();
			params.x = dialog.scaleValueAt(bounds[dialog.coordIndex].getLeft(), 1);
			params.y = dialog.scaleValueAt(bounds[dialog.coordIndex].getTop(), 2);
			params.width = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1);
			params.height = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2);
			createView().setLayoutParams(params);
		}

		if (onFocusEvent || onBlurEvent) {
			control.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && onFocusEvent)
						new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, tabOrder, "X2");
					if (!hasFocus && onBlurEvent)
						new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, tabOrder, "X3");
				}
			});
		}

		// The listener is needed either for the X8/X9 events or to push the value into a variable
		// slot; isAvailable tests the same condition when removing it.
		if (onCheckEvent || onUncheckEvent || (this.startPos >= 0 && this.startPos < 1000) || (this.endPos >= 0 && this.endPos < 100)) {
			control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Variables are updated for every change, including programmatic ones, before
					// the suppression check.
					notifyDataChanged(true);

					// don't run code if check up/down was performed by our code
					if (suppressCount.get() > 0) {
						suppressCount.decrementAndGet();
					} else { // run check up/down event code
						if (isChecked)
							if (onCheckEvent)
								new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, tabOrder, "X8"); // control checked event
						if (!isChecked)
							if (onUncheckEvent)
								new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, tabOrder, "X9"); // control unchecked event
					}
				}
			});
		}

		return true;
	}

	@Override
	public boolean isAvailable() {
		// Saves the current "0"/"1" state into label so the next attachView restores it through
		// setDataValue(label).
		this.label = this.getText();
		if (control != null) {
			if (onFocusEvent || onBlurEvent)
				control.setOnFocusChangeListener(null);
			if (onCheckEvent || onUncheckEvent || (this.startPos >= 0 && this.startPos < 1000) || (this.endPos >= 0 && this.endPos < 100))
				control.setOnCheckedChangeListener(null);
		}
		// From here on the setters only store fields until attachView supplies a new widget.
		control = null;
		return true;
	}

	@Override
	public void setFormat(final String text) {
		hint = text;
		if (control == null)
			return;
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
			@Override // act on GUI
			public void refresh() {
				// Only the check box shows this text; toggle and switch captions come from textOn
				// and textOff.
				if (controlType != ControlType.TOGGLE && controlType != ControlType.SWITCH)
					control.setText(text);
			}
		});
	}

	@Override
	public String getDisplayText() {
		final StringHolder oCaption;
		oCaption = new StringHolder("");
		if (control != null) {
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
				@Override
				public void refresh() {
					oCaption.value = control.getText().toString();
				}
			});
		}
		// Returns "" while no control is attached.
		return oCaption.value;
	}

	@Override
	public void setEnabledFlag(boolean value) {
		if (control != null) {
			// INVISIBLE hides the widget but keeps its space in the layout; focus order is
			// relinked even with no control.
			control.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		}
		page.linkFocusOrder();
	}

	@Override
	public void setFontSize(int fontSize) {
		this.colIndex = fontSize;
		if (control != null) {
			// colIndex 1, 2 and 3 select left, centre and right alignment; any other value leaves
			// the gravity unchanged.
			if (fontSize == 1)
				control.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			else if (fontSize == 2)
				control.setGravity(Gravity.CENTER);
			else if (fontSize == 3)
				control.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
	}

	@Override
	public void setVisibleFlag(boolean value) {
		visible = value;
		if (control != null) {
			// The visible flag drives the widget's enabled state, not its visibility.
			control.setEnabled(visible);
		}
	}

	@Override
	public void setBorderStyle(BorderStyle VBBorderStyle) {
		this.borderStyle = VBBorderStyle;
		if (control != null) {
			if (controlType == ControlType.TOGGLE) {
				BorderedToggleButton btn = (BorderedToggleButton)control;
				// Toggle buttons never draw a border, whatever the style.
				btn.drawBorder = false;
			} else if (controlType == ControlType.SWITCH) {
				// Relies on switchContainer, which attachView sets together with control for
				// switches.
				switchContainer.drawBorder = (this.borderStyle == BorderStyle.STANDARD);
			} else {
				boolean b = (this.borderStyle == BorderStyle.STANDARD);
				CheckBoxWithBorder checkBoxCtrl = (CheckBoxWithBorder)control;
				checkBoxCtrl.drawBorder = b;
			}
		}
	}

	@Override
	public void setCaption(String fontColor) {
		this.borderColor = fontColor;
		if (control != null)
			control.setTextColor(CUtil.parseColor(fontColor));
	}

	@Override
	public void setDisplayValue(String background) {
		// fillColor is stored first, so it is kept even when an exception stops it from being
		// applied; toggles keep their own background.
		fillColor = background;

		CompoundButton ctrl = (control); 
		try {
			if (ctrl != null && controlType != ControlType.TOGGLE) {
				if (controlType == ControlType.SWITCH) {
					switchContainer.setBackgroundColor(CUtil.parseBackgroundColor(background));
				} else {
					ctrl.setBackgroundColor(CUtil.parseBackgroundColor(background));
				}
			}
		} catch(Exception ex) {
			// do nothing
		}
	}

	@Override
	public void refresh() {
		if (control != null) {
			CUtil.applyFont(dialog, control, this.value, this.margins[dialog.coordIndex], this.fontSize);

			if (controlType == ControlType.SWITCH) {
				int tfStyle = Typeface.NORMAL;
				// Example: fontSize 4 gives BOLD|ITALIC, 3 gives ITALIC only, 2 stays NORMAL.
				if (this.fontSize == 1 || this.fontSize == 4 || this.fontSize == 5 || this.fontSize == 6)
					tfStyle |= Typeface.BOLD;
				if (this.fontSize == 3 || this.fontSize == 4 || this.fontSize == 6 || this.fontSize == 7)
					tfStyle |= Typeface.ITALIC;
				((BorderedSwitch)control).setSwitchTypeface(CUtil.createTypeface(this.value, this.fontSize), tfStyle);
			}
		}
	}

	@Override
	public void setPattern(String value) {
		// Example: tokens "x2" and "X9" enable only the focus and unchecked events; matching
		// ignores case, and unknown tokens are skipped.
		this.onFocusEvent = this.onBlurEvent = this.onCheckEvent = this.onUncheckEvent = false;
		CMyToken oTK = new CMyToken(value, CDadosCarregados.STX);
		while(oTK.HasTokens()) {
			String currentToken = oTK.GetNextToken();
			if (currentToken.equalsIgnoreCase("X2"))
				this.onFocusEvent = true;
			else if (currentToken.equalsIgnoreCase("X3"))
				this.onBlurEvent = true;
			else if (currentToken.equalsIgnoreCase("X8"))
				this.onCheckEvent = true;
			else if (currentToken.equalsIgnoreCase("X9"))
				this.onUncheckEvent = true;
		}
	}
	
	public void setChecked(final int value)
	{
		this.label = CUtil.IntToString(value); // set this property
	  if (control != null) {
      CUtil.runOnUiThread(true, this.dialog.uiHandler, new Refreshable() {
        @Override
        public void refresh() {
					// prevent code in onChecked from running when we are doing this manually...
					if (control.isChecked() != (value != 0))
						suppressCount.incrementAndGet();
					control.setChecked(value == 0 ? false : true);
        }
      });
	  }
	  // Runs even with no control attached; when the state does change, the listener updates the
	  // variables a second time.
	  notifyDataChanged(true);
	}

	@Override
	public void setDataValue(String value)
	{
		label = value; // set this property
		// Example: " n o " becomes "NO" and unchecks, "False" becomes "FALSE" and unchecks, ""
		// unchecks, and " yes " becomes "YES" and checks.
		String strTemp = value.toUpperCase().replace(" ", "");
		boolean newValue;
		if (CUtil.isDigits(strTemp, strTemp.length()))
			newValue = (CUtil.StringToDouble(strTemp) != 0);
		else if (strTemp.equals(""))
			newValue = false;
		else if (strTemp.equals("FALSE"))
			newValue = false;
		else if (strTemp.equals("NO"))
			newValue = false;
		else
			newValue = true;
		if (control != null) {
      final boolean newChecked = newValue; // for inner class
      CUtil.runOnUiThread(true, this.dialog.uiHandler, new Refreshable() {
        @Override
        public void refresh() {
        	if (control.isChecked() != newChecked)
        		suppressCount.incrementAndGet();
        	control.setChecked(newChecked);
        }
      });
		}
		notifyDataChanged(false);
	}
	
  void notifyDataChanged(boolean isNum) {
  	// startPos in 0..999 is written without a dialog and endPos in 0..99 with the dialog; values
  	// outside these ranges are not written.
  	if (this.startPos >= 0 && this.startPos < 1000)
  		CDadosCarregados.setVariableValue(null, null, this.startPos, this.getText(), true, false, dialog.dbPrefix);
  	if (this.endPos >= 0 && this.endPos < 100)
  		CDadosCarregados.setVariableValue(dialog, null, this.endPos, this.getText(), true, false, dialog.dbPrefix);
  }

	@Override
	public String getText() {
		final StringHolder oStkStringTemp;
		oStkStringTemp = new StringHolder("");
    if (control != null) {
      CUtil.runOnUiThread(true, this.dialog.uiHandler, new Refreshable() {
        @Override
        public void refresh() {
        	// While no control is attached the result stays "", which notifyDataChanged then
        	// writes.
        	if (!control.isChecked())
              oStkStringTemp.value = "0";
        	else
              oStkStringTemp.value = "1";
        }
      });
    }
		return oStkStringTemp.value;
	}

	@Override
	public View createView() {
		// Layout params and z-order apply to this view, the container for switches.
		return controlType == ControlType.SWITCH ? switchContainer : control;
	}

	@Override
	public int getMaxLength() {
		// The geometry getters return the stored unscaled bounds for the current coordIndex.
		return bounds[dialog.coordIndex].getX();
	}
	
	@Override
	public int getRowHeight() {
		return bounds[dialog.coordIndex].getY();
	}
	
	@Override
	public int getSelectionStart() {
		return bounds[dialog.coordIndex].getWidth();
	}

	@Override
	public int getSelectionEnd() {
		return bounds[dialog.coordIndex].getHeight();
	}

	@Override
	public int getRepeatCount() {
		return 0;
	}

	@Override
	public void reset()
	{
		if (control == null) {
			return;
		}
		refresh();
		int nIndice = dialog.coordIndex;
		IntRect vb = bounds[nIndice];
		// Rebuilds the params from getX/getY and the size, scaled the same way as in attachView.
		createView().setLayoutParams(new AbsoluteLayout.LayoutParams(
			dialog.scaleValueAt(vb.getWidth(), 1), dialog.scaleValueAt(vb.getHeight(), 2), dialog.scaleValueAt(vb.getX(), 1), dialog.scaleValueAt(vb.getY(),2)));
	}

	@Override
	public void setZOrder(int value) {
    // In coordIndex 1 at zoomLevel 2 the value passes through dialog.scaleX before being stored,
    // then is scaled again for the view.
    if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
       value = dialog.scaleX(value);
    bounds[dialog.coordIndex].setLeft(value);
    if (control != null) {
    	AbsoluteLayout.LayoutParams params = ((AbsoluteLayout.LayoutParams)createView().getLayoutParams());
    	params.x = dialog.scaleValueAt(value, 1);
    	createView().setLayoutParams(params);
    }
	}

	@Override
	public void setAlignment(int value) {
    // Same conversion as setZOrder, but vertical, using scaleY and axis 2.
    if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
       value = dialog.scaleY(value);
    bounds[dialog.coordIndex].setTop(value);
    if (control != null) {
    	AbsoluteLayout.LayoutParams params = ((AbsoluteLayout.LayoutParams)createView().getLayoutParams());
    	params.y = dialog.scaleValueAt(value, 2);
    	createView().setLayoutParams(params);
    }
	}

	@Override
	public void setMaxLength(int value) {
    if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
       value = dialog.scaleX(value);
    bounds[dialog.coordIndex].setWidth(value);
    if (control != null) {
    	AbsoluteLayout.LayoutParams params = ((AbsoluteLayout.LayoutParams)createView().getLayoutParams());
    	params.width = dialog.scaleValueAt(value, 1);
    	createView().setLayoutParams(params);
    }
	}

	@Override
	public void setRowHeight(int value) {
    if (dialog.coordIndex == 1 && CDadosCarregados.zoomLevel == 2)
       value = dialog.scaleY(value);
    bounds[dialog.coordIndex].setHeight(value);
    if (control != null) {
    	AbsoluteLayout.LayoutParams params = ((AbsoluteLayout.LayoutParams)createView().getLayoutParams());
    	params.height = dialog.scaleValueAt(value, 2);
    	createView().setLayoutParams(params);
    }
	}

	public void setControlId(int value) {
		// attachView passes the z-order here for new widgets, so the view id equals its insertion
		// index; control must be non-null.
		this.maxLength = value;
		control.setId(value);
	}
}
