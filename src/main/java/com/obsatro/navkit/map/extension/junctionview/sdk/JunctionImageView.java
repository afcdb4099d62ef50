package com.obsatro.navkit.map.extension.junctionview.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.obsatro.navkit.map.extension.junctionview.JunctionViewChangeListener;
import com.obsatro.navkit.map.extension.junctionview.JunctionViewDisplayMode;
import com.obsatro.navkit.map.extension.junctionview.JunctionViewExtension;
import com.obsatro.navkit.map.extension.junctionview.JunctionViewImage;
import com.obsatro.navkit.map.extension.junctionview.JunctionViewImageSet;

/**
 * A class representing an image view, used to display a junction view extension image represented
 * by {@link JunctionViewImage}. Derived from {@link ImageView}. If the image is composed of a
 * background and maneuver part the maneuver part can be blinked programmatically.
 *
 * To properly display and update junction view image set the {@link JunctionViewExtension}
 * with {@link #setJunctionViewExtension(JunctionViewExtension)}. Whenever the
 * underlying {@link JunctionViewExtension} changes the junction image is updated accordingly.
 * In such case both static and animated part of the image are updated immediately.
 *
 * Maneuver part is blinked with an interval set by {@link #setManeuverBlinkingInterval(long)}.
 * Maneuver blinking can be enabled or disabled by {@link #setManeuverBlinkingEnabled(boolean)}.
 * Afterwards {@link #isManeuverBlinkingEnabled()} checks whether maneuver part of the image is
 * blinked. Current blinking interval is returned by {@link #getManeuverBlinkingInterval()}.
 */
public final class JunctionImageView extends ImageView {
  private static final String TAG = "JunctionImageView";

  private static final JunctionViewDisplayMode DEFAULT_DISPLAY_MODE =
    JunctionViewDisplayMode.kDay;
  private static final boolean DEFAULT_BLINK_ENABLED = true;
  /**
   * Each blink phase lasts this long; with 1000 ms the maneuver shows for one second and is hidden
   * the next, so a full on/off cycle takes two seconds.
   */
  private static final long DEFAULT_BLINK_INTERVAL_MS = 1000;

  private JunctionViewExtension mJunctionViewExtension = null;
  private JunctionViewDisplayMode mDisplayMode = DEFAULT_DISPLAY_MODE;
  private JunctionImageViewListener mJunctionImageViewListener = null;
  /**
   * Kept as one final instance so that clear() unregisters the same object that
   * setJunctionViewExtension registered.
   */
  private final JunctionViewChangeListener mJunctionViewChangeListener =
    new JunctionViewChangeListener() {
      @Override
      public void onJunctionViewChanged() {
        updateImage();
      }
    };

  /**
   * Background with the signpost drawn on top but without the maneuver; shown while the maneuver
   * is blinked off.
   */
  private Bitmap mMergedBackgroundBitmap = null;

  /**
   * Background, signpost and maneuver together; shown while the maneuver is blinked on. Both
   * fields are null after clearBitmap().
   */
  private Bitmap mFinalBitmap = null;

  private boolean mBlinkEnabled = DEFAULT_BLINK_ENABLED;

  private long mBlinkIntervalMs = DEFAULT_BLINK_INTERVAL_MS;

  /**
   * Matches mFinalBitmap being on screen, so the first blink tick hides the maneuver.
   */
  private ManeuverDisplayState mManeuverDisplayState =
    ManeuverDisplayState.BACKGROUND_AND_MANEUVER;;

  private enum ManeuverDisplayState {
    BACKGROUND,
    BACKGROUND_AND_MANEUVER
  };

  /**
   * Swaps the two bitmaps and reposts itself, so it keeps running until removeCallbacks is called
   * in clear() or updateImage(). mBlinkIntervalMs is read on every tick, so a new interval applies
   * from the next tick.
   */
  private final Runnable mBlinkRunnable = new Runnable() {

    @Override public void run() {
      switch (mManeuverDisplayState) {
        case BACKGROUND:
          setImageBitmap(mFinalBitmap);
          mManeuverDisplayState = ManeuverDisplayState.BACKGROUND_AND_MANEUVER;
          break;
        case BACKGROUND_AND_MANEUVER:
          setImageBitmap(mMergedBackgroundBitmap);
          mManeuverDisplayState = ManeuverDisplayState.BACKGROUND;
          break;
        default:
          Log.e(TAG, "Unknown maneuver display state.");
          break;
      }
      postDelayed(this, mBlinkIntervalMs);
    }
  };

  public JunctionImageView(final Context context) {
    super(context);
  }

  public JunctionImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public JunctionImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  public JunctionImageView(
    final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  /**
   * Clear the junction view image and make sure there is no blink callbacks
   * In addition clear registered {@link JunctionViewExtension} and stop listening for
   * {@link JunctionViewChangeListener} events
   */
  public void clear() {
    if (null != mJunctionViewExtension) {
      mJunctionViewExtension.doUnregisterJunctionViewChangeListener(mJunctionViewChangeListener);
      mJunctionViewExtension = null;
    }
    // Without this the runnable would keep reposting itself after the view is cleared.
    removeCallbacks(mBlinkRunnable);
    setImageBitmap(null);
    clearBitmap();
  }

  /**
   * Set a {@link JunctionImageViewListener} which is notified whenever image view changes
   *
   * @param junctionImageViewListener The listener to send notifications to, null to remove the current listener
   */
  public void setListener(final JunctionImageViewListener junctionImageViewListener) {
    mJunctionImageViewListener = junctionImageViewListener;
  }

  /**
   * Set a {@link JunctionViewExtension} object which junction view is displayed in the
   * {@link JunctionImageView}. The extension has to be created beforehand
   * If already a JunctionViewExtension has been set the previous one is cleared
   * In addition {@link #clear()} will be called
   * To clear JunctionViewExtension, call setJunctionViewExtension(null)
   *
   * @param junctionViewExtension The junctionViewExtension to set
   */
  public void setJunctionViewExtension(final JunctionViewExtension junctionViewExtension) {
    // Drops the old extension's listener and bitmaps first, so the old extension no longer updates
    // this view. Passing null leaves the view empty and unregistered.
    clear();
    mJunctionViewExtension = junctionViewExtension;
    if (null != mJunctionViewExtension) {
      // set new display mode and listen for events
      mJunctionViewExtension.setJunctionViewDisplayMode(mDisplayMode);
      mJunctionViewExtension.doRegisterJunctionViewChangeListener(mJunctionViewChangeListener);
    }
  }

  /**
   * Set the desired {@link JunctionViewDisplayMode}. After calling this, the junction view image
   * will use the given display mode.
   *
   * @param displayMode New display mode to be set.
   */
  public void setDisplayMode(final JunctionViewDisplayMode displayMode) {
    // Stored even with no extension set, so it is applied when an extension is set later.
    mDisplayMode = displayMode;

    if (null != mJunctionViewExtension) {
      mJunctionViewExtension.setJunctionViewDisplayMode(mDisplayMode);
    }
  }

  /**
   * Return the current used {@link JunctionViewDisplayMode}.
   *
   * @return The current used junction view display mode.
   */
  public JunctionViewDisplayMode getDisplayMode() {
    return mDisplayMode;
  }

  /**
   * Enable or disable maneuver part of the image to be blinked. Even if enabled the maneuver part
   * won't blink unless the {@link JunctionViewImageSet} contains both a background and a maneuver image
   *
   * @param enabled True or false enabled flag for blinking
   */
  public void setManeuverBlinkingEnabled(final boolean enabled) {
    // Read only in updateImage(), so a blink already running is not stopped and a stopped one is
    // not started until the next image change.
    mBlinkEnabled = enabled;
  }

  /**
   * Check whether maneuver part of the image is blinked
   *
   * @return True or false enabled flag for blinking
   */
  public boolean isManeuverBlinkingEnabled() {
    return mBlinkEnabled;
  }

  /**
   * Set maneuver blinking interval to the given value
   *
   * @param blinkInterval Blinking interval value in milliseconds
   */
  public void setManeuverBlinkingInterval(final long blinkInterval) {
    // Zero or negative would make postDelayed run the blink runnable with no delay; it throws and
    // the previous interval is kept.
    if (0 < blinkInterval) {
      mBlinkIntervalMs = blinkInterval;
    } else {
      throw new IllegalArgumentException("Maneuver blinking interval should be greater than zero");
    }
  }

  /**
   * Get the current maneuver part blinking interval
   *
   * @return Blinking interval value in milliseconds
   */
  public long getManeuverBlinkingInterval() {
    return mBlinkIntervalMs;
  }

  /**
   * Update junction view image and blink callback
   * Bitmaps representing background, maneuver and signpost parts of junction view are taken
   * from {@link #mJunctionViewExtension}
   *
   * Maneuver part of the image is blinked if the blink is enabled by {@link #setManeuverBlinkingEnabled(boolean)}
   * If there is not a single bitmap representing JunctionViewImageSet then the blinking is
   * stopped
   */
  private void updateImage() {
    final JunctionViewImageSet junctionViewImageSet = mJunctionViewExtension.getJunctionViewImages();
    final long imageSize = junctionViewImageSet.getSize();
    // Any running blink and the old bitmaps are dropped before decoding, so every new image set
    // starts with the maneuver shown.
    removeCallbacks(mBlinkRunnable);
    clearBitmap();
    // With an empty set only the listener is told; setImageBitmap is not called, so the ImageView
    // keeps whatever drawable it had.
    if (0 == imageSize) {
      notifyJunctionImageViewListener(false);
    } else {
      final JunctionViewImage backgroundImage = junctionViewImageSet.getBackgroundImage();
      final Bitmap backgroundBitmap = null != backgroundImage
        ? BitmapFactory.decodeByteArray(
            backgroundImage.getData(), 0, backgroundImage.getData().length)
        : null;
      final JunctionViewImage maneuverImage = junctionViewImageSet.getManeuverImage();
      final Bitmap maneuverBitmap = null != maneuverImage
        ? BitmapFactory.decodeByteArray(
            maneuverImage.getData(), 0, maneuverImage.getData().length)
        : null;
      final JunctionViewImage signpostImage = junctionViewImageSet.getSignpostImage();
      final Bitmap signpostBitmap = null != signpostImage
        ? BitmapFactory.decodeByteArray(
            signpostImage.getData(), 0, signpostImage.getData().length)
        : null;

      // The background is required; without it the signpost and maneuver are not shown and the
      // listener gets false.
      if (null != backgroundBitmap) {
        // Layers go background, then signpost, then maneuver on top; the maneuver-free layer is
        // kept on its own so blinking can swap to it.
        mMergedBackgroundBitmap = mergeBitmap(backgroundBitmap, signpostBitmap);
        mFinalBitmap = mergeBitmap(mMergedBackgroundBitmap, maneuverBitmap);
        setImageBitmap(mFinalBitmap);
        mManeuverDisplayState = ManeuverDisplayState.BACKGROUND_AND_MANEUVER;
        notifyJunctionImageViewListener(true);
        // Without a maneuver both fields hold the same bitmap, so toggling would show no change.
        if (null != maneuverBitmap && mBlinkEnabled) {
          postDelayed(mBlinkRunnable, mBlinkIntervalMs);
        }
      } else {
        notifyJunctionImageViewListener(false);
      }
    }
  }
  ;

  /**
   * Merge 2 Bitmaps, resulting Bitmap is returned
   *
   * @param bottomBitmap Bitmap to be drawn first
   * @param topBitmap Bitmap to be drawn on top of the other
   *
   * @return Merged bitmap
   */
  private Bitmap mergeBitmap(final Bitmap bottomBitmap, final Bitmap topBitmap) {
    // Returns the bottom bitmap itself rather than a copy, so both merged fields can refer to one
    // object.
    if (null == topBitmap)
      return bottomBitmap;
    // The result takes the bottom bitmap's size and config, and both are drawn at the origin. A
    // 600x400 top over a 480x320 bottom keeps only its 480x320 top-left part.
    final Bitmap result =
      Bitmap.createBitmap(bottomBitmap.getWidth(), bottomBitmap.getHeight(), bottomBitmap.getConfig());
    final Canvas canvas = new Canvas(result);
    canvas.drawBitmap(bottomBitmap, 0, 0, null);
    canvas.drawBitmap(topBitmap, 0, 0, null);
    return result;
  }

  private void notifyJunctionImageViewListener(boolean isValidImage) {
    if (null != mJunctionImageViewListener) {
      mJunctionImageViewListener.onJunctionImageViewChanged(isValidImage);
    }
  }

  private void clearBitmap() {
    mMergedBackgroundBitmap = null;
    mFinalBitmap = null;
  }
}
