/*
 * Runs a number pad input method. onCreateInputView inflates the keyboard view, loads the
 * numberpad key layout and registers this service as its listener, so key taps arrive in onKey.
 * onKey plays a click through playClick, then turns the code into a delete, a shift toggle, an
 * Enter press, the input method picker or a committed character. The caps flag is the only state
 * kept between keys.
 */
package com.mk.utils;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import mkc.drivelinq.R;

public class NumberPad extends InputMethodService
  implements KeyboardView.OnKeyboardActionListener
{
    private KeyboardView kv;
  private Keyboard keyboard;
  private boolean caps;
 
  public NumberPad()
    {
    super();

    caps = false;
    }
  
  /**
   * kv and keyboard are assigned in onCreateInputView, which also registers this listener, so the
   * shift branch can rely on them being set.
   */
  @Override public void onKey(int primaryCode, int[] keyCodes)
    {
    InputConnection ic = getCurrentInputConnection();

    playClick(primaryCode);

    switch (primaryCode)
      {
      case Keyboard.KEYCODE_DELETE:
        ic.deleteSurroundingText(1, 0);
        break;

      case Keyboard.KEYCODE_SHIFT:
        caps = !caps;

        keyboard.setShifted(caps);
        kv.invalidateAllKeys();
        break;

      case Keyboard.KEYCODE_DONE:
        // Done is sent as a key-down then key-up Enter pair, so the target sees one complete Enter
        // keystroke.
        ic.sendKeyEvent(
          new KeyEvent(
            KeyEvent.ACTION_DOWN, 
            KeyEvent.KEYCODE_ENTER));
        ic.sendKeyEvent(
          new KeyEvent(
            KeyEvent.ACTION_UP, 
            KeyEvent.KEYCODE_ENTER));
        break;

      // Key code -2 brings up the system input method picker instead of typing anything.
      case -2:
        final InputMethodManager imeManager = (InputMethodManager) 
          getSystemService(INPUT_METHOD_SERVICE);

        imeManager.showInputMethodPicker();
        break;

      default:
        // Any other code is taken as a character: with caps on, a letter such as 'a' (97) is
        // committed as 'A', while digits pass through unchanged.
        char code = (char)primaryCode;

        if (Character.isLetter(code) && caps)
          code = Character.toUpperCase(code);

        ic.commitText(String.valueOf(code), 1);
        break;
      }
    }

  @Override public void onPress(int primaryCode)
    {
    }

  @Override public void onRelease(int primaryCode)
    {
    }

  @Override public void onText(CharSequence text)
    {
    }

  @Override public void swipeDown()
    {
    }

  @Override public void swipeLeft()
    {
    }

  @Override public void swipeRight()
    {
    }

  @Override public void swipeUp()
    {
    }

  @Override public View onCreateInputView()
    {
    kv = (KeyboardView)getLayoutInflater().inflate(R.layout.keyboard, null);
    keyboard = new Keyboard(this, R.xml.numberpad);
    
    kv.setKeyboard(keyboard);
    kv.setPreviewEnabled(false);
    kv.setOnKeyboardActionListener(this);
    
    return kv;
    }

  /**
   * Codes 32 and 10 (space and newline) get the spacebar and return sounds, Done shares the return
   * sound, and unlisted codes get the standard click.
   */
  private void playClick(int keyCode)
    {
    AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
    
    switch(keyCode)
      {
      case 32:
        am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
        break;

      case Keyboard.KEYCODE_DONE:
      case 10:
        am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
        break;

      case Keyboard.KEYCODE_DELETE:
        am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
        break;

      default: 
        am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        break;
      }
    }
}
