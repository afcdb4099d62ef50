/*
 * A timed rating popup drawn from views in the parent activity's layout. post does not touch the
 * views: it sends message 1040, with the caption, text, image path, timeout and no-answer flag, to
 * the parent's hRefresh handler. show reads the same keys back from a Message, fills the popup and
 * starts a once-per-second countdown on mHandler that hides the popup when it runs out. The
 * positive button sends the truncated star rating to the parent, and both buttons hide the popup.
 * init resolves every view at construction, so the parent's layout must already be set.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.mk.utils.CustomTypefaceSpan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

public class RatingPanel implements RatingBar.OnRatingBarChangeListener {
    private static String TAG = "RatingPanel";
    private ClearPanel popup = null;
    private RatingBar ratingBar;
    private TextView txtCaption;
    private TextView txtContent;
    private TextView txtTime;
    private ImageView imgView;
    private web mParent;
    private Animation animShow;
    private Animation animHide;
    private Button mPositive = null;
    private Button mNegative = null;
    private Boolean mAllowSayNo = true;
    private Boolean mSimplified = false;
    private long mTimeOut = 0;
    private Handler mHandler = new Handler();
    private int mTap = 0;
    /**
     * Each tick either hides the popup once the count reaches zero, or shows the count, schedules
     * the next tick and keeps the parent's bottom bar hidden.
     */
    private Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            if (mTimeOut <= 0) {
                Log.i(TAG, "timedout");
                hide();
            } else {
                checkTimeOut(mTimeOut);
                mParent.viewBottomBar(false);
            }
        }
    };

    /**
     * Shows the current mTimeOut, then stores seconds − 1. With a timeout of 3, the display reads
     * 3, 2, 1 a second apart, and the next tick finds 0 and hides.
     */
    private void checkTimeOut(long seconds){
        txtTime.setText(String.valueOf(mTimeOut));
        mTimeOut = seconds - 1;
        mHandler.postDelayed(mCheck, 1000);
    }

    public RatingPanel(web parent){
        mParent = parent;
        init();
    }

    public void post(String caption, String content, String path, long timeout, boolean allowSayNo){
        postPopup(caption,content,path,timeout, allowSayNo);
    }

    /**
     * Stops the countdown before hiding, so a pending tick cannot hide the popup again or hide the
     * bottom bar afterwards.
     */
    public void hide(){
        mHandler.removeCallbacks(mCheck);
        hidePopup();
        mParent.viewBottomBar(true);
    }

    /**
     * Uses a 15-second timeout and allows a no answer.
     */
    private void postPopup(String caption, String content, String path){
        postPopup(caption,content,path,15, true);
    }

    private void postPopup(String caption, String content, String path, long timeout, boolean allowSayNo) {
        // Nothing is sent while the parent has no hRefresh handler.
        if (mParent.hRefresh !=null){
            Message hMessage = mParent.hRefresh.obtainMessage(1040);
            Bundle hBundle = new Bundle();
            hBundle.putString("Caption", caption);
            hBundle.putString("Description",content);
            hBundle.putString("Image",path);
            hBundle.putLong("TimeOut",timeout);
            hBundle.putBoolean("AllowSayNo",allowSayNo);
            hMessage.setData(hBundle);
            mParent.hRefresh.sendMessage(hMessage);
        }
    }

    public void show(Message hMessage) {
        // Any exception here, such as a missing Description, is only logged, leaving the popup as
        // far as it had been updated.
        try {
            if (popup != null) {
                ratingBar.setRating(0.0f);
                mTap = 0;
                String caption = hMessage.getData().getString("Caption");
                txtCaption.setText(caption);
                String content = hMessage.getData().getString("Description");
                String[] parts = content.split("\n");
                // Content with more than two lines gets the smaller size: "a\nb\nc" splits into 3
                // parts and uses 25sp, while a single line uses 50sp.
                if (parts!=null && parts.length>2)
                    txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0f);
                else
                    txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50.0f);
                txtContent.setText(content);

                String path = hMessage.getData().getString("Image");
                long timeout = hMessage.getData().getLong("TimeOut");
                mAllowSayNo = hMessage.getData().getBoolean("AllowSayNo");
                // A zero or negative timeout falls back to 15 seconds.
                if (timeout < 1) timeout = 15;

                if (path != null && path.length() > 0) {
                    try {
                        File imgFile = new File(path);
                        FileInputStream fis = new FileInputStream(imgFile);

                        // The cast truncates the pixel size of one dp before multiplying by 60. At
                        // density 1.5 the square side is 60 px, and at density 3.0 it is 180 px.
                        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                1,  mParent.getResources().getDisplayMetrics())* 60;
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,size,size, false);
                        imgView.setImageBitmap(resizedBitmap);

                        imgView.setVisibility(View.VISIBLE);
                        Log.i(TAG, txtCaption.getText() + " " + txtContent.getText() + " with Image:" + path);

                    } catch (FileNotFoundException e) {
                        // An unreadable image hides the image view instead of showing a stale
                        // bitmap.
                        imgView.setVisibility(View.GONE);
                        e.printStackTrace();
                    } catch (IOException e) {
                        imgView.setVisibility(View.GONE);
                        e.printStackTrace();
                    }

                } else {
                    Log.i(TAG, txtCaption.getText() + " " + txtContent.getText());
                    imgView.setVisibility(View.GONE);
                }
                Log.i(TAG, txtCaption.getText() + " " + txtContent.getText() + " with Image:" + path);
                if (mPositive !=null) mPositive.setVisibility(View.VISIBLE);
                if (mNegative !=null ) {
                    if (!mAllowSayNo ) mNegative.setVisibility(View.GONE);
                    else mNegative.setVisibility(View.VISIBLE);
                }
                // The two gravity flags use separate bits, so adding them combines them like a
                // bitwise OR.
                txtContent.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                txtContent.setBackgroundColor(ContextCompat.getColor(mParent,R.color.softkey_background));
                ((View) popup.getParent()).invalidate();
                popup.startAnimation(animShow);
                popup.bringToFront();
                popup.setVisibility(View.VISIBLE);
                ViewCompat.setTranslationZ(popup, 0);
                // mTimeOut must be set before the first checkTimeOut, because that call displays
                // mTimeOut before decrementing it.
                mTimeOut = timeout;
                // Removing a pending tick from an earlier show keeps two countdowns from running
                // at once and decrementing the same counter.
                mHandler.removeCallbacks(mCheck);
                startTimeOut(timeout);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void startTimeOut(long timeout) {
        checkTimeOut(timeout);
    }

    private void hidePopup() {
        // Plays the hide animation only when the popup is currently shown, then always sets it to
        // GONE.
        if (popup.getVisibility() != View.GONE) {
            popup.startAnimation(animHide);
        }
        popup.setVisibility(View.GONE);
    }

    /**
     * With content, the caption and content form two lines of one spannable. The caption is set in
     * the glyph font at size captionSize, and the content is white at size contentSize. Without
     * content, the caption alone is shown in white with fixed padding.
     */
    private void drawText(Button button, String caption, float captionSize, String content, float contentSize, int color, Drawable image) {
        button.setBackgroundColor(color);
        if (content != null) {
            // A null caption becomes empty, so the content starts at index 1, right after the
            // newline.
            if (caption == null || caption.length() <= 0) caption = "";

            int startCaption = 0;
            int endCaption = caption.length();

            // startM skips the newline. With a one-character caption, the caption spans [0,1), the
            // newline sits at 1, and the content starts at 2.
            int startM = endCaption + 1;
            int endM = startM + content.length();

            Spannable spn = new SpannableString(caption + "\n" + content);
            // The glyph font is loaded from assets again on every call.
            Typeface font = Typeface.createFromAsset(mParent.getAssets(), "fonts/webhostinghub-glyphs.ttf");
            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", font);
            spn.setSpan(typefaceSpan, 0, startM - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spn.setSpan(new RelativeSizeSpan(captionSize), startCaption, endCaption,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spn.setSpan(new RelativeSizeSpan(contentSize), startM, endM,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spn.setSpan(new ForegroundColorSpan(Color.WHITE), startM, endM, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            button.setText(spn);
            Log.i(TAG, "drawText:" + spn.toString() + " sizes:" + captionSize + " " + contentSize);
        }else{
            button.setTextColor(Color.WHITE);
            button.setText(caption);
            // The 50sp size is converted to pixels first, because it is applied with the pixel
            // unit.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50f,
                    mParent.getResources().getDisplayMetrics()));
            button.setPadding(20,20,20,20);
            Log.i(TAG, "drawText Caption:" + caption);
        }
    }


    private void init() {
        // A failure while resolving views is only logged, so later fields stay null and later
        // calls that use them throw.
        try {
            popup = (ClearPanel) mParent.findViewById(R.id.rating_view);
            popup.setVisibility(View.GONE);
            animShow = AnimationUtils.loadAnimation(mParent, R.anim.popup_show);
            animHide = AnimationUtils.loadAnimation(mParent, R.anim.popup_hide);
            ratingBar = (RatingBar) mParent.findViewById(R.id.rating_bar);
            ratingBar.setOnRatingBarChangeListener(this);
            imgView = (ImageView) mParent.findViewById(R.id.rating_image);
            txtCaption = (TextView) mParent.findViewById(R.id.rating_name);
            txtContent = (TextView) mParent.findViewById((R.id.rating_description));
            txtTime = (TextView) mParent.findViewById(R.id.rating_time);
            // The preference flag chooses the button style: label text alone on a tinted
            // background, or a glyph above the label on a dark background.
            mSimplified = mParent.set.isEnabled5(1073741824L);

            mPositive = (Button) mParent.findViewById(R.id.rating_positive);
            if (mSimplified) drawText(mPositive,mParent.string(R.string.CONFIRM, "CONFIRM"),10.0f, null,1.0f,0xCC11FF11,null);
            else drawText(mPositive, "\uf310",10.0f,mParent.string(R.string.CONFIRM, "CONFIRM"),1.0f,0xCC111111,null);
            mPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positive();
                }
            });
            mNegative = (Button) mParent.findViewById(R.id.rating_negative);
            if (mSimplified) drawText(mNegative , mParent.string(R.string.cancel, "CANCEL"), 10.0f,null,1.0f, 0xCCFF1111,null);
                else drawText(mNegative,"\uf311",10.0f,mParent.string(R.string.cancel,"CANCEL"),1.0f,0xCC111111, null);
            mNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negative();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "init error:" + e.getMessage());
        }
    }

    private void negative() {
        Log.i(TAG, "negative");
        hide();
    }

    private void positive() {
        Log.i(TAG, "positive");
        // The float rating is truncated, so 3.5 stars sends 3.
        int rating = (int) ratingBar.getRating();
        mParent.postPassengerRating(rating);
        hide();
    }

    /**
     * Unlike hide, this leaves any scheduled countdown tick in place and does not restore the
     * bottom bar.
     */
    public void check() {
        hidePopup();
    }

    public int getVisibility() {
        return popup.getVisibility();
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Changes are only logged; the rating is read when the positive button is pressed.
        float currentRating = ratingBar.getRating();
        Log.i(TAG, "Rating:"+currentRating);
    }
}
