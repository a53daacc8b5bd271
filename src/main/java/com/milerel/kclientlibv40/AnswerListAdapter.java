/*
 * Supplies the rows of an AnswerListField to its Android list view. It reads labels, count,
 * selection, colors and fonts straight from the owning field on every call and keeps no data of
 * its own. The field calls notifyDataSetChanged after it changes its arrays or colors, so each
 * redraw shows the field's current state.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

//-------------------------------------------------------------------

public class AnswerListAdapter extends BaseAdapter {

  private final AnswerListField owner;

	//-------------------------------------------------------------------

  @Override
  public Object getItem(int position) {

    return(getLabel(position));

  }

  //-----------------------------------------------------------------------

	public AnswerListAdapter(AnswerListField owner) {

    this.owner = owner;

  }

  //-----------------------------------------------------------------------

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    TextView textView;

    // Recycled rows are reused as they are, so every property below is set on each call; otherwise
    // a row could keep a previous row's styling.
    textView = (TextView)convertView;

    if(textView == null) {

      textView = new TextView(owner.dialog);

    }

    try {

      textView.setText(owner.optionLabels[position]);

    } catch(Exception e) {
      // A missing label, such as a null labels array or a position past its end, shows as an empty
      // row instead of throwing.
      textView.setText("");
    }

    
    // Single line with an end ellipsis is the default; only custom colors together with multiLine
    // lift the single-line limit.
    textView.setSingleLine(true);
    textView.setEllipsize(TextUtils.TruncateAt.END);
      
    if(owner.useCustomColors) {

      if(owner.multiLine) {
        textView.setSingleLine(false);
      }

      if(owner.rowHeight > 0) {

        textView.setHeight(owner.rowHeight);

      }

      if(position == owner.selectedIndex) {

        textView.setTextColor(owner.selectedTextColor);
        textView.setBackgroundColor(owner.selectedBackColor);

      } else {

        // The field's borderColor string is the text color of unselected rows.
        textView.setTextColor(CUtil.parseColor(owner.borderColor));

        // Unselected rows alternate by position: 0, 2 and 4 get evenRowColor, while 1, 3 and 5 get
        // oddRowColor.
        if((position % 2) != 0) {

          textView.setBackgroundColor(owner.oddRowColor);

        } else {

          textView.setBackgroundColor(owner.evenRowColor);

        }

      }

    } else {

      if(position == owner.selectedIndex) {

        textView.setTextColor(Color.rgb(255, 255, 255));
        textView.setBackgroundColor(Color.rgb(51, 153, 255));

      } else {

        textView.setTextColor(CUtil.parseColor(owner.borderColor));
        textView.setBackgroundColor(owner.backgroundColor);

      }

    }

    textView.setTypeface(owner.typeface, owner.styleFlags);
    textView.setTextSize(CDadosCarregados.printMode, owner.dialog.scaleDimension(owner.margins[owner.dialog.coordIndex]));

    return(textView);

  }

  //-----------------------------------------------------------------------

  public String getLabel(int position) {

    return(owner.optionLabels[position]);

  }

  //-----------------------------------------------------------------------

  @Override
  public int getCount() {

    return(owner.optionCount);

  }

  //-----------------------------------------------------------------------

  @Override
  public long getItemId(int position) {

    return(position);

  }

  //-----------------------------------------------------------------------

}

//------------------------------------------------------------------------
