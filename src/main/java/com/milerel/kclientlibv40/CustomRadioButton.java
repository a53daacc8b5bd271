/*
 * Radio button subclass that adds an int state field and an empty init hook run by its
 * constructor.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.widget.RadioButton;

public class CustomRadioButton extends RadioButton
{
    int state;
    public CustomRadioButton(Context context)
    {
        super(context);

        init();
    }


    public void init()
    {
        //no additional setup
    }

}
