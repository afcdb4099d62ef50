/*
 * A digit keypad that edits a caller-chosen EditText directly and reports each digit, delete,
 * action press and outside touch to the host activity, but only when that activity implements
 * NumericKeyboardFragmentListener. setActiveField chooses the field and can be called before or
 * after the view exists. onViewCreated wires the ten digit buttons, the delete and action buttons,
 * and a touch listener on the root view. The delete button's enabled state follows whether the
 * active field has text. setActionTitle uses mActionButton, which is assigned only in
 * onViewCreated, so it must be called after the view is created.
 */
package com.mk.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import mkc.drivelinq.R;

/**
 * This custom fragment allows put to screen custom numeric keyboard.
 */
public final class NumericKeyboardFragment extends Fragment
        implements View.OnClickListener, View.OnTouchListener {

    /**
     * Tag for finding this fragment in a FragmentManager, built from the class name.
     */
    public static final String FRAG_TAG = NumericKeyboardFragment.class.getName() + ".TAG";

    /**
     * Each callback receives the current active field, which is null when no field has been set.
     */
    public interface NumericKeyboardFragmentListener {
        void onKeyPressed(EditText activeField, CharSequence key);

        void onDeletePressed(EditText activeField);

        void onTouchedOutside(EditText activeField);

        void onActionPressed(EditText activeField);
    }

    private NumericKeyboardFragmentListener mKeyboardListener;
    private List<View> mNumberButtons;
    private ImageButton mDeleteButton;
    private Button mActionButton;
    private EditText mActiveField;

    /**
     * @see Fragment#onAttach
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the listener, mKeyboardListener stays null, and every
        // key press and touch is then ignored.
        if (activity instanceof NumericKeyboardFragmentListener) {
            mKeyboardListener = (NumericKeyboardFragmentListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is neither declared in a layout nor given a container, no view is
        // created, so onViewCreated does not run.
        if (!isInLayout() && container == null) {
            // can not be added to dialog as external view
            return null;
        }
        return inflater.inflate(R.layout.fragment_numeric_keyboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnTouchListener(this);
        mNumberButtons = new ArrayList<View>(10);
        // Buttons are looked up by the names keyboard_cell_0 to keyboard_cell_9, so each list
        // index equals its digit, and onClick turns indexOf back into that digit. The layout must
        // define all ten ids; a missing one gives a null view and fails on setOnClickListener.
        for (int i = 0; i < 10; ++i) {
            String idString = "keyboard_cell_" + i;
            int resourceId = getResources().getIdentifier(idString, "id", getActivity().getPackageName());
            View button = view.findViewById(resourceId);
            button.setOnClickListener(this);
            mNumberButtons.add(button);
        }
        mDeleteButton = (ImageButton) view.findViewById(R.id.keyboard_cell_delete);
        mDeleteButton.setOnClickListener(this);
        // setActiveField may have run before the view existed, when updateDeleteButton returned
        // early, so the state is synced here.
        updateDeleteButton();
        mActionButton = (Button) view.findViewById(R.id.keyboard_cell_action);
        mActionButton.setOnClickListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the keypad also takes focus off the field it was editing.
        if (hidden && mActiveField != null) {
            mActiveField.clearFocus();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen coordinates are compared with the field's on-screen box, so touches on the
        // field itself are not reported. With a null field every touch is reported. Returning
        // false leaves the event unconsumed.
        if (mKeyboardListener != null && !isViewContains(mActiveField, event.getRawX(), event.getRawY())) {
            mKeyboardListener.onTouchedOutside(mActiveField);
        }
        return false;
    }

    private void updateDeleteButton() {
        if (mDeleteButton == null) {
            return;
        }
        // Enabled only when a field is set and holds text. A disabled button is drawn at 0.6 × 255
        // = 153 alpha, and an enabled one at 255.
        mDeleteButton.setEnabled(mActiveField != null && !TextUtils.isEmpty(mActiveField.getText()));
        int alpha = (int) ((mDeleteButton.isEnabled() ? 1 : 0.6) * 255);
        // setImageAlpha exists from API 16; older devices use the int setAlpha instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mDeleteButton.setImageAlpha(alpha);
        } else {
            mDeleteButton.setAlpha(alpha);
        }
    }

    /**
     * @see View.OnClickListener#onClick
     */
    @Override
    public void onClick(View v) {
        // With no listener the field is not edited either, because all editing happens inside this
        // check.
        if (mKeyboardListener != null) {
            if (v.getId() == R.id.keyboard_cell_action) {
                mKeyboardListener.onActionPressed(mActiveField);
            } else if (v.getId() == R.id.keyboard_cell_delete) {
                if (mActiveField != null) {
                    Editable activeText = mActiveField.getText();
                    if (activeText.length() > 0) {
                        // Removes one character from the end, for example "123" becomes "12".
                        activeText.delete(activeText.length() - 1, activeText.length());
                    }
                    updateDeleteButton();
                    mKeyboardListener.onDeletePressed(mActiveField);
                }
            } else if (mActiveField != null) {
                // The digit comes from the button's position in the list, so keyboard_cell_7
                // appends "7".
                String correspondingNumber = String.valueOf(mNumberButtons.indexOf(v));
                mActiveField.getText().append(correspondingNumber);
                updateDeleteButton();
                mKeyboardListener.onKeyPressed(mActiveField, correspondingNumber);
            }
        }
    }

    public void setActiveField(EditText activeField) {
        mActiveField = activeField;
        updateDeleteButton();
    }

    public void setActionTitle(int titleStringResourceId) {
        // Any negative id clears the title instead of looking up a string.
        if (titleStringResourceId < 0) {
            mActionButton.setText(null);
        } else {
            mActionButton.setText(titleStringResourceId);
        }
    }

    private static boolean isViewContains(View view, float rx, float ry) {
        if (view == null) {
            return false;
        }
        int[] l = new int[2];
        view.getLocationOnScreen(l);
        float x = l[0], y = l[1], w = view.getWidth(), h = view.getHeight();
        // Edges are inclusive, so a touch exactly at x + w still counts as inside.
        return !(rx < x || rx > x + w || ry < y || ry > y + h);
    }
}
