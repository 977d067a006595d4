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

        // TypedArray.getString returns null for an attribute that is not set, in which case the
        // "Off"/"On" defaults are kept.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlainToggleButton);
        String off = a.getString(R.styleable.PlainToggleButton_android_textOff);
        String on = a.getString(R.styleable.PlainToggleButton_android_textOn);
        if (off != null) {
            offText = off;
        }
        if (on != null) {
            onText = on;
        }
        setText(offText);
        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The state flips on a release while the button is still pressed, not after a drag off
        // it. A cancelled touch does not flip it.
        if (event.getAction() == MotionEvent.ACTION_UP && isPressed()) {
            isChecked = !isChecked;
            setText(isChecked ? onText : offText); 
        }
        return super.onTouchEvent(event);
    }

    public boolean isChecked() { 
    	return isChecked;
    }
}
