package com.mk.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mk.fragments.NumericKeyboardFragment;
import com.mk.utils.CurrencyInputWatcher;

import java.util.ArrayList;

import mkc.drivelinq.R;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.web;

/**
 * Shows up to MAX_FIELDS entry fields described by a FormConfig from the intent extras, with a
 * custom numeric keyboard. Continue joins the field texts and hands them to web.
 */
public final class EntryActivity extends FragmentActivity implements NumericKeyboardFragment.NumericKeyboardFragmentListener {

    /**
     * Holds the id of the focused entry field across recreation. Integer.MIN_VALUE means no field
     * had focus.
     */
    private static final String STATE_FOCUS = EntryActivity.class.getName() + ".STATE.focus";

    private NumericKeyboardFragment mKeyboardFragment;
    private ScrollView mScrollView;
    private Button mContinueButton;
    /**
     * Any view whose class name contains "EditText" opens the custom keyboard on focus. Focus on
     * any other view closes it.
     */
    private final View.OnFocusChangeListener mDetailsFieldFocusChangedListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (hasFocus) {
                Log.i("EntryActivity", v.getClass().toString() + " Focused: " + v.getId());
                if (v.getClass().toString().contains("EditText")) {
                    showKeyboardFragment((EditText) v);
                } else {
                    hideKeyboardFragment();
                }
            } else {
                Log.i("EntryActivity", " Out of Focus: " + v.getId());
            }
        }
    };
    private final View.OnClickListener mContinueButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            doEntry();
        }
    };

    public static final String TAG_FORM = "form";
    public static final int MAX_FIELDS = 8;

    private FormConfig frm = null;
    /**
     * Used fields in form order, hidden ones included. A field's position here is its index in
     * frm.Fields, which getId, getMaxLength and onActionPressed rely on.
     */
    public ArrayList<EditText> mETs = null; // Hack...

    /**
     * Get parameters from activity
     *
     * @param savedInstanceState the intent extras holding the form
     */
    private void getParams(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                mETs = new ArrayList<EditText>();
                frm = (FormConfig) savedInstanceState.getSerializable(TAG_FORM);

                EditText et = null;
                setTitle(frm.Title);

                for (int i = 0; i < frm.Fields.size(); i++) {
                    FormField field = frm.Fields.get(i);

                    // is this just silly creating  MAX_FIELDS views and then
                    // hiding them?
                    switch (i) {
                        case 0:
                            et = (EditText) findViewById(R.id.entry1);
                            break;
                        case 1:
                            et = (EditText) findViewById(R.id.entry2);
                            break;
                        case 2:
                            et = (EditText) findViewById(R.id.entry3);
                            break;
                        case 3:
                            et = (EditText) findViewById(R.id.entry4);
                            break;
                        case 4:
                            et = (EditText) findViewById(R.id.entry5);
                            break;
                        case 5:
                            et = (EditText) findViewById(R.id.entry6);
                            break;
                        case 6:
                            et = (EditText) findViewById(R.id.entry7);
                            break;
                        case 7:
                            et = (EditText) findViewById(R.id.entry8);
                            break;
                        default:
                            break;
                    }

                    if (et != null) {
                        final InputFilter[] filters = new InputFilter[1];
                        et.setHint(field.Title);
                        // Type 3 fields get a CurrencyInputWatcher that reacts to every text
                        // change.
                        if (field.Type == FormField.TYPE_COST) {
                            et.addTextChangedListener(new CurrencyInputWatcher(et));
                            filters[0] = new InputFilter.LengthFilter(field.Length + 2);
                            et.setFilters(filters);
                        } else {
                            filters[0] = new InputFilter.LengthFilter(field.Length);
                            et.setFilters(filters);
                        }

                        // should only be visible if not auto generated
                        if (!field.Hidden) et.setVisibility(View.VISIBLE);

                        // disable fields that might not be allowed to be edited
                        if (field.Protected) et.setEnabled(false);
                        else et.setOnFocusChangeListener(mDetailsFieldFocusChangedListener);

                        // Hidden and protected fields are kept too, so their text is still part of
                        // the data doEntry sends.
                        mETs.add(et);
                    }
                }

                // remove the unused entry fields
                for (int i = frm.Fields.size(); i < MAX_FIELDS; i++) {
                    switch (i) {
                        case 0:
                            et = (EditText) findViewById(R.id.entry1);
                            break;
                        case 1:
                            et = (EditText) findViewById(R.id.entry2);
                            break;
                        case 2:
                            et = (EditText) findViewById(R.id.entry3);
                            break;
                        case 3:
                            et = (EditText) findViewById(R.id.entry4);
                            break;
                        case 4:
                            et = (EditText) findViewById(R.id.entry5);
                            break;
                        case 5:
                            et = (EditText) findViewById(R.id.entry6);
                            break;
                        case 6:
                            et = (EditText) findViewById(R.id.entry7);
                            break;
                        case 7:
                            et = (EditText) findViewById(R.id.entry8);
                            break;
                        default:
                            break;
                    }
                    if (et != null) {
                        RelativeLayout row = (RelativeLayout) et.getParent();
                        row.removeView(et);
                    }
                }
            } catch (Exception e) {
                Log.e("EntryActivity", "OnCreate: error:" + e.getMessage());
            }
        }
    }

    /**
     * Check if an option flag is set in the stored "SetItems" preference
     *
     * @param flg the flag bits to test
     * @return true if any of the bits is set
     */
    public boolean isEnabled (long flg) {
        long SetItems = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE).getLong("SetItems", 0);
        return (flg & SetItems) != 0;
    }

    /**
     * onCreate
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);

        // full screen option flag
        if (isEnabled(8192L)) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_entry);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // Must run after setContentView because getParams looks up the entry views.
        getParams(extras);

        // stretch the radial gradient to the view width
        try {
            // Expects the decor background to be a LayerDrawable with a GradientDrawable at index
            // 1. Any other shape is caught and logged.
            final View theView = getWindow().getDecorView();
            final LayerDrawable background = (LayerDrawable) theView.getBackground();
            final GradientDrawable radialGradient = (GradientDrawable) background.getDrawable(1);
            // Posted so the radius is set after layout, when getWidth() is no longer 0.
            theView.post(new Runnable() {
                @Override
                public void run() {
                    radialGradient.setGradientRadius(theView.getWidth());

                }
            });
        } catch (Exception e) {
            Log.e("EntryActivity", "GradientDrawable Error:" + e.getMessage());
        }

        mScrollView = (ScrollView) findViewById(R.id.acitivity_entry_scroll_view);
        mContinueButton = (Button) findViewById(R.id.entry_continue_button);

        mKeyboardFragment = (NumericKeyboardFragment) getSupportFragmentManager().findFragmentById(R.id.login_keyboard_fragment);

        mContinueButton.setOnClickListener(mContinueButtonClickListener);


        // have keyboard appear only when a field is clicked (tapped, focused)
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

       if (savedInstanceState != null) {
            final int focusedViewId = savedInstanceState.getInt(STATE_FOCUS, Integer.MIN_VALUE);
            // The MIN_VALUE sentinel fails this check, so nothing is refocused when no field had
            // focus.
            if (focusedViewId >= 0) {
                final View focusedView = findViewById(focusedViewId);
                // Posted so focus lands after layout. The focus listener then reopens the
                // keyboard.
                focusedView.post(new Runnable() {
                    @Override
                    public void run() {
                        focusedView.requestFocus();
                    }
                });
            }
        } else {
            try {
                // set up the first field and throw up the keyboard
                final ArrayList<EditText> ets = mETs;
                if ((ets != null) && (ets.size() > 0)) {
                    ets.get(0).post(new Runnable() {
                        @Override
                        public void run() {
                            //launch the soft keyboard
                            ets.get(0).requestFocus();
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("EntryActivity", "OnCreate Error:" + e.getMessage());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            validateFields();
        } catch (Exception e) {
            Log.e("EntryActivity", "onResume Error:" + e.getMessage());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mETs != null) {
            mETs.clear();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records the first focused field in list order.
        EditText last = null;
        final ArrayList<EditText> ets = mETs;
        if (ets != null) {
            for (int i = 0; i < ets.size(); i++) {
                if (ets.get(i).isFocused()) {
                    last = ets.get(i);
                    break;
                }
            }
        }

        if (last != null && last.isFocused()) {
            outState.putInt(STATE_FOCUS, last.getId());
        } else {
            outState.putInt(STATE_FOCUS, Integer.MIN_VALUE);
        }
    }

    /**
     * Continue is always enabled. Field contents are not checked.
     */
    private void validateFields() {
        mContinueButton.setEnabled(true);
    }


    /**
     * get the Id based position in the array of entry fields
     *
     * @param v
     * @return id
     */
    private int getId(EditText v) {
        int id = -1;
        final ArrayList<EditText> ets = mETs;
        if (ets != null && ets.size() > 0) {
            for (int i = 0; i < ets.size(); i++) {
                if (v == ets.get(i)) {
                    id = i;
                }
            }
        }
        return id;
	}

    /**
     * For Entry Activity... capture all info and send it to perform Entry..
     */
    private void doEntry() {
        // Fields are appended with no separator, so any delimiter must already be in the field
        // text. For example, "#1234" and "$15.00" give "#1234$15.00".
        String sData = "";  // all "fields" are concatenated together (ie., "#1234#$15.00")

		final ArrayList<EditText> ets = mETs;
		if (ets != null) {
            for (int i = 0; i < ets.size(); i++) {
                sData += ets.get(i).getText();
            }
        }
		
		performEntry(sData.subSequence(0, sData.length()));
	}

    /*
     * Send Entry info via intent to web
     */
    private void performEntry (CharSequence sData) {
        finish();

        final Intent myIntent = new Intent(this, web.class);
        myIntent.putExtra("Activity", "com.mk.activities.EntryActivity");
        // The same "form" key that brought in a FormConfig now carries the joined String.
        myIntent.putExtra(EntryActivity.TAG_FORM, sData.toString());
        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(myIntent);
    }

    @Override
    public void onKeyPressed(EditText mActiveCell, CharSequence number) {
        final int maxLength = getMaxLength(mActiveCell);
        // Moves on only when the length exactly equals the field maximum.
        if (mActiveCell.getText().length() == maxLength) {
            onActionPressed(mActiveCell);
        }
		validateFields();
	}

    /**
     * Based on current EntryActivity field being edited, determine max number of chars
     *
     * @param v
     * @return the field length, or 4 if unknown
     */
    private int getMaxLength(EditText v) {
        int maxLength = 4;
        // field Length (default 4)
        int i = getId(v);
        if (i >= 0 && i < mETs.size() && frm.Fields.get(i) != null) {
            maxLength = frm.Fields.get(i).Length;
        }
        return maxLength;
    }

    @Override
    public void onDeletePressed(EditText mActiveCell) {
        validateFields();
    }

    @Override
    public void onActionPressed(EditText mActiveCell) {
        int i = getId(mActiveCell);
        Log.i("EntryActivity", "onActionPressed id:" + i + " of " + mETs.size() + ", Text:" + mActiveCell.getId());
        // Moves focus to the next field. From the last one, the keyboard closes and focus goes to
        // the continue button.
        if (i >= 0 && i < mETs.size() - 1) {
            mETs.get(i + 1).requestFocus();
        } else {
            hideKeyboardFragment();
            mContinueButton.requestFocus();
        }
    }

    @Override
    public void onTouchedOutside(EditText activeCell) {
		if (activeCell != null) {
			activeCell.clearFocus();
            Log.i("EntryActivity", "onTouchedOutside Text:" + activeCell.getId());
		}else{
            Log.i("EntryActivity", "onTouchedOutside...");
        }
		hideKeyboardFragment();
    }

    /**
     * Resize the main view based on the keyboard showuing or hidden and the device orientation
     *
     * @param portraitModeAndKeyboard
     */
    private void resizeView(final boolean portraitModeAndKeyboard) {
        final Display display = getWindowManager().getDefaultDisplay();

        final View mainPanel = findViewById(R.id.acitivity_entry_scroll_view);
        final int currentorientation = getResources().getConfiguration().orientation;
        int width, height;
        if (currentorientation == Configuration.ORIENTATION_LANDSCAPE) {
            //main panel takes 60% the screen width
            width = display.getWidth() * 60 / 100;
        } else {
            width = display.getWidth();
        }
        if (portraitModeAndKeyboard) {//50% the screen height
            height = display.getHeight() * 50 / 100;
        } else {
            height = display.getHeight();
        }
        mainPanel.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

    }

    private void showKeyboardFragment(EditText field) {

        int[] location = new int[2];
        field.getLocationInWindow(location); //get the position of the view
        // view tops -EntryActivity Title
        mScrollView.smoothScrollTo(0, location[1] - field.getHeight());

        final int next = getId(field);
        int nextFlag;
        if (next >= 0 && next < mETs.size() - 1) {
            nextFlag = R.string.keyboard_cell_next;
        } else {
            nextFlag = R.string.keyboard_cell_done;
        }

        // The keyboard fragment is shown and hidden only in portrait. In landscape it is left as
        // it is.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            /*
             * Only in Portrait Mode:
             */
            if (!mKeyboardFragment.isVisible()) {
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(
                        R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
                fragmentTransaction.show(mKeyboardFragment);
                fragmentTransaction.commit();
            }
        }else{
            //On Landscape mode we can update the button title
            if (nextFlag == R.string.keyboard_cell_done) {
                // In landscape, Integer.MIN_VALUE is passed instead of the done string.
                nextFlag = Integer.MIN_VALUE;
            }
        }

			mKeyboardFragment.setActionTitle(nextFlag);

			mKeyboardFragment.setActiveField(field);

			// resize Main Container to 50% of the screen size
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				resizeView(false);
			} else {
				resizeView(true);
			}
	}

    private void hideKeyboardFragment() {
        // Restores the full size first, even in landscape, where the fragment itself stays.
        resizeView(false);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        //..portrait mode only
        if (mKeyboardFragment.isVisible()) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_up, R.anim.slide_out_down,
                    R.anim.slide_in_up, R.anim.slide_out_down);
            fragmentTransaction.hide(mKeyboardFragment);
            fragmentTransaction.commit();
        }
    }



}
