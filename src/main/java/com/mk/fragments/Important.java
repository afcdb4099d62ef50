/*
 * Presents a timed accept-or-reject job offer over the web activity and reports the outcome
 * through the parent's jobResponse. post() sends caption, description, image path, timeout and
 * reject permission as message 1032 through hRefresh, and show(Message) reads them back, lays out
 * the views and starts a one-second countdown driven by mCheck on mHandler. A timeout reports
 * "timedout", the accept button reports "accept" at once, and the reject button may require two
 * taps, which mTap tracks, before it reports "reject". The constructor looks views up in the
 * parent's layout.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

public class Important {
    /** parent web window */
    private web mParent = null;
    /** extra pop up panel over web view */
    private ClearPanel popup = null;
    /** animations for extra popup */
    private Animation animShow, animHide;
    /**
     * Looked up in init; they stay null if that fails.
     */
    private ImageView imgView;
    private TextView txtCaption, txtContent, txtTime;
    /** accept */
    private Button mPositive = null;
    /** cancel */
    private Button mNegative = null;

    /** allow user to reject */
    private Boolean mAllowSayNo = true;

    /**
     * Read from a parent setting in init; true gives plain colored labels instead of
     * icon-plus-label buttons.
     */
    private Boolean mSimplified = false;

    /** seconds left before time out */
    private long mTimeOut = 0;
    /**
     * Created on the constructing thread, so the countdown ticks run there.
     */
    private Handler mHandler = new Handler();
    /** time check */
    private Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            // At zero the offer is reported as "timedout" and closed. Otherwise the next tick is
            // scheduled and the bottom bar is hidden again.
            if (mTimeOut <= 0) {
                Log.i("Important","timedout");
                mParent.jobResponse("timedout","0");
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
    public Important(web parent) {
        mParent = parent;
        init();
    }
    /**
     * Shows the value before decrementing. A timeout of 2 displays 2, then 1; the third tick sees
     * 0 and times out.
     */
    private void checkTimeOut(long time) {
        txtTime.setText(String.valueOf(mTimeOut));
        mTimeOut = time - 1;
        mHandler.postDelayed(mCheck, 1000L);
    }
    /**
     * Only queues the request; the views change when show(Message) gets the message.
     */
    public void post(String caption, String description,String image, long timeOut, boolean sayNo) {
        postPopup(caption,description,image,timeOut,sayNo);
    }
    public void hide() {
        // Dropping the pending tick first keeps a queued mCheck from reporting a timeout after the
        // offer is closed.
        mHandler.removeCallbacks(mCheck);
        // hide pop text and pop view
        hidePopup();
    }
    /**
     * Default form: 15 seconds with rejection allowed.
     */
    private void postPopup(String caption, String description,String image) {
        postPopup(caption,description,image,15,true);
    }
    private void postPopup(String caption, String description,String image, long timeOut, boolean sayNo) {
        // Without a handler the request is silently dropped.
        if (mParent.hRefresh != null) {
            Message msg = mParent.hRefresh.obtainMessage(1032);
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
        // All exceptions are logged and swallowed; a null popup from a failed init skips
        // everything.
        try {
            if (popup != null) {
                // Each new offer restarts the double-tap sequence for rejection.
                mTap = 0;
                String caption = msg.getData().getString("Caption");
                txtCaption.setText(caption);
                String text = msg.getData().getString("Description");
                // String.split drops trailing empty strings, so "a\nb\nc" gives 3 parts and 25 sp,
                // while "a\nb\n\n" gives 2 parts and 50 sp. A null description throws, and the
                // outer catch leaves the popup hidden.
                String[] strings = text.split("\n");
                if (strings!=null && strings.length>2)
                    txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                else
                    txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                txtContent.setText(text);
                String imageFile = msg.getData().getString("Image");
                long timeOut = msg.getData().getLong("TimeOut");
                mAllowSayNo = msg.getData().getBoolean("AllowSayNo");
                // A missing or non-positive timeout becomes 15 seconds; getLong yields 0 for an
                // absent key.
                if (timeOut<1) timeOut = 15;
                if (imageFile !=null && imageFile.length()>0)
                {
                    try {
                        File file = new File(imageFile);
                        FileInputStream fis = new FileInputStream (file);
                        // 60 dp converted to pixels, so density 2.0 gives 120 px.
                        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mParent.getResources().getDisplayMetrics());
                        Bitmap bmp = BitmapFactory.decodeStream(fis);
                        fis.close();
                        // A null result means the data could not be decoded; throwing hides the
                        // image in the catch below.
                        if (bmp == null) throw new IOException("decode");
                        // The bitmap is scaled to a square, ignoring its aspect ratio.
                        imgView.setImageBitmap(Bitmap.createScaledBitmap(bmp,size,size,false));
                        imgView.setVisibility(View.VISIBLE);
                        Log.i("Important", "" + txtCaption.getText() + " " + txtContent.getText() + " with Image:" + imageFile);

                    } catch (FileNotFoundException e) {
                        imgView.setVisibility(View.GONE);
                        e.printStackTrace();
                    } catch (IOException e) {
                        imgView.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                }
                else {
                    Log.i("Important", "" + txtCaption.getText() + " " + txtContent.getText());
                    imgView.setVisibility(View.GONE);
                }
                // Unlike Disclaimer, the buttons are never hidden on click, so each show() just
                // makes them visible.
                if (mPositive != null) {
                    mPositive.setVisibility(View.VISIBLE);
                }
                if (mNegative != null) {
                    if (!mAllowSayNo) {
                        mNegative.setVisibility(View.GONE);
                    } else {
                        mNegative.setVisibility(View.VISIBLE);
                    }
                }
                // The map layout overrides the line-count size with 25 sp and pins the text to the
                // top over a transparent background. Otherwise the text is centered on a colored
                // background.
                if (mParent.showMapInOffer()==true) {
                    txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    txtContent.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    txtContent.setBackgroundColor(Color.TRANSPARENT);

                }
                else {
                    txtContent.setGravity(Gravity.CENTER);
                    txtContent.setBackgroundColor(ContextCompat.getColor(mParent,R.color.softkey_background));
                }
                ((View)popup.getParent()).invalidate();
                popup.startAnimation(animShow);
                popup.bringToFront();
                popup.setVisibility(View.VISIBLE);
                ViewCompat.setTranslationZ(popup, 0);

                // Clearing the queued tick before resetting mTimeOut keeps a repeated show() from
                // running two countdowns at once.
                mHandler.removeCallbacks(mCheck);
                mTimeOut = timeOut;
                startTimeOut(timeOut);
            }
        }
        catch (Exception e)
        {
            Log.e("Important", "Error:" + e.getMessage());
            e.printStackTrace();
        }
    }
    private void startTimeOut(long sec)
    {
        checkTimeOut(sec);
    }
    /**
     * Plays the hide animation only when the panel is not already gone; visibility becomes GONE at
     * once.
     */
    private void hidePopup() {
        if (popup.getVisibility() != android.view.View.GONE)
            popup.startAnimation(animHide);
        popup.setVisibility(View.GONE);
    }
    /**
     * Same two-line span layout as Disclaimer.drawText, with the upper text in the glyph font. In
     * the single-line form the size is fixed at 50 sp and topSize is not used.
     */
    private void drawText(Button btn,String upperText,float topSize,String lowText,float lowSize,int color,Drawable icon)
    {
        btn.setBackgroundColor(color);
        if (lowText!=null) {
            if (upperText == null || upperText.length() <= 0) {
                upperText = "";
            }
            int off1 = upperText.length() + 1, off2 = lowText.length();
            Spannable spannable = new SpannableString(upperText + "\n" + lowText);
            Typeface typeface = Typeface.createFromAsset(mParent.getAssets(), "fonts/webhostinghub-glyphs.ttf");


            CustomTypefaceSpan typespan = new CustomTypefaceSpan("", typeface);
            spannable.setSpan(typespan, 0, off1 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new RelativeSizeSpan(topSize), 0, off1 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(lowSize), off1, off1 + off2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.WHITE), off1, off1 + off2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            btn.setText(spannable);
            Log.i("Important", "drawText:"+spannable.toString() + " sizes:" + topSize+" "+ lowSize);

        }
        else
        {
            btn.setTextColor(Color.WHITE);
            btn.setText(upperText);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50f);
            btn.setPadding(20,20,20,20);
            Log.i("Important", "drawText Caption:"+upperText);
        }

    }
    /**
     * Failures are logged and swallowed, so later fields may stay null.
     */
    private void init() {
        try {
            popup = (ClearPanel) mParent.findViewById(R.id.important_view);
            popup.setVisibility(View.GONE);
            animShow = AnimationUtils.loadAnimation(mParent, R.anim.popup_show);
            animHide = AnimationUtils.loadAnimation(mParent, R.anim.popup_hide);
            imgView = (ImageView) mParent.findViewById(R.id.important_image);
            txtCaption = (TextView) mParent.findViewById(R.id.important_name);
            txtContent = (TextView) mParent.findViewById(R.id.important_description);
            txtTime = (TextView) mParent.findViewById(R.id.important_time);

            // The button style depends on a parent setting read once, at construction.
            mSimplified = mParent.set.isEnabled5(1073741824L);

            mPositive = (Button) mParent.findViewById(R.id.positive);
            if (mSimplified) {
                // Here the color is an ARGB literal passed straight to setBackgroundColor.
                drawText(mPositive, mParent.string(R.string.ACCEPT, "ACCEPT"), 10, null, 1, 0xCC11FF11, null);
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
            mNegative = (Button) mParent.findViewById(R.id.negative);
            if (mSimplified) {
                drawText(mNegative, mParent.string(R.string.REJECT, "REJECT"), 10, null, 1, 0xCCFF1111, null);
            }
            else{
                drawText(mNegative, "\uf311", 10, mParent.string(R.string.REJECT, "REJECT"), 1, 0xCC111111, null);
            }
            mNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                negative();
                }
            });
        } catch (Exception e) {
            Log.e("Important.init", "error:" + e.getMessage());
        }
    }
    /**
     * Counts reject taps since the last show(); only show() resets it, not hide().
     */
    private int mTap = 0;
    /** 1st tap rise warning, second tap Reject
     *
     */
    private void negative() {
        Log.i("Important", "negative");
        if ( mParent.set.isEnabled6(8L) && mTap == 0 ) {
            mParent.Notify(mParent.string(R.string.DOUBLE_TAP_TO_REJECT,"DOUBLE_TAP_TO_REJECT"), 10);
            mTap++;
        }
        else {
            mParent.jobResponse("reject", "0");
            hide();
        }

    }
    /**
     * Accepts on the first tap and closes the offer after reporting it.
     */
    private void positive() {
        Log.i("Important", "positive");
        mParent.jobResponse("accept", "0");
        hide();
    }
    /**
     * Hides the panel but leaves any queued tick in place, so the countdown keeps running and can
     * still report "timedout".
     */
    public void check() {
        hidePopup();
    }

    public int getVisibility() {
        return popup.getVisibility();
    }
}
