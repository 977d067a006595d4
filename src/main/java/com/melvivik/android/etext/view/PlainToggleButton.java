package com.melvivik.android.etext.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.melvivik.android.etext.R;

public class PlainToggleButton extends Button {
    private boolean isChecked = false;
	private String offText = "Off";
	private String onText = "On";

    public PlainToggleButton(Context context, AttributeSet attrs){
        super(context, attrs);

        // TypedArray.getString returns null for an attribute that is not set, which replaces the
        // "Off"/"On" defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlainToggleButton);
        offText = a.getString(R.styleable.PlainToggleButton_android_textOff);
        onText = a.getString(R.styleable.PlainToggleButton_android_textOn);
        setText(offText);
        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The state flips on every release, including one outside the button's bounds. A cancelled
        // touch does not flip it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            isChecked = !isChecked;
            setText(isChecked ? onText : offText); 
        }
        return super.onTouchEvent(event);
    }

    public boolean isChecked() { 
    	return isChecked;
    }
}
