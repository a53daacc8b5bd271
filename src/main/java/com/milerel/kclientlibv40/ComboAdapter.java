/*
 * Supplies the rows of a ComboField's spinner from the field's answer labels, adding a trailing
 * blank row while the field has no selection. The closed spinner and its drop-down both go through
 * bindView, which reads text, color, typeface and size from the field when each row is bound.
 * Calling notifyDataSetChanged after that state changes therefore redraws the rows.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.JOINRF.CODQTD.R;

public class ComboAdapter extends ArrayAdapter<String> {

    /**
     * bindView and getCount read this field rather than the array given to the constructor.
     */
    ComboField owner;

    public ComboAdapter(ComboField owner, Context context, int textViewResourceId, String[] labels) {
        super(context, textViewResourceId, labels);
        this.owner = owner;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return bindView(position, cnvtView, prnt, false);
    }

    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        return bindView(position, cnvtView, prnt, true);
    }

    /**
     * closed is true for the collapsed spinner, whose vertical padding is removed. With
     * answerCount 3 and nothingSelected set, positions 0 to 2 show labels and position 3 shows
     * blank. A missing or short label array also shows blank through the catch.
     */
    public View bindView(int position, View cnvtView, ViewGroup prnt, boolean closed) {
        if (cnvtView == null) {
            cnvtView = this.owner.dialog.getLayoutInflater().inflate(R.layout.spinner_item, null);
        }
        TextView text = (TextView) cnvtView.findViewById(R.id.spinnerItem_Text);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        if (closed) {
            text.setPadding(text.getPaddingLeft(), 0, text.getPaddingRight(), 0);
        }
        try {
            if (this.owner.nothingSelected) {
                if (position == this.owner.answerCount) {
                    text.setText("");
                } else {
                    text.setText(this.owner.answerLabels[position]);
                }
            } else {
                text.setText(this.owner.answerLabels[position]);
            }
        } catch (Exception e) {
            text.setText("");
        }
        text.setTextColor(CUtil.parseColor(this.owner.borderColor));
        text.setTypeface(this.owner.typeface, this.owner.styleFlags);
        text.setTextSize(CDadosCarregados.printMode, this.owner.dialog.scaleDimension(this.owner.margins[this.owner.dialog.coordIndex]));
        return cnvtView;
    }

    @Override
    public int getCount() {
        // one extra blank entry while nothing is selected
        return this.owner.nothingSelected ? this.owner.answerCount + 1 : this.owner.answerCount;
    }
}
