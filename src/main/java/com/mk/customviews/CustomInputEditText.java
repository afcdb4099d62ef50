/*
 * A text field that behaves as an ordinary EditText but reports that it is not a text editor.
 */
package com.mk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public final class CustomInputEditText extends EditText {
	
	
	 public CustomInputEditText(Context context) {
	  super(context);
	 }

	 public CustomInputEditText(Context context, AttributeSet attr) {
	  super(context, attr);
	 }
	 public CustomInputEditText(Context context, AttributeSet attr, int defStyle) {
	  super(context, attr, defStyle);
	 }

	 /**
	  * Returning false tells the input framework this view is not a text editor, so the soft
	  * keyboard is not brought up for it automatically.
	  */
	 @Override
	 public boolean onCheckIsTextEditor() {
	  return false;
	 }


}
