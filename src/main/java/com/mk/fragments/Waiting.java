/*
 * Shows a waiting panel with a caption, a description, an optional 48 by 48 image and a visible
 * seconds counter, and closes it when the count runs out. post() packs the content into a Bundle
 * and sends it to the parent's hRefresh handler. show(Message) reads the same keys back, fills the
 * views and starts the countdown. Each second mCheck calls checkTimeOut(), which writes the
 * current count, decrements it and reposts itself until a tick finds zero and calls hide(). A tap
 * on the panel or on the description also hides it.
 */
package com.mk.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

    public class Waiting
    {
        private web mParent;
        private Animation  animShow, animHide;
        private TransparentPanel popup = null;
        private ImageView imgView;
        private TextView txtCaption;
        private TextView txtContent;
        private TextView txtTime;

        /**
         * Remaining seconds, written by show() and decremented by each tick.
         */
        private long mTimeOut = 0;

        /**
         * Runs mCheck on the looper of the constructing thread, which must have one.
         */
        private Handler mHandler = new Handler();

        public Waiting(web fragment)
        {
            mParent = fragment;
            init();
        }

        /**
         * Ends the countdown with hide() once the count is zero or below; otherwise advances it
         * one step.
         */
        private Runnable mCheck = new Runnable() {
            @Override
            public void run() {
                if (mTimeOut <= 0) {
                    hide();
                }
                else {
                    checkTimeOut(mTimeOut);
                }
            }
        };

        /**
         * The count is displayed before it is decremented. With a 15 second timeout the view reads
         * 15, 14 and so on down to 1, and the tick after 1 finds zero and hides the panel 15
         * seconds after show().
         */
        private void checkTimeOut(long timeOut) {
            txtTime.setText(String.valueOf(mTimeOut));
            mTimeOut = timeOut - 1;
            mHandler.postDelayed(mCheck, 1000);
        }

        public void hide() {
            // Removing the pending tick stops the countdown so it cannot hide a later showing.
            mHandler.removeCallbacks(mCheck);
            hidePopup();
        }

        public void post(String caption, String description, String imgFilePath, long timeOut) {
            postPopup(caption, description, imgFilePath, timeOut);
        }

        /**
         * Shorthand with a 15 second timeout.
         */
        private void postPopup(String caption, String description, String imgFilePath) {
            postPopup(caption, description, imgFilePath, 15);
        }

        private void postPopup(String caption, String description, String imgFilePath, long timeOut) {
            // Nothing is sent while the parent's hRefresh is null; the Bundle keys here are the
            // ones show(Message) reads.
            if(mParent.hRefresh != null) {
                Message msg = mParent.hRefresh.obtainMessage(1029);
                Bundle b = new Bundle();
                b.putString("Caption", caption);
                b.putString("Description", description);
                b.putString("Image", imgFilePath);
                b.putLong("TimeOut", timeOut);
                msg.setData(b);
                mParent.hRefresh.sendMessage(msg);
            }
        }

        public void show(Message msg) {
            try {
                if (popup == null)
                    return;

                txtCaption.setText(msg.getData().getString("Caption"));
                txtContent.setText(msg.getData().getString("Description"));
                String filePath = msg.getData().getString("Image");
                long timeOut = msg.getData().getLong("TimeOut");
                // A missing or non-positive TimeOut becomes 15 seconds; an absent key reads as 0
                // from the Bundle.
                if(timeOut < 1)
                    timeOut = 15;
                // A null or empty path hides the image view. Otherwise the file is decoded and
                // scaled to 48 by 48 without filtering, and a missing or unreadable file hides the
                // image instead of aborting show().
                if (filePath != null && filePath.length() > 0) {
                    FileInputStream fis = null;
                    try {
                        final File file = new File(filePath);
                        fis = new FileInputStream(file);
                        Bitmap bmpImage = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(fis),
                                48, 48, false);
                        imgView.setImageBitmap(bmpImage);
                        fis.close();
                        imgView.setVisibility(View.VISIBLE);
                        Log.i("Waiting", txtCaption.getText() + " " + txtContent.getText() + " with Image:" + filePath);
                    } catch (FileNotFoundException e) {
                        imgView.setVisibility(View.GONE);
                        e.printStackTrace();
                    } catch (IOException e) {
                        imgView.setVisibility(View.GONE);
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.i("Waiting", txtCaption.getText() + " " + txtContent.getText());
                    imgView.setVisibility(View.GONE);
                }

                ((View) popup.getParent()).invalidate();
                popup.setVisibility(View.VISIBLE);
                popup.startAnimation(animShow);
                popup.bringToFront();

                // Clearing a pending tick first keeps a second show() from starting a parallel
                // chain that would count twice per second.
                mHandler.removeCallbacks(mCheck);
                mTimeOut = timeOut;
                startTimeOut(timeOut);
            }
            catch(Exception ex) {
                Log.e("Waiting", "Error:"+ex.getMessage());
                ex.printStackTrace();
            }
        }

        private void startTimeOut(long nTimeOut) {
            checkTimeOut(nTimeOut);
        }

        private void hidePopup() {
            // The hide animation plays only if the panel is not already GONE.
            if (popup.getVisibility() != View.GONE) popup.startAnimation(animHide);
            popup.setVisibility(View.GONE);
        }

        /**
         * Runs once from the constructor; a failure is only logged and leaves later fields unset.
         */
        private void init() {
            try {

                popup = (TransparentPanel) mParent.findViewById(R.id.wait_view);
                popup.setVisibility(View.GONE);

                animShow = AnimationUtils.loadAnimation(mParent, R.anim.popup_show);
                animHide = AnimationUtils.loadAnimation(mParent, R.anim.popup_hide);

                imgView = (ImageView) mParent.findViewById(R.id.wait_image);
                txtCaption = (TextView) mParent.findViewById(R.id.wait_name);
                txtContent = (TextView) mParent.findViewById(R.id.wait_description);
                txtTime = (TextView) mParent.findViewById(R.id.wait_time);

                // Taps on the panel and on the description both dismiss it before the countdown
                // ends.
                popup.setClickable(true);
                popup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                });
                txtContent.setClickable(true);
                txtContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                });

            }
            catch(Exception ex) {
                Log.e("Waiting.init", "error:"+ex.getMessage());
            }
        }

        public void check() {
            // Hides only the panel; any pending tick stays posted, and the tick that finds zero
            // calls hide() again.
            hidePopup();
        }
    }
