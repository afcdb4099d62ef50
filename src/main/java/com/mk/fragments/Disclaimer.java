/*
 * Drives a timed accept-or-exit popup over the web activity. post() packs caption, description,
 * image path, timeout and reject permission into a Bundle on message 1038 and sends it through the
 * parent's hRefresh handler. show(Message) reads those same keys back, fills the views, reveals
 * the panel and starts a countdown that mCheck repeats once per second on mHandler. The popup
 * closes when the countdown reaches zero, which reports a rejection, or when a button is pressed,
 * which reports acceptance or rejection. The constructor looks views up in the parent, so the
 * parent's layout must already hold them.
 */
package com.mk.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mk.utils.CustomTypefaceSpan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

public class Disclaimer {
    /** parent web window */
    private web mParent = null;
    /** extra pop up panel over web view */
    private ClearPanel popup = null;
    /** animations for extra popup */
    private Animation animShow, animHide;
    /**
     * Filled in by init from the parent's layout; they stay null if that lookup fails.
     */
    private ImageView imgView;
    private TextView txtCaption, txtContent, txtTime;
    /**
     * Holds both buttons. Either button hides it at once, and show() makes it visible again.
     */
    private View btnsView = null;
    /** accept */
    private Button mPositive = null;
    /** cancel */
    private Button mNegative = null;

    /** allow user to reject */
    private Boolean mAllowSayNo = true;

    /**
     * Chooses plain colored text labels for the buttons in init.
     */
    private Boolean mSimplified = false;

    /** seconds left before time out */
    private long mTimeOut = 0;
    /**
     * Created on the constructing thread, so every countdown tick runs on that thread's looper.
     */
    private Handler mHandler = new Handler();
    /** time check */
    private Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            // At zero the disclaimer counts as rejected. Otherwise the next tick is scheduled and
            // the parent's bottom bar is hidden again on each second.
            if (mTimeOut <= 0) {
                Log.i( "Disclaimer","timedout");
                mParent.rejectDisclaimer();
                hide();
            }
            else
            {
                checkTimeOut(mTimeOut);
                mParent.viewBottomBar(false);
            }
        }
    };

    /**
     * A constructor
     * @param parent this is real activity with web view
     */
    public Disclaimer(web parent) {
        mParent = parent;
        init();
    }
    /**
     * The value shown is the one before the decrement. With a timeout of 3, the label reads 3, 2
     * and 1 at one-second steps, mTimeOut reaches 0 and the fourth tick rejects.
     */
    private void checkTimeOut(long time) {
        txtTime.setText(String.valueOf(mTimeOut));
        mTimeOut = time - 1;
        mHandler.postDelayed(mCheck, 1000L);
    }
    /**
     * Only queues a message; no view changes until show(Message) receives it.
     */
    public void post(String caption, String description,String image, long timeOut, boolean sayNo) {
        postPopup(caption,description,image,timeOut,sayNo);
    }
    public void hide() {
        // Removing the pending tick first stops a queued mCheck from later calling
        // rejectDisclaimer on a popup that is already closed.
        mHandler.removeCallbacks(mCheck);
        // hide pop text and pop view
        hidePopup();
    }
    /**
     * Default form: a 15 second countdown with rejection allowed.
     */
    private void postPopup(String caption, String description,String image) {
        postPopup(caption,description,image,15,true);
    }
    private void postPopup(String caption, String description,String image, long timeOut, boolean sayNo) {
        // With no handler the request is dropped without any notice.
        if (mParent.hRefresh != null) {
            Message msg = mParent.hRefresh.obtainMessage(1038);
            Bundle data = new Bundle();
            data.putString("Caption", caption);
            data.putString("Description", description);
            data.putString("Image",image);
            data.putLong("TimeOut", timeOut);
            data.putBoolean("AllowSayNo",sayNo);
            msg.setData(data);
            mParent.hRefresh.sendMessage(msg);
        }

    }
    /**
     * show text in pop up panel over web view
     * @param msg message carrying caption, description, image, time out and reject permission
     */
    public void show(Message msg) {
        // Any exception is logged and swallowed. If init could not find the panel, popup is null
        // and nothing happens.
        try {
            if (popup != null) {
                String caption = msg.getData().getString("Caption");
                // A missing caption throws here, and the catch below leaves the popup hidden.
                caption = caption.trim();
                txtCaption.setText(caption);
                String text = msg.getData().getString("Description");
                txtContent.setMovementMethod(new ScrollingMovementMethod());

                // The text size shrinks as the text grows: 600 characters give 14 sp, 300 give 20
                // sp and 100 give 32 sp. With null text the previous size is kept.
                if (text!=null) {
                    if (text.length() > 500) {
                        txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    } else if (text.length() > 150) {
                        txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    } else {
                        txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                    }
                }
                txtContent.setText(text);
                String imageFile = msg.getData().getString("Image");
                long timeOut = msg.getData().getLong("TimeOut");
                mAllowSayNo = msg.getData().getBoolean("AllowSayNo");
                // Bundle.getLong returns 0 for a missing key, so an absent or non-positive timeout
                // becomes 15 seconds.
                if (timeOut < 1) timeOut = 15;
                // A null or empty path hides the image view instead of showing a stale bitmap.
                if (imageFile !=null && imageFile.length()>0)
                {
                    try {
                        File file = new File(imageFile);
                        FileInputStream fis = new FileInputStream (file);
                        try {
                            // The cast applies after the multiply. Density 2.0 gives 120 px,
                            // and density 1.5 gives 90 px.
                            int size = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mParent.getResources().getDisplayMetrics()) * 60);
                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                            // decodeStream returns null for data it can't read. Throwing here
                            // sends that case to the IOException branch, which hides the image.
                            if (bitmap == null) throw new IOException("Image can't be decoded: " + imageFile);
                            // The image is forced into a square, ignoring its aspect ratio, and
                            // filtering is turned off.
                            imgView.setImageBitmap(Bitmap.createScaledBitmap(bitmap,size,size,false));
                        } finally {
                            // The stream is closed even when decoding or scaling throws.
                            fis.close();
                        }
                        imgView.setVisibility(View.VISIBLE);
                        Log.i("Disclaimer", "" + txtCaption.getText() + " " + txtContent.getText() + " with Image:" + imageFile);

                    } catch (FileNotFoundException e) {
                        imgView.setVisibility(View.GONE);
                        e.printStackTrace();
                    } catch (IOException e) {
                        imgView.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                }
                else {
                    Log.i("Disclaimer", "" + txtCaption.getText() + " " + txtContent.getText());
                    imgView.setVisibility(View.GONE);
                }
                // Restores the buttons that a previous click hid.
                btnsView.setVisibility(View.VISIBLE);
                // The exit button shows only when the message allows rejection.
                if (mNegative != null) {
                    if (!mAllowSayNo) {
                        mNegative.setVisibility(View.GONE);
                    } else {
                        mNegative.setVisibility(View.VISIBLE);
                    }
                }
                ((View)popup.getParent()).invalidate();
                //show warning window
                popup.setVisibility(View.VISIBLE);
                popup.startAnimation(animShow);
                popup.bringToFront();
                ViewCompat.setTranslationZ(popup, 0);

                mTimeOut = timeOut;
                // Clearing any pending tick before restarting means a second show() while a
                // countdown is running replaces it instead of starting a second chain of ticks.
                mHandler.removeCallbacks(mCheck);
                startTimeOut(timeOut);
            }
        }
        catch (Exception e)
        {
            Log.e("Disclaimer", "Error:" + e.getMessage());
            e.printStackTrace();
        }
    }
    private void startTimeOut(long sec)
    {
        checkTimeOut(sec);
    }
    /**
     * The hide animation runs only if the panel is not already gone, so repeated calls don't
     * replay it. Visibility changes at once either way.
     */
    private void hidePopup() {
        if (popup.getVisibility() != android.view.View.GONE)
            popup.startAnimation(animHide);
        popup.setVisibility(View.GONE);
    }
    private void drawText(Button btn,String upperText,float topSize,String lowText,float lowSize,int color,Drawable icon)
    {
        btn.setBackgroundColor(color);
        if (lowText!=null) {
            if (upperText == null || upperText.length() <= 0) {
                upperText = "";
            }
            int off1 = upperText.length() + 1, off2 = lowText.length();
            Spannable spannable = new SpannableString(upperText + "\n" + lowText);
            // The font is loaded from assets on every call that takes this branch.
            Typeface typeface = Typeface.createFromAsset(mParent.getAssets(), "fonts/webhostinghub-glyphs.ttf");


            CustomTypefaceSpan typespan = new CustomTypefaceSpan("", typeface);
            spannable.setSpan(typespan, 0, off1 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new RelativeSizeSpan(topSize), 0, off1 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(lowSize), off1, off1 + off2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.WHITE), off1, off1 + off2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            btn.setText(spannable);
        }
        else
        {
            btn.setTextColor(Color.WHITE);
            btn.setText(upperText);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, topSize);
            btn.setPadding(20,20,20,20);
        }

    }
    /**
     * Exceptions are logged and swallowed, which leaves later fields null. If the panel is
     * missing, popup stays null and show() does nothing.
     */
    private void init() {
        try {
            popup = (ClearPanel) mParent.findViewById(R.id.disclaimer_view);
            popup.setVisibility(View.GONE);
            animShow = AnimationUtils.loadAnimation(mParent, R.anim.popup_show);
            animHide = AnimationUtils.loadAnimation(mParent, R.anim.popup_hide);
            imgView = (ImageView) mParent.findViewById(R.id.disclaimer_image);
            txtCaption = (TextView) mParent.findViewById(R.id.disclaimer_name);
            txtContent = (TextView) mParent.findViewById(R.id.disclaimer_description);
            txtTime = (TextView) mParent.findViewById(R.id.disclaimer_time);
            btnsView = mParent.findViewById(R.id.disclaimer_C);

            // Fixed here, so the buttons always get the plain-label style.
            mSimplified = true;

            mPositive = (Button) mParent.findViewById(R.id.disclaimer_positive);
            if (mSimplified) {
                // Here color is a resolved color value that drawText applies directly as the
                // background.
                int color = mParent.getResources().getColor(R.color.md_green_900);
                drawText(mPositive,mParent.string(R.string.ACCEPT, "ACCEPT"),10,null,1,color,null);
            }
            else{
                drawText(mPositive,"\uf310", 10, mParent.string(R.string.ACCEPT, "ACCEPT"), 1, 0xCC111111, null);
            }
            mPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positive();
                }
            });
            mNegative = (Button) mParent.findViewById(R.id.disclaimer_negative);
            if (mSimplified) {
                int color = mParent.getResources().getColor(R.color.md_red_900);
                drawText(mNegative,mParent.string(R.string.DISCLAIMER_EXIT, "DISCLAIMER_EXIT"), 10, null, 1,color,null);
            }
            else{
            drawText(mNegative,"\uf311", 10, mParent.string(R.string.DISCLAIMER_EXIT, "DISCLAIMER_EXIT"), 1, 0xCC111111, null);
            }
            mNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                negative();
                }
            });
        } catch (Exception e) {
            Log.e("Disclaimer.init", "error:" + e.getMessage());
        }
    }
    /**
     * Hiding the buttons first prevents a second press before the panel closes. The parent is told
     * of the rejection before the countdown stops.
     */
    private void negative() {
        btnsView.setVisibility(View.GONE);
        Log.i("Disclaimer", "negative");
        mParent.rejectDisclaimer();
        hide();
    }
    private void positive() {
        btnsView.setVisibility(View.GONE);
        Log.i("Disclaimer", "positive");
        mParent.acceptDisclaimer();
        hide();
    }
    /**
     * Unlike hide(), this leaves any pending tick queued, so a running countdown continues and can
     * still call rejectDisclaimer.
     */
    public void check() {
        hidePopup();
    }

    /**
     * Returns View.VISIBLE or View.GONE as set by show and the hide methods.
     */
    public int getVisibility() {
        return popup.getVisibility();
    }
}
