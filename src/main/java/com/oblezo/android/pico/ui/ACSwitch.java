/*
 * Composite view that inflates R.layout.acswitch into itself and forwards listeners, checked state
 * and enabled state to the CompoundButton with id myswitch inside it. Every constructor inflates
 * the layout first, so the forwarding methods rely on that view having been found.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.oblezo.android.pico.R;

/**
 * ACSwitch - custom switch
 */
public class ACSwitch extends LinearLayout {


    private CompoundButton mySwitch;

    public ACSwitch(Context context) {
        super(context);
        initGui();
    }

    public ACSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGui();
    }

    public ACSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGui();
    }

    private void initGui() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.acswitch, this, true);

        mySwitch = (CompoundButton)findViewById(R.id.myswitch);
        
        
    }

    /**
     * This overrides the View method, so click listeners go to the inner button instead of this
     * layout; setEnabled below does the same for the enabled state.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mySwitch.setOnClickListener(listener);
    }
    
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mySwitch.setOnCheckedChangeListener(listener);
    }
    
    public void setChecked(boolean checked) {        
        mySwitch.setChecked(checked);

    }
    
    public boolean isChecked() {
    	return mySwitch.isChecked();
    }
    
    public void setEnabled(boolean enabled) {
    	mySwitch.setEnabled(enabled);
    }
    /**
     * From API 16 on, tints the thumb by multiplying its colors with the switch_color resource
     * when checked, or with a light gray (236, 236, 236) otherwise. The cast requires the inflated
     * view to be a Switch, and a missing thumb drawable is caught and its stack trace printed.
     */
    private void changeColor(boolean checked) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		int thumbColor = checked?Color.parseColor(getContext().getString(R.color.switch_color)):Color.argb(255, 236, 236, 236);
        	int trackColor =Color.argb(255, 150, 150, 150);
        	try {
			((Switch)mySwitch).getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
        }
    }
}
