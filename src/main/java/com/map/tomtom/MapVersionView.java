/*
 * A TextView whose text is set to "v" plus the map library version by every constructor, right
 * after the superclass constructor runs.
 */
package com.map.tomtom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obsatro.pnd.maplib.MapView;

public class MapVersionView extends TextView
{
    public MapVersionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setVersion();
    }

    public MapVersionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setVersion();
    }

    public MapVersionView(Context context)
    {
        super(context);
        setVersion();
    }

    private void setVersion()
    {
        // Runs after super, so any text supplied through XML attributes is replaced by the version
        // label.
        setText("v" + MapView.getVersion());
    }
}
