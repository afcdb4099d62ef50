package com.image;

import android.app.Activity;
import android.view.View;

/**
 * Base of the drawing screens. Their paints may carry mask filters (emboss, blur), which the
 * hardware renderer leaves out, so the content is drawn in a software layer: what is seen while
 * drawing matches what is saved.
 */
public class GraphicsActivity extends Activity {

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
