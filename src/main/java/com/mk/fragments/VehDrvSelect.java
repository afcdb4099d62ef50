/*
 * Drives an on-screen panel that offers a vehicle button and a driver button, with a
 * once-per-second countdown that closes it. init() looks up the panel and both buttons in the
 * parent, styles them with drawText() and wires their clicks. post() hands a message carrying
 * caption, description, image path, timeout and cancel flag to the parent's hRefresh handler.
 * show(Message) reveals the panel and starts counting from that message's TimeOut. Each tick,
 * checkTimeOut() shows and dismisses two help tooltips at fixed counts; at zero the parent's
 * rejectDisclaimer() runs and the panel hides, while a button click calls into the parent and
 * hides it sooner.
 */
package com.mk.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.mk.utils.CustomTypefaceSpan;
import com.simpletooltip.SimpleTooltip;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

    public class VehDrvSelect
    {
        private web mParent;
        private Animation animShow, animHide;
        private ClearPanel popup = null;
        private Button mVehicle = null;
        private Button mDriver = null;
        /**
         * Remaining count of the countdown, shared by show(), checkTimeOut() and mCheck; it is
         * decremented once per tick, and the tick that finds it at zero or below ends the
         * countdown.
         */
        private long mTimeOut = 0;
        /**
         * Bound to the looper of the thread that constructs this object, so mCheck runs on that
         * thread; construction therefore has to happen on a thread with a looper.
         */
        private Handler mHandler = new Handler();
        private int mTap = 0;

        /**
         * The tooltip currently on screen, if any, kept so the next tooltip step can dismiss it
         * before replacing it.
         */
        private SimpleTooltip tt = null;

        public VehDrvSelect(web fragment)
        {
            mParent = fragment;
            init();
        }

        /**
         * One countdown tick: at zero or below it rejects through the parent and hides, and hide()
         * also removes any further tick; otherwise checkTimeOut() decrements and schedules the
         * next tick.
         */
        private Runnable mCheck = new Runnable() {
            @Override
            public void run() {
                if (mTimeOut <= 0) {
                    Log.i("Important", "timedout");
                    mParent.rejectDisclaimer();
                    hide();
                }
                else {
                    checkTimeOut(mTimeOut);
                }
            }
        };

        /**
         * Sets the count one below the value passed and always reposts mCheck a second later, so
         * the chain runs until hide() removes it. Tooltips fire on exact counts only: started from
         * 60, the count is 59 at once, 56 after 3 s (driver tooltip), 52 after 7 s (vehicle
         * tooltip) and 48 after 11 s (dismissed). A start value below 57 never reaches 56, so the
         * driver tooltip is skipped, and below 53 both are skipped.
         */
        private void checkTimeOut(long timeOut) {
            mTimeOut = timeOut - 1;
            if(mTimeOut == 56) {
                // Dismissing the earlier tooltip first keeps at most one on screen.
                if (tt != null && tt.isShowing()) {
                    tt.dismiss();
                }
                tt = new SimpleTooltip.Builder(mParent)
                        .anchorView(mDriver)
                        .text(R.string.HELP_AS_DRIVER_DETAILS)
                        .gravity(Gravity.CENTER)
                        .animated(false)
                        .animationDuration(500)
                        .Shift(0)
                        .showArrow(false)
                        .maxWidth(R.dimen.simpletooltip_max_width)
                        .highlightShape(1)
                        .transparentOverlay(false)
                        .build();
                tt.show();
            }
            if(mTimeOut == 52) {
                if (tt != null && tt.isShowing())
                    tt.dismiss();
                tt = new SimpleTooltip.Builder(mParent)
                        .anchorView(mVehicle)
                        .text(R.string.HELP_AS_VEHICLE_DITAILS)
                        .gravity(Gravity.CENTER)
                        .animated(false)
                        .animationDuration(500)
                        .Shift(0)
                        .maxWidth(R.dimen.simpletooltip_max_width)
                        .showArrow(false)
                        .highlightShape(1)
                        .transparentOverlay(false)
                        .build();
                tt.show();
            }
            if(mTimeOut == 48) {
                if (tt != null && tt.isShowing())
                    tt.dismiss();
            }

            mHandler.postDelayed(mCheck, 1000);
        }

        public void hide() {
            // Removing the pending tick before hiding stops the countdown, so a timeout can no
            // longer reach rejectDisclaimer() after the panel was closed this way.
            mHandler.removeCallbacks(mCheck);
            hidePopup();
        }

        public void post(String caption, String description, String imgFilePath, long timeOut, boolean mayCancel)
        {
            postPopup(caption, description, imgFilePath, timeOut, mayCancel);
        }

        /**
         * Shorthand with a 15 second timeout and cancelling allowed.
         */
        private void postPopup(String caption, String description, String imgFilePath)
        {
            postPopup(caption, description, imgFilePath, 15, true);
        }

        private void postPopup(String caption, String description, String imgFilePath, long timeOut, boolean mayCancel)
        {
            // Nothing is sent while the parent's hRefresh is null; otherwise the arguments travel
            // in a Bundle, and TimeOut is the key show(Message) reads back.
            if(mParent.hRefresh != null) {
                Message msg = mParent.hRefresh.obtainMessage(1032);
                Bundle b = new Bundle();
                b.putString("Caption", caption);
                b.putString("Description", description);
                b.putString("Image", imgFilePath);
                b.putLong("TimeOut", timeOut);
                b.putBoolean("AllowSayNo", mayCancel);
                msg.setData(b);
                mParent.hRefresh.sendMessage(msg);
            }
        }

        public void show(Message msg) {
            try {
                // Returns quietly when init() did not find the panel.
                if (popup == null)
                    return;

                mTap = 0;
                // A null message gives a 60 second countdown. A message without TimeOut yields 0
                // from the Bundle, so checkTimeOut() sets -1 and the tick one second later times
                // out.
                long nTimeOut = 60;
                if(msg != null)
                    nTimeOut = msg.getData().getLong("TimeOut");

                ((View) popup.getParent()).invalidate();
                popup.startAnimation(animShow);
                popup.bringToFront();
                popup.setVisibility(View.VISIBLE);
                ViewCompat.setTranslationZ(popup, 0.0f);

                // Clearing a pending tick first keeps repeated show() calls from running two tick
                // chains, which would count down twice per second.
                mHandler.removeCallbacks(mCheck);
                mTimeOut = nTimeOut;
                startTimeOut(nTimeOut);
            }
            catch(Exception ex) {
                Log.e("VehDrvSelect", "Error:"+ex.getMessage());
                ex.printStackTrace();
            }
        }

        private void startTimeOut(long nTimeOut) {
            checkTimeOut(nTimeOut);
        }

        private void hidePopup() {
            // The hide animation starts only when the panel is not already GONE, so repeated calls
            // do not replay it.
            if (popup.getVisibility() != View.GONE) popup.startAnimation(animHide);
            popup.setVisibility(View.GONE);
        }

        /**
         * With a caption, builds one two-line text: fontCase in the glyph font at sizeCase times
         * the base size, then the caption in white at sizeCaption times. For a one-character
         * fontCase and caption "Driver", the text "x\nDriver" has length 8, Case is 2, the glyph
         * spans [0,1) and the caption [2,8). An empty fontCase gives zero-length glyph spans.
         * Without a caption, fontCase is shown alone in white with fixed 20 px padding. backColor
         * is applied in both cases.
         */
        private void drawText(Button btn,
                              String fontCase, float sizeCase,
                              String caption, float sizeCaption,
                              int backColor, Drawable logo) {
            btn.setBackgroundColor(backColor);
            if(caption != null) {
                if(fontCase == null || fontCase.length() <= 0) fontCase = "";
                // start of the caption, just past the glyph and the line break
                int Case = fontCase.length() + 1;
                int Caption = caption.length();
                SpannableString spanned = new SpannableString( fontCase + "\n" + caption );
                // The glyph font is loaded from the app assets on every call.
                Typeface typeface=Typeface.createFromAsset(mParent.getAssets(),"fonts/webhostinghub-glyphs.ttf");
                spanned.setSpan(new CustomTypefaceSpan("", typeface), 0, Case - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanned.setSpan(new RelativeSizeSpan(sizeCase), 0, Case - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanned.setSpan(new RelativeSizeSpan(sizeCaption), Case, Case + Caption, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanned.setSpan(new ForegroundColorSpan(Color.WHITE), Case, Case + Caption, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                btn.setText(spanned);
                Log.i("VehDrvSelect", "drawText:" + spanned.toString() + " sizes:"+sizeCase+" "+sizeCaption);
            }
            else {
                btn.setTextColor(Color.WHITE);
                btn.setText(fontCase);
                btn.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, mParent.getResources().getDisplayMetrics()));
                btn.setPadding(20, 20, 20, 20);
                Log.i("VehDrvSelect", "drawText Caption:" + fontCase);
            }
        }


        /**
         * Runs once from the constructor; any failure, such as a view not found, is only logged,
         * leaving the later fields unset.
         */
        private void init() {
            try {

                popup = (ClearPanel) mParent.findViewById(R.id.drv_veh_view);
                popup.setVisibility(View.GONE);

                animShow = AnimationUtils.loadAnimation(mParent, R.anim.popup_show);
                animHide = AnimationUtils.loadAnimation(mParent, R.anim.popup_hide);

                mVehicle = (Button) mParent.findViewById(R.id.vehicle);
                // Glyph at 20 times the caption's size, above a caption taken from the parent's
                // strings, on an opaque background.
                drawText(mVehicle, "\uf239", 20, mParent.string(R.string.HELP_AS_VEHICLE), 1, 0xFF212121, null);
                mVehicle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vehicleSelect();
                    }
                });

                mDriver = (Button) mParent.findViewById(R.id.driver);
                drawText(mDriver, "\uf133", 20, mParent.string(R.string.HELP_AS_DRIVER), 1, 0xFF212121, null);
                mDriver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        driverSelect();
                    }
                });


            }
            catch(Exception ex) {
                Log.e("VehDrvSelect.init", "error:"+ex.getMessage());
            }
        }

        private void driverSelect() {
            // The parent is told first, then the panel hides and the countdown stops.
            Log.i("VehDrvSelect", "driverSelect");
            mParent.RegisterAsDriver();
            hide();
        }

        private void vehicleSelect() {
            Log.i("VehDrvSelect", "vehicleSelect");
            // Here the panel hides and the countdown stops before the parent opens vehicle
            // registration with an empty argument.
            hide();
            mParent.showVehRegistration("");
        }

        public void check() {
            // Hides only the panel; unlike hide(), a pending tick stays posted, so the countdown
            // continues and can still reach rejectDisclaimer().
            hidePopup();
        }

        /**
         * Reports the panel's visibility, which init() sets to GONE until show() runs.
         */
        public int getVisibility() { return popup.getVisibility(); }
    }
