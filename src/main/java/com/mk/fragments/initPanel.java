/*
 * Controls a start panel that offers verify and register buttons plus a floating button, with a 60
 * second visible countdown that rejects through the parent when it expires. init() finds the
 * views, styles the two buttons with drawText() and wires three click handlers, each calling into
 * the parent and then hide(). show(Message) ignores the message content, reveals the panel and
 * starts the count at 60. Each second mCheck calls checkTimeOut(), which updates the time view,
 * steps help tooltips on and off at fixed counts and reposts itself; each tick that does not
 * expire also calls the parent's viewBottomBar(false).
 */
package com.mk.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.mk.utils.CustomTypefaceSpan;
import com.simpletooltip.SimpleTooltip;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

    public class initPanel
    {
        private web mParent;
        private Animation animShow, animHide;
        private ClearPanel popup = null;
        private ImageView imgView;
        private TextView txtCaption;
        private TextView txtContent;
        private TextView txtTime;
        private View btnsView = null;
        private Button mVerify = null;
        private Button mRegister = null;
        private Boolean mAllowSayNo = true;
        /**
         * Chooses plain text buttons on resource colours over glyph-and-caption buttons; init()
         * sets it to true before styling.
         */
        private Boolean mSimplified = false;

        /**
         * The tooltip currently on screen, kept so the next step can dismiss it first.
         */
        private SimpleTooltip tt = null;

        FloatingActionButton mFab = null;

        /**
         * Remaining seconds, shared by show(), checkTimeOut() and mCheck.
         */
        private long mTimeOut = 0;

        /**
         * Runs mCheck on the looper of the constructing thread, which must have one.
         */
        private Handler mHandler = new Handler();

        public initPanel(web fragment)
        {
            mParent = fragment;
            init();
        }

        /**
         * On expiry the parent rejects and the panel hides, which removes further ticks. Otherwise
         * the next tick is scheduled and viewBottomBar(false) is called again, once per second
         * while the panel counts.
         */
        private Runnable mCheck = new Runnable() {
            @Override
            public void run() {
                if (mTimeOut <= 0) {
                    Log.i("initPanel", "timedout");
                    mParent.rejectDisclaimer();
                    hide();
                }
                else {
                    checkTimeOut(mTimeOut);
                    mParent.viewBottomBar(false);
                }
            }
        };

        /**
         * The count is shown before the decrement. Starting from 60, the view reads 60 and the
         * count becomes 59; the register tooltip appears at 55 (after 4 s), the verify tooltip
         * replaces it at 45 (after 14 s), and it is dismissed at 35 (after 24 s). The tick is
         * reposted every time, so only hide() stops the chain.
         */
        private void checkTimeOut(long timeOut) {
            txtTime.setText(String.valueOf(mTimeOut));
            mTimeOut = timeOut - 1;
            if(mTimeOut == 35)
                if (tt != null && tt.isShowing())
                    tt.dismiss();
            if(mTimeOut == 45) {
                if (tt != null && tt.isShowing())
                    tt.dismiss();
                tt = new SimpleTooltip.Builder(mParent)
                        .anchorView(mVerify)
                        .text(R.string.HELP_VERIFY)
                        .gravity(Gravity.TOP)
                        .animated(false)
                        .animationDuration(500)
                        .Shift(150)
                        .highlightShape(1)
                        .transparentOverlay(false)
                        .build();
                tt.show();
            }
            if(mTimeOut == 55) {
                if (tt != null && tt.isShowing())
                    tt.dismiss();
                tt = new SimpleTooltip.Builder(mParent)
                        .anchorView(mRegister)
                        .text(R.string.HELP_REGISTER)
                        .gravity(Gravity.TOP)
                        .animated(false)
                        .animationDuration(500)
                        .Shift(-150)
                        .highlightShape(1)
                        .transparentOverlay(false)
                        .build();
                tt.show();
            }

            mHandler.postDelayed(mCheck, 1000);
        }

        public void hide() {
            // Removing the pending tick stops the countdown, so no later rejectDisclaimer()
            // follows a button choice.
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
            // Nothing is sent while the parent's hRefresh is null; the Bundle carries the same
            // keys as in VehDrvSelect, under message code 1038.
            if(mParent.hRefresh != null) {
                Message msg = mParent.hRefresh.obtainMessage(1038);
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

        /**
         * The message is not read: the countdown always starts at 60 seconds. A pending tick is
         * removed first so that repeated calls do not run two chains.
         */
        public void show(Message msg) {
            try {
                if (popup == null)
                    return;

                popup.setVisibility(View.VISIBLE);
                popup.startAnimation(animShow);
                popup.bringToFront();
                ViewCompat.setTranslationZ(popup, 0.0f);

                mHandler.removeCallbacks(mCheck);
                mTimeOut = 60;
                startTimeOut(mTimeOut);
            }
            catch(Exception ex) {
                Log.e("Disclaimer", "Error:"+ex.getMessage());
                ex.printStackTrace();
            }
        }

        private void startTimeOut(long nTimeOut) {
            checkTimeOut(nTimeOut);
        }

        private void hidePopup() {
            // The hide animation plays only if the panel is not already GONE; popup must have been
            // found by init().
            if (popup.getVisibility() != View.GONE) popup.startAnimation(animHide);
            popup.setVisibility(View.GONE);
        }

        /**
         * Same span layout as VehDrvSelect.drawText when a caption is given. Without one, sizeCase
         * is taken as sp, converted to pixels for the display and set in pixel units, so 10 gives
         * 10 sp text with 20 px padding.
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
                Typeface typeface=Typeface.createFromAsset(mParent.getAssets(),"fonts/webhostinghub-glyphs.ttf");
                spanned.setSpan(new CustomTypefaceSpan("", typeface), 0, Case - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanned.setSpan(new RelativeSizeSpan(sizeCase), 0, Case - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanned.setSpan(new RelativeSizeSpan(sizeCaption), Case, Case + Caption, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanned.setSpan(new ForegroundColorSpan(Color.WHITE), Case, Case + Caption, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                btn.setText(spanned);
            }
            else {
                btn.setTextColor(Color.WHITE);
                btn.setText(fontCase);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeCase, mParent.getResources().getDisplayMetrics()));
                btn.setPadding(20, 20, 20, 20);
            }
        }


        /**
         * Runs once from the constructor; any failure is only logged, leaving later fields unset.
         */
        private void init() {
            try {

                popup = (ClearPanel) mParent.findViewById(R.id.init_view);
                popup.setVisibility(View.GONE);

                animShow = AnimationUtils.loadAnimation(mParent, R.anim.popup_show);
                animHide = AnimationUtils.loadAnimation(mParent, R.anim.popup_hide);

                imgView = (ImageView) mParent.findViewById(R.id.init_image);
                txtCaption = (TextView) mParent.findViewById(R.id.init_name);
                txtContent = (TextView) mParent.findViewById(R.id.init_description);
                txtTime = (TextView) mParent.findViewById(R.id.init_time);
                btnsView = mParent.findViewById(R.id.init_C);

                // Set before the buttons are styled, so the text-only branches below are the ones
                // taken: each button shows its string at 10 sp on the md_green_900 or md_blue_900
                // colour.
                mSimplified = true;

                mFab = (FloatingActionButton) mParent.findViewById(R.id.init_veh_driver);
                mFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchTo();
                    }
                });

                mVerify = (Button) mParent.findViewById(R.id.init_verify);
                if(mSimplified) {
                    int backColor = mParent.getResources().getColor(R.color.md_green_900);
                    drawText(mVerify, mParent.string(R.string.INIT_VERIFY, "INIT_VERIFY"), 10, null, 1, backColor, null);
                }
                else {
                    drawText(mVerify, "\uf310", 10, mParent.string(R.string.INIT_VERIFY, "INIT_VERIFY"), 1, 0xCC111111, null);
                }

                mVerify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verify();
                    }
                });


                mRegister = (Button) mParent.findViewById(R.id.init_register);
                if(mSimplified) {
                    int backColor = mParent.getResources().getColor(R.color.md_blue_900);
                    drawText(mRegister, mParent.string(R.string.INIT_REGISTER, "INIT_REGISTER"), 10, null, 1, backColor, null);
                }
                else {
                    drawText(mRegister, "\uf311", 10, mParent.string(R.string.INIT_REGISTER, "INIT_REGISTER"), 1, 0xCC111111, null);
                }

                mRegister.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        register();
                    }
                });
            }
            catch(Exception ex) {
                Log.e("initPanel.init", "error:"+ex.getMessage());
            }
        }

        private void switchTo() {
            // Asks the parent to postRegister with 100, then hides and stops the countdown.
            Log.i("initPanel", "switchTo");
            mParent.postRegister(100);
            hide();
        }

        private void register() {
            // The parent opens registration before the panel hides and the countdown stops.
            Log.i("initPanel", "register");
            mParent.showRegister();
            hide();
        }

        private void verify() {
            // The parent opens verification with an empty argument, then the panel hides and the
            // countdown stops.
            Log.i("initPanel", "verify");
            mParent.showVerify("");
            hide();
        }

        public void check() {
            // Hides only the panel; a pending tick stays posted, so the countdown keeps running
            // and can still reach rejectDisclaimer().
            hidePopup();
        }

        /**
         * Reports the panel's visibility, which init() sets to GONE until show() runs.
         */
        public int getVisibility() { return popup.getVisibility(); }
    }
