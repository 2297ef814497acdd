/*
 * Stand-in for the switch backport library, which no registry serves: the platform Switch
 * (API 14 and up) does its work, so this only gives it the backport's name.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
