/*
 * Shows an image with an optional text overlay as a tappable control on an absolutely positioned
 * form page, running form actions "X1" on click and "X18" on long click. attachView either builds
 * a FormLayout through runPolling or reuses a given one, expecting the image view at child 0 and a
 * TextView at child 1. It then replays the stored property setters so the views match the state
 * saved while no view was attached. Geometry is kept per coordinate set in two-slot arrays indexed
 * by dialog.coordIndex, stored unscaled and converted with dialog.scaleValueAt whenever it is
 * applied. setBorderStyle derives the child rectangles, loadImage draws the picture into them
 * according to imageMode and buttonMode, and isAvailable drops the listeners and view references
 * so a later attachView can rebuild or rebind.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ActionItem extends FormControl {
	/**
	 * Prefix that setDataValue and setPressedImagePath join onto relative names; while it is
	 * empty, names containing no slash are placed under CDadosCarregados.logPath instead.
	 */
	String basePath = "";
	/**
	 * Resolved path of the normal image, built by setDataValue from the raw value kept in label;
	 * getText returns this resolved form.
	 */
	String imagePath = "";
	/**
	 * Resolved path of the pressed-state image; loadImage uses it only when it is non-empty,
	 * buttonMode is 3 and imageMode is not 5.
	 */
	String pressedImagePath = "";
	/**
	 * Raw, unresolved pressed-image value, kept so attachView can replay setPressedImagePath
	 * against a new view.
	 */
	String pressedImageRef= "";
	/**
	 * Chooses the view class and drawing: 5 creates a ZoomImageView, 2, 3 and 4 stretch, fit or
	 * center the picture, and any other value draws it unscaled at the top-left.
	 */
	int imageMode;
	/**
	 * 2 adds the fade-on-touch listeners in attachView; 3 selects the state-list drawing with a
	 * pressed image and keeps loadImage off the Picasso path.
	 */
	int buttonMode;
	/**
	 * Scaled control width and height captured on ACTION_DOWN; a move past them ends the pressed
	 * fade.
	 */
	float touchMaxX = 0;
	float touchMaxY = 0;
	/**
	 * True from a touch-down until up, cancel or a move outside the control, so later events only
	 * restore alpha after a fade was started.
	 */
	boolean pressed = false;
	/**
	 * Content-view rectangle per coordinate set, in unscaled units; slot chosen by
	 * dialog.coordIndex and converted with scaleValueAt when applied.
	 */
	int[] posX = new int[2];
	int[] posY = new int[2];
	int[] width = new int[2];
	int[] height = new int[2];
	/**
	 * Text-view rectangle per coordinate set, kept separately from the content rectangle so the
	 * text can sit inside the border spacing.
	 */
	int[] innerX = new int[2];
	int[] innerY = new int[2];
	int[] innerWidth = new int[2];
	int[] innerHeight = new int[2];
	/**
	 * When true, setBorderStyle keeps the rectangles given to setRawBounds instead of deriving
	 * them from bounds and spacing.
	 */
	boolean layoutLocked;
	/**
	 * Both default to true and are rewritten by setPattern; attachView reads them to decide which
	 * listeners to install.
	 */
	boolean clickEnabled = true;
	boolean longClickEnabled = true;
	/**
	 * FormLayout hosting both child views; null whenever no view is attached, which the setters
	 * use to skip view updates.
	 */
	public FormLayout container = null;
	View contentView = null;
	TextView textView = null;
	
	// constructor
	public ActionItem(){
		// Two IntRect slots are created so bounds[dialog.coordIndex] is valid for either
		// coordinate set before any view exists.
		alignment = 11;
		pageIndex = 0;
		bounds = new IntRect[2];
		bounds[0] = new IntRect();
		bounds[1] = new IntRect();
		name = "";
	}

	
	/**
	 * A non-null view must be a FormLayout built earlier by runPolling: child 0 is cast to
	 * ZoomImageView when imageMode is 5 and to ImageView otherwise, and child 1 to TextView.
	 */
	@Override public boolean attachView(AbsoluteLayout pageView, final int index, final Context context, View view) {
		// A fresh container gets its children from runPolling; the reused branch below only
		// rebinds the field references to the existing children.
		if(view == null) {
			// create the container
			container = new FormLayout(dialog, dialog.controlList, context);
			// create the child views
			runPolling();
		}
		else {
			container = (FormLayout)view;
			if(imageMode == 5) {
				contentView = (ZoomImageView)container.getChildAt(0);
			}
			else {
				contentView = (ImageView)container.getChildAt(0);
			}
			textView = (TextView)container.getChildAt(1);
		}
		// set focusable
		container.setFocusable(true);
		// update enabled flag
		setActive(enabled);
		// set the text alignment
		setFontSize(colIndex);
		// update the visible flag
		setVisibleFlag(visible);
		// set the text color
		setCaption(borderColor);
		// refresh
		refresh();
		// save container
		FormLayout containerRef = container;
		// With container null, setDataValue stores the resolved path without queueing a loadImage
		// on the UI thread; setDisplayValue below performs that load once the container is
		// restored.
		container = null;
		// set the value
		setDataValue(label);
		// restore container
		container = containerRef;
		// set the pressed image
		setPressedImagePath(pressedImageRef);
		// The overlay text comes from hint; setBorderStyle then lays out both children, which
		// needs the child layout params created by runPolling or the reused view.
		setFormat(hint);
		// set border style
		setBorderStyle(borderStyle);
		// set the background color
		setDisplayValue(fillColor);
		// see if we are creating a view
		if(view == null) {
			// set id
			setId(index);
			// add to page view
			pageView.addView(
				createView(),
				index,
				new AbsoluteLayout.LayoutParams(
					dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1),
					dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2),
					dialog.scaleValueAt(bounds[dialog.coordIndex].getX(), 1),
					dialog.scaleValueAt(bounds[dialog.coordIndex].getY(), 2))
				);
		}
		else {
			// set layout params
			AbsoluteLayout.LayoutParams rowParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			// A reused container keeps its layout params object, so it is updated in place with
			// the scaled bounds of the current coordinate set.
			rowParams.x = dialog.scaleValueAt(bounds[dialog.coordIndex].getX(), 1);
			rowParams.y = dialog.scaleValueAt(bounds[dialog.coordIndex].getY(), 2);
			rowParams.width = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1);
			rowParams.height = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2);
			container.setLayoutParams(rowParams);
		}
		// see if the click event is enabled
		if(clickEnabled) {
			// The click handler runs action "X1" for this form and tabOrder, but only while
			// visible is true; a hidden control ignores taps.
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(visible) {
						new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, tabOrder, "X1");
					}
				}
			});
			// The image view carries the same handler, so a tap runs "X1" whichever of the two
			// views receives it.
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(visible) {
						new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, tabOrder, "X1");
					}
				}
			});
		}
		else {
			// Clearing both listeners when clicks are disabled also removes any handler left from
			// an earlier attach of a reused view.
			container.setOnClickListener(null);
			contentView.setOnClickListener(null);
		}
		if(longClickEnabled) {
			// The parent section's selectRecord runs before "X18", so the record is selected even
			// while the control is hidden. Returning true consumes the long press, so the platform
			// does not also deliver a click.
			container.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(page.parentSection != null) {
						page.parentSection.selectRecord(page, false);
					}
					if(visible) { 
						new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, tabOrder, "X18");
					}
					return true;
				}
			});
			contentView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(page.parentSection != null) {
						page.parentSection.selectRecord(page, false);
					}
					if(visible) { 
						new ActionExecutor(new Handler(), dialog).runAction(dialog.formId, tabOrder, "X18");
					}
					return true;
				}
			});
		}
		else {
			container.setOnLongClickListener(null);
			contentView.setOnLongClickListener(null);
		}
		// see if the activate mode is fade
		if(buttonMode == 2) {
			// The fade mode dims the container and border view to 0.8 alpha on touch-down and
			// restores 1.0 on up, cancel or when the finger leaves. Returning false lets the same
			// events reach the click and long-click handlers.
			container.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(visible) {
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
							// The limits are read at each touch-down, so a resize between presses
							// is taken into account.
							touchMaxX = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1);
							touchMaxY = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2);
							pressed = true;
							container.setAlpha(0.8f);
							View borderView = null;
							// The alpha goes onto whatever border.createView returns, when border
							// and that view are non-null.
							if(border != null) {
								borderView = border.createView();
							}
							if(borderView != null) {
								borderView.setAlpha(0.8f);
							}
						}
						else if(pressed){
							if (event.getActionMasked() == MotionEvent.ACTION_UP) {
								pressed = false;
								container.setAlpha(1.0f);
								View borderView = null;
								if(border != null) {
									borderView = border.createView();
								}
								if(borderView != null) {
									borderView.setAlpha(1.0f);
								}
							} else if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
								// Event coordinates here are relative to the container, so the
								// valid area runs from 0 to the scaled width and height.
								if (event.getX() < 0 || event.getY() < 0 || event.getX() > touchMaxX || event.getY() > touchMaxY) {
									pressed = false;
									container.setAlpha(1.0f);
									View borderView = null;
									if(border != null) {
										borderView = border.createView();
									}
									if(borderView != null) {
										borderView.setAlpha(1.0f);
									}
								}
							} else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL){
								pressed = false;
								container.setAlpha(1.0f);
								View borderView = null;
								if(border != null) {
									borderView = border.createView();
								}
								if(borderView != null) {
									borderView.setAlpha(1.0f);
								}
							}
						}
					}
					return false;
				}
				
			});
			// The image view gets its own fade listener because it may receive the touch instead
			// of the container; container is null-checked since isAvailable clears it.
			contentView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(visible) {
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
							touchMaxX = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1);
							touchMaxY = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2);
							pressed = true;
							if(container != null) {
								container.setAlpha(0.8f);
							}
							View borderView = null;
							if(border != null) {
								borderView = border.createView();
							}
							if(borderView != null) {
								borderView.setAlpha(0.8f);
							}
						}
						else if(pressed){
							if (event.getActionMasked() == MotionEvent.ACTION_UP) {
								pressed = false;
								if(container != null) {
									container.setAlpha(1.0f);
								}
								View borderView = null;
								if(border != null) {
									borderView = border.createView();
								}
								if(borderView != null) {
									borderView.setAlpha(1.0f);
								}
							} else if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
								// Content-view events are relative to the child, which sits at the
								// scaled posX/posY inside the container, so the limits shift by
								// that offset. Example: offset 10 and width 200 allow x from -10
								// to 190.
								if (event.getX() < -dialog.scaleValueAt(posX[dialog.coordIndex], 1) || event.getY() < -dialog.scaleValueAt(posY[dialog.coordIndex], 2) || event.getX() > touchMaxX - dialog.scaleValueAt(posX[dialog.coordIndex], 1) || event.getY() > touchMaxY - dialog.scaleValueAt(posY[dialog.coordIndex], 2)) {
									pressed = false;
									if(container != null) {
										container.setAlpha(1.0f);
									}
									View borderView = null;
									if(border != null) {
										borderView = border.createView();
									}
									if(borderView != null) {
										borderView.setAlpha(1.0f);
									}
								}
							} else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL){
								pressed = false;
								if(container != null) {
									container.setAlpha(1.0f);
								}
								View borderView = null;
								if(border != null) {
									borderView = border.createView();
								}
								if(borderView != null) {
									borderView.setAlpha(1.0f);
								}
							}
						}
					}
					return false;
				}
			
			});
		}
		// The result is always true; callers get no failure signal from this method.
		return true;
	}


	@Override 
	public boolean isAvailable() {
		if(container != null) {
			if(clickEnabled) {
				container.setOnClickListener(null);
			}
			if(longClickEnabled) {
				container.setOnLongClickListener(null);
			}
			if(buttonMode == 2) {
				container.setOnTouchListener(null);
			}
		}
		if(contentView != null) {
			if(clickEnabled) {
				contentView.setOnClickListener(null);
			}
			if(longClickEnabled) {
				contentView.setOnLongClickListener(null);
			}
			if(buttonMode == 2) {
				contentView.setOnTouchListener(null);
			}
		}
		// After this, the setters' container and textView null checks skip every view update.
		container = null;
		contentView = null;
		textView = null;
		// return true
		return true;
	}

	
	/**
	 * Despite its name, this maps index onto a 3x3 text gravity grid: 1–3 centered vertically, 4–6
	 * top, 7–9 bottom, each row left, center, right. Any other value keeps the previous gravity,
	 * and the index is stored in colIndex even without a view so attachView can replay it.
	 */
	@Override public void setFontSize(int index) {
		colIndex = index;
		if(textView != null){
			if(index == 1){
				textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
			else if(index == 2){
				textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			}
			else if(index == 3){
				textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			}
			else if(index == 4){
				textView.setGravity(Gravity.TOP | Gravity.LEFT);
			}
			else if(index == 5){
				textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			}
			else if(index == 6){
				textView.setGravity(Gravity.TOP | Gravity.RIGHT);
			}
			else if(index == 7){
				textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			else if(index == 8){
				textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			}
			else if(index == 9){
				textView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			}
		}
	}


	/**
	 * Stores the value in borderColor and applies it as the overlay text color via
	 * CUtil.parseColor.
	 */
	@Override public void setCaption(String value) {
		// save the color
		borderColor = value;
		// check the object
		if(textView != null){
			textView.setTextColor(CUtil.parseColor(value));
		}
	}


	/**
	 * fillColor serves both as the container background and as the backdrop painted into composed
	 * bitmaps, which is why the image is rebuilt afterwards.
	 */
	@Override public void setDisplayValue(String value) {
		// save color
		fillColor = value;
		// see if the container exists
		if(container != null) {
			// set color
			container.setBackgroundColor(CUtil.parseBackgroundColor(value));
		}
		// load image
		loadImage();
	}


	/**
	 * Sets the container's drawBorder flag for STANDARD and then recomputes the child rectangles,
	 * unless layoutLocked. The children are placed at their scaled positions, inset so they do not
	 * cover a standard border.
	 */
	@Override public void setBorderStyle(FormControl.BorderStyle style) {
		// save style
		borderStyle = style;
		// see if the container exists
		if(container != null) {
			// set the border style
			container.drawBorder = (borderStyle == FormControl.BorderStyle.STANDARD);
		}
		// computeSpacing fills the two holders with spacing in screen units, which
		// inverseScaleValueAt turns back into stored units before the rectangles are derived.
		if(! layoutLocked){
			IntHolder spacingX = new IntHolder(0);
			IntHolder spacingY = new IntHolder(0);
	        boolean useCustom = false;
			computeSpacing(spacingX, spacingY);
			// compute the inner margins from the border sides
	    	if((border == null) || (border.shape != 2) || border.borderMask.equals("1111")) {
				useCustom = false;
			}
			else {
	        	// border.borderMask holds one '1' or '0' per side, read here as left, top, right,
	        	// bottom. Example: bounds width 100, spacing converting to 5, sides "0111" give x
	        	// 0 and width 95.
	        	if(border.borderMask.charAt(0) == '1') {
	        		posX[dialog.coordIndex] = innerX[dialog.coordIndex] = dialog.inverseScaleValueAt(spacingX.value, 1);
	        	}
		        else {
		        	posX[dialog.coordIndex] = innerX[dialog.coordIndex] = 0;
		        }
	        	if(border.borderMask.charAt(1) == '1') {
	        		posY[dialog.coordIndex] = innerY[dialog.coordIndex] = dialog.inverseScaleValueAt(spacingY.value, 2);
	        	}
		        else {
		        	posY[dialog.coordIndex] = innerY[dialog.coordIndex] = 0;
		        }
	        	if(border.borderMask.charAt(2) == '1') {
	        		width[dialog.coordIndex] = innerWidth[dialog.coordIndex] = Math.max(0, (bounds[dialog.coordIndex].getWidth() - posX[dialog.coordIndex]) - dialog.inverseScaleValueAt(spacingX.value, 1));
	        	}
		        else {
		        	width[dialog.coordIndex] = innerWidth[dialog.coordIndex] = Math.max(0, bounds[dialog.coordIndex].getWidth() - posX[dialog.coordIndex]);
		        }
	        	if(border.borderMask.charAt(3) == '1') {
	        		height[dialog.coordIndex] = innerHeight[dialog.coordIndex] = Math.max(0, (bounds[dialog.coordIndex].getHeight() - posY[dialog.coordIndex]) - dialog.inverseScaleValueAt(spacingY.value, 2));
	        	}
		        else {
		        	height[dialog.coordIndex] = innerHeight[dialog.coordIndex] = Math.max(0, bounds[dialog.coordIndex].getHeight() - posY[dialog.coordIndex]);
		        }
		        useCustom = true;
			}
	        // The uniform case insets every side equally. Example: bounds width 100 and spacing
	        // converting to 5 give x 5 and width 100 - 10 = 90; Math.max keeps width at 0 when
	        // spacing exceeds half the box.
	        if(! useCustom) {
	        	innerX[dialog.coordIndex] = posX[dialog.coordIndex] = dialog.inverseScaleValueAt(spacingX.value, 1);
	        	innerY[dialog.coordIndex] = posY[dialog.coordIndex] = dialog.inverseScaleValueAt(spacingY.value, 2);
	        	innerWidth[dialog.coordIndex] = width[dialog.coordIndex] = Math.max(0, bounds[dialog.coordIndex].getWidth() - (innerX[dialog.coordIndex] * 2));
	        	innerHeight[dialog.coordIndex] = height[dialog.coordIndex] = Math.max(0, bounds[dialog.coordIndex].getHeight() - (innerY[dialog.coordIndex] * 2));
	        }
		}
		// see if the content view exists
		if(contentView != null) {
			// set layout params
			AbsoluteLayout.LayoutParams rowParams = (AbsoluteLayout.LayoutParams)contentView.getLayoutParams();
			rowParams.x = dialog.scaleValueAt(posX[dialog.coordIndex], 1);
			rowParams.y = dialog.scaleValueAt(posY[dialog.coordIndex], 2);
			rowParams.width = dialog.scaleValueAt(width[dialog.coordIndex], 1);
			rowParams.height = dialog.scaleValueAt(height[dialog.coordIndex], 2);
			// For a standard border, each child keeps at least one scaled pixel clear on every
			// edge. Example: box 100, x 0, width 100 gives x 1, and since 1 + 100 >= 100 the width
			// becomes 100 - 1 - 1 = 98.
			if(borderStyle == FormControl.BorderStyle.STANDARD){
				if(rowParams.x == 0){
					rowParams.x = 1;
				}
				if(rowParams.y == 0){
					rowParams.y = 1;
				}
				if(rowParams.x + rowParams.width >= dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1)){
					rowParams.width = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1) - rowParams.x - 1;
				}
				if(rowParams.y + rowParams.height >= dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2)){
					rowParams.height = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2) - rowParams.y - 1;
				}
			}
			contentView.setLayoutParams(rowParams);
		}
		// see if the text view exists
		if(textView != null) {
			// set layout params
			AbsoluteLayout.LayoutParams rowParams = (AbsoluteLayout.LayoutParams)textView.getLayoutParams();
			// The text view uses the inner rectangle rather than the content rectangle, so it
			// follows the same spacing but is tracked separately.
			rowParams.x = dialog.scaleValueAt(innerX[dialog.coordIndex], 1);
			rowParams.y = dialog.scaleValueAt(innerY[dialog.coordIndex], 2);
			rowParams.width = dialog.scaleValueAt(innerWidth[dialog.coordIndex], 1);
			rowParams.height = dialog.scaleValueAt(innerHeight[dialog.coordIndex], 2);
			if(borderStyle == FormControl.BorderStyle.STANDARD){
				if(rowParams.x == 0){
					rowParams.x = 1;
				}
				if(rowParams.y == 0){
					rowParams.y = 1;
				}
				if(rowParams.x + rowParams.width >= dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1)){
					rowParams.width = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1) - rowParams.x - 1;
				}
				if(rowParams.y + rowParams.height >= dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2)){
					rowParams.height = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(), 2) - rowParams.y - 1;
				}
			}
			textView.setLayoutParams(rowParams);
		}
	}

	@Override public void setVisibleFlag(boolean value) {
		// Only stores the flag; the view's visibility is unchanged, but clicks, long clicks and
		// the fade check it at event time.
		visible = value;
	}

	@Override public void refresh() {
		// Re-applies the font, margins for the current coordinate set and font size to the overlay
		// text; with no text view it does nothing.
		if(textView != null){
			// apply the font
			CUtil.applyFont(dialog, textView, value, margins[dialog.coordIndex], fontSize);
		}
	}
	
	/**
	 * Both events are off unless the value lists them. Tokens are split on CDadosCarregados.STX and
	 * matched case-insensitively; unknown tokens are ignored. The flags are read only in
	 * attachView and isAvailable, so a change applies from the next attach.
	 */
	@Override public void setPattern(String value) {
		// load options
		clickEnabled = false;
		longClickEnabled = false;
		// An empty value skips tokenizing and leaves both events disabled.
		if(! value.equals("")) {
			CMyToken tokens = new CMyToken(value, CDadosCarregados.STX);
			while(tokens.HasTokens()){
				String token = tokens.GetNextToken();
				if(token.equalsIgnoreCase("X1")){
					clickEnabled = true;
				}
				else if(token.equalsIgnoreCase("X18")){
					longClickEnabled = true;
				}
			}
		}
	}


	/**
	 * Stores the text in hint and posts the TextView update through CUtil.runOnUiThread with
	 * dialog.uiHandler; with no view attached, only hint changes.
	 */
	@Override public void setFormat(final String value) {
		// save the value
		hint = value;
		// check the object
		if(textView != null){
			// run on UI thread
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
				@Override
				public void refresh() { textView.setText(value); }
			});
		}
	}

	
	/**
	 * Reads the overlay text through CUtil.runOnUiThread into a holder. The result is "" when no
	 * text view is attached or when the holder has not been filled by the time it is returned.
	 */
	@Override public String getDisplayText() {
		final StringHolder value = new StringHolder("");
		// check the object
		if(textView != null){
			// run on UI thread
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
				@Override
				public void refresh() { value.value = textView.getText().toString(); }
			});
		}
		return value.value;
	}

	
	/**
	 * Set before the views are created: runPolling picks the view class from it, and attachView
	 * and loadImage cast contentView according to it.
	 */
	public void setImageMode(int value){
		imageMode = value;
	}
	
	
	/**
	 * Slot 0 keeps the values as given. Slot 1 is converted with toLayoutX/Y only when zoomLevel
	 * is 1 or 2; otherwise it is a copy.
	 */
	void setRawBounds(boolean isLayoutSpecific, int dataX, int dataY, int dataWidth, int dataHeight, int dataInnerX, int dataInnerY, int dataInnerWidth, int dataInnerHeight) {
		// store values
		layoutLocked = isLayoutSpecific;
		// Slot 0 always receives the given values; slot 1 is scaled with dialog.scaleX/scaleY only
		// in the zoom levels tested below.
		posX[0] = dataX;
		posY[0] = dataY;
		width[0] = dataWidth;
		height[0] = dataHeight;
		innerX[0] = dataInnerX;
		innerY[0] = dataInnerY;
		innerWidth[0] = dataInnerWidth;
		innerHeight[0] = dataInnerHeight;
		if((CDadosCarregados.zoomLevel == 1) || (CDadosCarregados.zoomLevel == 2)) {
			posX[1] = dialog.scaleX(dataX);
			posY[1] = dialog.scaleY(dataY);
			width[1] = dialog.scaleX(dataWidth);
			height[1] = dialog.scaleY(dataHeight);
			innerX[1] = dialog.scaleX(dataInnerX);
			innerY[1] = dialog.scaleY(dataInnerY);
			innerWidth[1] = dialog.scaleX(dataInnerWidth);
			innerHeight[1] = dialog.scaleY(dataInnerHeight);
		}
		else {
			posX[1] = dataX;
			posY[1] = dataY;
			width[1] = dataWidth;
			height[1] = dataHeight;
			innerX[1] = dataInnerX;
			innerY[1] = dataInnerY;
			innerWidth[1] = dataInnerWidth;
			innerHeight[1] = dataInnerHeight;
		}
	}

	
	/**
	 * Builds the container if needed, then new child views. The order matters because attachView
	 * later reads child 0 as the image and child 1 as the text.
	 */
	void runPolling() {
		// see if the container already exists
		if(container == null) {
			// create container
			container = new FormLayout(dialog, dialog.controlList, dialog);
		}
	
    	// create the image view
    	if(imageMode == 5) {
	    	// The zoomable view is allowed to range from one tenth to one hundred times zoom.
	    	contentView = new ZoomImageView(dialog);
	    	((ZoomImageView)contentView).setMinZoom(.1f);
	    	((ZoomImageView)contentView).setMaxZoom(100);
    	}
    	else {
    		contentView = new ImageView(dialog);
    	}
    	// create the text view
    	textView = new TextView(dialog);
    	// Both children get transparent backgrounds so the container color set by setDisplayValue
    	// shows through.
    	textView.setBackgroundColor(0x00000000);
		textView.setIncludeFontPadding(false);
		// set background color to nothing
    	contentView.setBackgroundColor(0x00000000);
    	
		// add to the form
    	container.addView(contentView, new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(width[dialog.coordIndex], 1), dialog.scaleValueAt(height[dialog.coordIndex], 2), dialog.scaleValueAt(posX[dialog.coordIndex], 1), dialog.scaleValueAt(posY[dialog.coordIndex], 2)));
    	// Initial params use the stored rectangles; attachView then overrides them through
    	// setBorderStyle.
    	container.addView(textView, new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(innerWidth[dialog.coordIndex], 1), dialog.scaleValueAt(innerHeight[dialog.coordIndex], 2), dialog.scaleValueAt(innerX[dialog.coordIndex], 1), dialog.scaleValueAt(innerY[dialog.coordIndex], 2)));
	
	}
	
	
	/**
	 * Maps the flag to VISIBLE or INVISIBLE on the container, so a hidden control still keeps its
	 * space. The value itself is not stored here.
	 */
	@Override public void setEnabledFlag(boolean value) {
		// see if the container exists
		if(container != null) {
			// update state
			container.setVisibility(value ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
		}
	}


	/**
	 * Returns the attached container, or null when none is attached; attachView adds this to the
	 * page.
	 */
	@Override public View createView() {
		return this.container;
	}


	/**
	 * Re-applies the font, repositions the container from the current bounds slot, recomputes the
	 * child rectangles and redraws the image. Only the first two steps need a container.
	 */
	@Override public void reset() {
    	// see if the container exists
    	if(container != null) {
    		// refresh
    		refresh();
        	// update the location
    		int layoutIndex = dialog.coordIndex;
    		// A new LayoutParams replaces the old one here, using left and top rather than x and y
    		// of the bounds slot.
    		container.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.scaleValueAt(bounds[layoutIndex].getWidth(), 1), dialog.scaleValueAt(bounds[layoutIndex].getHeight(), 2), dialog.scaleValueAt(bounds[layoutIndex].getLeft(), 1), dialog.scaleValueAt(bounds[layoutIndex].getTop(), 2)));
    	}
    	setBorderStyle(borderStyle);
		// cause the image to be reloaded
		loadImage();
	}


    /**
     * Returns a power-of-two decode divisor from the bounds already read into options. External
     * images shrink only while both halves stay above the box; other images shrink until both
     * halves fit.
     */
    public static int calcSampleSize(BitmapFactory.Options options, int layoutWidth, int layoutHeight, boolean externalImage) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (externalImage) {
	        // Example: a 1000x200 image for a 400x300 box returns 1 here, since the height does
	        // not exceed 300.
	        if (height > layoutHeight && width > layoutWidth) {
	
	            final int halfHeight = height / 2;
	            final int halfWidth = width / 2;
	
	            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	            // height and width larger than the requested height and width.
	            while ((halfHeight / inSampleSize) > layoutHeight
	                    && (halfWidth / inSampleSize) > layoutWidth) {
	                inSampleSize *= 2;
	            }
	        }
        }
        else {
	        // Same 1000x200 image for 400x300: half width 500 > 400 doubles to 2, then 250 and 50
	        // both fit, so the result is 2, a 500x100 decode.
	        if (height > layoutHeight || width > layoutWidth) {
		        final int halfHeight = height / 2;
		        final int halfWidth = width / 2;
		
		        // Double inSampleSize while either half dimension is still larger
		        // than the requested height or width.
		        while ((halfHeight / inSampleSize) > layoutHeight
		                || (halfWidth / inSampleSize) > layoutWidth) {
		            inSampleSize *= 2;
		        }
	        }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes: first only the image bounds, then the pixels at the divisor from
     * calcSampleSize. It returns whatever the second decodeFile call returns.
     */
    public static Bitmap decodeSampledBitmap(String filename, int layoutWidth, int layoutHeight, boolean externalImage) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills outWidth/outHeight without allocating
        // pixels, so large files are measured cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        // Calculate inSampleSize
        options.inSampleSize = calcSampleSize(options, layoutWidth, layoutHeight, externalImage);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }
    
    /**
     * Applies imagePath to contentView, picking one of three routes: zoomable URI, Picasso into an
     * ImageView, or hand-composed StateListDrawable backgrounds. It does nothing without a
     * container.
     */
    void loadImage() {
		Bitmap bitmap = null;
    	// make sure the object exists
    	if(container != null) {
	    	// get the filename
	    	String filePath = CUtil.resolveResourcePath(imagePath, dialog.dbPrefix);
	    	// Any exception or OutOfMemoryError below is swallowed, leaving whatever had been
	    	// applied to the view before the failure.
	    	try {
	    		// The zoom view takes the file URI directly, fits it, then re-applies its current
	    		// zoom.
	    		if(imageMode == 5) {
	    			// just set the image resource
	    			File file = new File(filePath);
	    			((ZoomImageView)contentView).setImageURI(Uri.fromFile(file));
	    			((ZoomImageView)contentView).fitImage();
	    			((ZoomImageView)contentView).setZoom(((ZoomImageView)contentView).getCurrentZoom());
	    		}
	    		else if((buttonMode != 3) && ((imageMode == 2) || (imageMode == 3) || (imageMode == 4)) && (page.parentSection != null)) {
	    			// Picasso is used only for modes 2–4 when buttonMode is not 3 and the page has
	    			// a parent section; the scale type chooses stretch, fit or center.
	    			ImageView imageView = (ImageView)contentView;
	    			// set the scale type
	    			if(imageMode == 2) {
	    				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	    			}
	    			else if(imageMode == 3) {
	    				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    			}
	    			else if(imageMode == 4) {
	    				imageView.setScaleType(ImageView.ScaleType.CENTER);
	    			}
	    			// Paths without the "RESOURCEID<" marker bypass Picasso's memory and network
	    			// caches, so the file is read again on every load; marked paths use the
	    			// default caching.
	    			if(imagePath.indexOf("RESOURCEID<") < 0) {
	    				// load the file without using the caches
	    				Picasso.with(dialog).load("file://" + filePath).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(imageView);
	    			}
	    			else {
	    				Picasso.with(dialog).load("file://" + filePath).into(imageView);
	    			}
	    		}
	    		else {
		    		// This route composes bitmaps itself so it can add a pressed-state image; the
		    		// pressed path is resolved only when it will be used.
		    		ImageView imageView = (ImageView)contentView;
		    		String tempPressedImagePath = pressedImagePath;
		    		if(! pressedImagePath.equals("") && (buttonMode == 3) && (imageMode != 5)) {
		    			tempPressedImagePath = CUtil.resolveResourcePath(pressedImagePath, dialog.dbPrefix);
		    		}
		    		// Pressed states are added before the wildcard because StateListDrawable uses
		    		// the first matching entry and WILD_CARD matches every state.
		    		StateListDrawable drawables = new StateListDrawable();
		    		if(imageMode == 2) {
						float scaleX = dialog.scaleValueAt(width[dialog.coordIndex], 1);
						float scaleY = dialog.scaleValueAt(height[dialog.coordIndex], 2);
			    		try {
			    			// Mode 2 decodes with the external-image rule, then lets the
			    			// background drawable stretch to the view.
			    			bitmap = decodeSampledBitmap(filePath, (int)scaleX, (int)scaleY, true);
			    		}
			    		catch(Exception ee) {
			    		}
			    		catch(OutOfMemoryError oom) {
			    		}
		    			// A pressed image is added only when both the normal and pressed
		    			// conditions hold; a missing normal bitmap leaves only the pressed state.
		    			if(! pressedImagePath.equals("") && (buttonMode == 3) && (imageMode != 5)) {
		    				Bitmap pbitmap = decodeSampledBitmap(tempPressedImagePath, (int)scaleX, (int)scaleY, true);
		    				// draw the bitmap
		    				drawables.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(pbitmap));
		    			}
		    			if(bitmap != null) {
		    				drawables.addState(StateSet.WILD_CARD, new BitmapDrawable(bitmap));
		    			}
			    		// save the bitmap
			    		contentView.setBackgroundDrawable(drawables);
		    		}
		    		else if(imageMode == 3) {
						float scaleX = dialog.scaleValueAt(width[dialog.coordIndex], 1);
						float scaleY = dialog.scaleValueAt(height[dialog.coordIndex], 2);
		    			try {
		    				// Mode 3 decodes with the non-external rule and then letterboxes the
		    				// picture into a box-sized bitmap.
		    				bitmap = decodeSampledBitmap(filePath, (int)scaleX, (int)scaleY, false);
			    		}
			    		catch(Exception ee) {
			    		}
			    		catch(OutOfMemoryError oom) {
			    		}
		    			Bitmap bitmap2;
		    			if(bitmap != null) {
							// Scale factor that fits the picture entirely. Example: a 200x100 box
							// and a 400x400 bitmap give min(0.5, 0.25) = 0.25, a 100x100 draw
							// centered at x 50, y 0.
							float xx = Math.min(scaleX / ((float)bitmap.getWidth()), scaleY / ((float)bitmap.getHeight()));
							float xWidth = (float)bitmap.getWidth() * xx;
							float xHeight = (float)bitmap.getHeight() * xx;
							xx = (dialog.scaleValueAt(width[dialog.coordIndex], 1) - xWidth) / 2.0f;
							float xy = (dialog.scaleValueAt(height[dialog.coordIndex], 2) - xHeight) / 2.0f;
							bitmap2 = Bitmap.createBitmap(dialog.scaleValueAt(width[dialog.coordIndex], 1), dialog.scaleValueAt(height[dialog.coordIndex], 2), Bitmap.Config.ARGB_8888);
					        // A fillColor that converts to a negative integer gives a transparent
					        // backdrop; otherwise the parsed color fills the area around the
					        // picture.
					        if(CUtil.StringToInt(fillColor) < 0) {
					        	bitmap2.eraseColor(0x00000000);
					        }
					        else {
					        	bitmap2.eraseColor(CUtil.parseColor(fillColor));
					        }
			    			Canvas canvas = new Canvas(bitmap2);
			    			Rect srcRect = null;
			    			RectF dstRect = new RectF(xx, xy, xWidth + xx, xHeight + xy);
			    			canvas.drawBitmap(bitmap, srcRect, dstRect, CDadosCarregados.antiAliasPaint);
		    			}
		    			else {
		    				bitmap2 = bitmap;
		    			}
			    		// The pressed image gets the same fit-and-center treatment, each with its
			    		// own scale factor.
			    		if(! pressedImagePath.equals("") && (buttonMode == 3) && (imageMode != 5)) {
		    				Bitmap pbitmap = decodeSampledBitmap(tempPressedImagePath, (int)scaleX, (int)scaleY, false);
		    				if(pbitmap != null) {
				    		float xx = Math.min(scaleX / ((float)pbitmap.getWidth()), scaleY / ((float)pbitmap.getHeight()));
				    		float xWidth = (float)pbitmap.getWidth() * xx;
				    		float xHeight = (float)pbitmap.getHeight() * xx;
				    		xx = (dialog.scaleValueAt(width[dialog.coordIndex], 1) - xWidth) / 2.0f;
				    		float xy = (dialog.scaleValueAt(height[dialog.coordIndex], 2) - xHeight) / 2.0f;
				    		Bitmap pbitmap2 = Bitmap.createBitmap(dialog.scaleValueAt(width[dialog.coordIndex], 1), dialog.scaleValueAt(height[dialog.coordIndex], 2), Bitmap.Config.ARGB_8888);
					        if(CUtil.StringToInt(fillColor) < 0) {
					        	pbitmap2.eraseColor(0x00000000);
					        }
					        else {
					        	pbitmap2.eraseColor(CUtil.parseColor(fillColor));
					        }
			    			Canvas pcanvas = new Canvas(pbitmap2);
			    			Rect psrcRect = null;
			    			RectF pdstRect = new RectF(xx, xy, xWidth + xx, xHeight + xy);
			    			pcanvas.drawBitmap(pbitmap, psrcRect, pdstRect, CDadosCarregados.antiAliasPaint);
			    			// draw the bitmap
			    			drawables.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(pbitmap2));
		    				}
		    			}
		    			// Without a decodable normal bitmap no wildcard state is added, so the
		    			// background shows nothing outside the pressed state.
		    			if(bitmap2 != null){
		    				drawables.addState(StateSet.WILD_CARD, new BitmapDrawable(bitmap2));
		    			}
			    		// save the bitmap
			    		contentView.setBackgroundDrawable(drawables);
		    		}
		    		else if(imageMode == 4){
		    			try {
		    				// Mode 4 decodes at full size without sampling and draws it centered
		    				// and unscaled.
		    				bitmap = BitmapFactory.decodeFile(filePath);
			    		}
			    		catch(Exception ee) {
			    		}
			    		catch(OutOfMemoryError oom) {
			    		}
		    			Bitmap bitmap2;
		    			if(bitmap != null) {
			    			// Example: a 200x100 box and a 60x40 bitmap give an offset of 70, 30;
			    			// a larger bitmap gets a negative offset and is cropped by the canvas.
			    			int x = (dialog.scaleValueAt(width[dialog.coordIndex], 1) - bitmap.getWidth()) / 2;
			    			int y = (dialog.scaleValueAt(height[dialog.coordIndex], 2) - bitmap.getHeight()) / 2;
			    			bitmap2 = Bitmap.createBitmap(dialog.scaleValueAt(width[dialog.coordIndex], 1), dialog.scaleValueAt(height[dialog.coordIndex], 2), Bitmap.Config.ARGB_8888);
					        if(CUtil.StringToInt(fillColor) < 0) {
					        	bitmap2.eraseColor(0x00000000);
					        }
					        else {
					        	bitmap2.eraseColor(CUtil.parseColor(fillColor));
					        }
			    			Canvas canvas = new Canvas(bitmap2);
			    			canvas.drawBitmap(bitmap, (float)x, (float)y, CDadosCarregados.antiAliasPaint);
		    			}
		    			else {
		    				bitmap2 = bitmap;
		    			}
			    		if(! pressedImagePath.equals("") && (buttonMode == 3) && (imageMode != 5)) {
			    			Bitmap pbitmap = BitmapFactory.decodeFile(tempPressedImagePath);
			    			if(pbitmap != null) {
				    		Bitmap pbitmap2 = Bitmap.createBitmap(dialog.scaleValueAt(width[dialog.coordIndex], 1), dialog.scaleValueAt(height[dialog.coordIndex], 2), Bitmap.Config.ARGB_8888);
					        if(CUtil.StringToInt(fillColor) < 0) {
					        	pbitmap2.eraseColor(0x00000000);
					        }
					        else {
					        	pbitmap2.eraseColor(CUtil.parseColor(fillColor));
					        }
		    				int px = (dialog.scaleValueAt(width[dialog.coordIndex], 1) - pbitmap.getWidth()) / 2;
		    				int py = (dialog.scaleValueAt(height[dialog.coordIndex], 2) - pbitmap.getHeight()) / 2;
			    			Canvas pcanvas = new Canvas(pbitmap2);
			    			pcanvas.drawBitmap(pbitmap, (float)px, (float)py, CDadosCarregados.antiAliasPaint);
			    			// draw the bitmap
			    			drawables.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(pbitmap2));
			    			}
		    			}
		    			if(bitmap2 != null){
		    				drawables.addState(StateSet.WILD_CARD, new BitmapDrawable(bitmap2));
		    			}
			    		// save the bitmap
			    		contentView.setBackgroundDrawable(drawables);
		    		}
	    			else {
	    				try {
	    					// Any other mode draws the full-size picture at the top-left of a
	    					// box-sized bitmap, cropping whatever exceeds the box.
	    					bitmap = BitmapFactory.decodeFile(filePath);
	    				}
	    				catch(Exception ee) {
	                	}
	    				catch(OutOfMemoryError oom) {
	    				}
	    				Bitmap bitmap2;
	    				if(bitmap != null) {
				    		bitmap2 = Bitmap.createBitmap(dialog.scaleValueAt(width[dialog.coordIndex], 1), dialog.scaleValueAt(height[dialog.coordIndex], 2), Bitmap.Config.ARGB_8888);
					        if(CUtil.StringToInt(fillColor) < 0) {
					        	bitmap2.eraseColor(0x00000000);
					        }
					        else {
					        	bitmap2.eraseColor(CUtil.parseColor(fillColor));
					        }
				    		Canvas canvas = new Canvas(bitmap2);
				    		canvas.drawBitmap(bitmap, 0.0f, 0.0f, CDadosCarregados.antiAliasPaint);
	    				}
	    				else {
	    					bitmap2 = bitmap;
	    				}
			    		if(! pressedImagePath.equals("") && (buttonMode == 3) && (imageMode != 5)) {
			    			Bitmap pbitmap = BitmapFactory.decodeFile(tempPressedImagePath);
			    			if(pbitmap != null) {
				    		Bitmap pbitmap2 = Bitmap.createBitmap(dialog.scaleValueAt(width[dialog.coordIndex], 1), dialog.scaleValueAt(height[dialog.coordIndex], 2), Bitmap.Config.ARGB_8888);
					        if(CUtil.StringToInt(fillColor) < 0) {
					        	pbitmap2.eraseColor(0x00000000);
					        }
					        else {
					        	pbitmap2.eraseColor(CUtil.parseColor(fillColor));
					        }
			    			Canvas pcanvas = new Canvas(pbitmap2);
			    			pcanvas.drawBitmap(pbitmap, 0.0f, 0.0f, CDadosCarregados.antiAliasPaint);
			    			// draw the bitmap
			    			drawables.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(pbitmap2));
			    			}
		    			}
		    			if(bitmap2 != null){
		    				drawables.addState(StateSet.WILD_CARD, new BitmapDrawable(bitmap2));
		    			}
			    		// save the bitmap
			    		contentView.setBackgroundDrawable(drawables);
		    		}
	    		}
	    	}
	    	catch(Exception e){
	    	}
	    	catch(OutOfMemoryError e){
	    	}
    	}
    }


	@Override public String getText() {
		// Returns the resolved path, not the raw value passed to setDataValue.
		return imagePath;
	}


	/**
	 * Keeps the raw value in label, resolves it into imagePath and queues loadImage on the UI
	 * thread when a container is attached. An empty value clears imagePath.
	 */
	@Override public void setDataValue(final String value) {
		// save the raw value
		this.label = value;
		// get the value
		String fileName = value;
		fileName = CUtil.toForwardSlashes(fileName);
		if(fileName.equals("")) {
			imagePath = "";
		}
		else if(basePath.equals("")) {
			// With no basePath, a name containing a slash is used as is; a bare name is joined to
			// CDadosCarregados.logPath with a backslash and passed through CUtil.toForwardSlashes.
			if(fileName.indexOf('/') >= 0) {
				imagePath = fileName;
			}
			else {
				imagePath = CUtil.toForwardSlashes(CDadosCarregados.logPath + "\\" + fileName);
			}
		}
		else {
			// With a basePath ending in "/", a leading slash on the name is dropped, so "img/"
			// plus "/a.png" becomes "img/a.png".
			if(CUtil.toForwardSlashes(basePath).endsWith("/")) {
				if(CUtil.toForwardSlashes(fileName).startsWith("/")) {
					imagePath = basePath + CUtil.substringFrom(fileName, 1);
				}
				else {
					imagePath = basePath + fileName;
				}
			}
			else {
				if(CUtil.toForwardSlashes(fileName).startsWith("/")) {
					imagePath = basePath + fileName;
				}
				else {
					// Otherwise the two parts are joined with a backslash and passed through
					// CUtil.toForwardSlashes.
					imagePath = CUtil.toForwardSlashes(basePath + "\\" + fileName);
				}
			}
		}
    	// see if the object exists
    	if(container != null) {
			// The reload also reads pressedImagePath and fillColor, so it uses whatever they hold
			// when it runs.
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
				@Override
				public void refresh() {
					// reload the image
					loadImage();
				}
			});
    	}
	}

	
	/**
	 * Resolves the pressed-image path with the same rules as setDataValue, keeping the raw value
	 * in pressedImageRef and reloading the image when a container exists.
	 */
	void setPressedImagePath(String value) {
		// set resource
		pressedImageRef = value;
		// save the value
		String fileName = value;
		fileName = CUtil.toForwardSlashes(fileName);
		if(fileName.equals("")) {
			pressedImagePath = "";
		}
		else if(basePath.equals("")) {
			if(fileName.indexOf('/') >= 0) {
				pressedImagePath = fileName;
			}
			else {
				pressedImagePath = CUtil.toForwardSlashes(CDadosCarregados.logPath + "\\" + fileName);
			}
		}
		else {
			if(CUtil.toForwardSlashes(basePath).endsWith("/")) {
				if(CUtil.toForwardSlashes(fileName).startsWith("/")) {
					pressedImagePath = basePath + CUtil.substringFrom(fileName, 1);
				}
				else {
					pressedImagePath = basePath + fileName;
				}
			}
			else {
				if(CUtil.toForwardSlashes(fileName).startsWith("/")) {
					pressedImagePath = basePath + fileName;
				}
				else {
					pressedImagePath = CUtil.toForwardSlashes(basePath + "\\" + fileName);
				}
			}
		}
    	// see if the object exists
    	if(container != null) {
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
				@Override
				public void refresh() {
					// reload the image
					loadImage();
				}
			});
    	}
	}

	
	/**
	 * Despite its name, this sets the left edge of the current bounds slot and moves the
	 * container's x to match.
	 */
	@Override public void setZOrder(int value) {
		// A value for layout 1 is converted only when zoomLevel is 2 before it is stored and
		// applied.
		if((dialog.coordIndex == 1) && (CDadosCarregados.zoomLevel == 2)) {
			value = dialog.scaleX(value);
		}
		// save the value
		bounds[dialog.coordIndex].setLeft(value);
		// see if the object exists
		if(container != null) {
			AbsoluteLayout.LayoutParams rowParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			rowParams.x = dialog.scaleValueAt(value, 1);
			container.setLayoutParams(rowParams);
		}
	}


	/**
	 * Sets the top edge with the same conversion rule as setZOrder, using scaleY, and moves the
	 * container's y.
	 */
	@Override public void setAlignment(int value) {
		if((dialog.coordIndex == 1) && (CDadosCarregados.zoomLevel == 2)) {
			value = dialog.scaleY(value);
		}
		// save the value
		bounds[dialog.coordIndex].setTop(value);
		// see if the object exists
		if(container != null) {
			AbsoluteLayout.LayoutParams rowParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			rowParams.y = dialog.scaleValueAt(value, 2);
			container.setLayoutParams(rowParams);
		}
	}


	/**
	 * Sets the bounds width with the same conversion rule; the content and inner widths are first
	 * reset to the full value before setBorderStyle recomputes them.
	 */
	@Override public void setMaxLength(int value) {
		if((dialog.coordIndex == 1) && (CDadosCarregados.zoomLevel == 2)) {
			value = dialog.scaleX(value);
		}
		// save the value
		bounds[dialog.coordIndex].setWidth(value);
		// see if the object exists
		if(container != null) {
			AbsoluteLayout.LayoutParams rowParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			rowParams.width = dialog.scaleValueAt(value, 1);
			container.setLayoutParams(rowParams);
		}
		// If layoutLocked, setBorderStyle keeps these full widths, so both children span the whole
		// box.
		width[dialog.coordIndex] = value;
		innerWidth[dialog.coordIndex] = value;
		setBorderStyle(borderStyle);
		// cause the image to be reloaded
		loadImage();
	}


	/**
	 * Height counterpart of setMaxLength, with the same reset, re-layout and image rebuild.
	 */
	@Override public void setRowHeight(int value) {
		if((dialog.coordIndex == 1) && (CDadosCarregados.zoomLevel == 2)) {
			value = dialog.scaleY(value);
		}
		// save the value
		bounds[dialog.coordIndex].setHeight(value);
		// see if the object exists
		if(container != null) {
			AbsoluteLayout.LayoutParams rowParams = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
			rowParams.height = dialog.scaleValueAt(value, 2);
			container.setLayoutParams(rowParams);
		}
		height[dialog.coordIndex] = value;
		innerHeight[dialog.coordIndex] = value;
		setBorderStyle(borderStyle);
		// cause the image to be reloaded
		loadImage();
	}


	@Override public int getMaxLength() {
		// These four getters return left, top, width and height of the current bounds slot, in
		// stored rather than scaled units.
		return bounds[dialog.coordIndex].getLeft();
	}


	@Override public int getRowHeight() {
		return bounds[dialog.coordIndex].getTop();
	}


	@Override public int getSelectionStart() {
		return bounds[dialog.coordIndex].getWidth();
	}


	@Override public int getSelectionEnd() {
		return bounds[dialog.coordIndex].getHeight();
	}


	@Override public int getRepeatCount() {
		// Always 0 for this control.
		return 0;
	}

	
	/**
	 * Stores index in maxLength and uses it as the container's view id; a container must exist, as
	 * it does when attachView calls this.
	 */
	public void setId(int index) {
		maxLength = index;
		container.setId(index);
	}
}
