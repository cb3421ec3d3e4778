/*
 * Abstract preference category whose subclasses must implement setProgress, which takes a single
 * on or off flag.
 */
package com.bradario.Multimeter;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public abstract class ProgressCategoryBase extends PreferenceCategory {
    
    public ProgressCategoryBase(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public abstract void setProgress(boolean progressOn);
}
