/*
 * Turns an EditText into a US-dollar amount field that treats every typed digit as cents, so
 * digits shift left as they are entered. On each change it strips the symbol, commas, spaces and
 * the point, rescales the number, writes back the formatted text and restores the cursor. The
 * field current holds the last text written, so the change caused by its own setText is recognised
 * and skipped.
 */
package com.mk.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyInputWatcher implements TextWatcher {
    private EditText et;
	Locale locale = Locale.US;
	NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);

    public CurrencyInputWatcher(EditText et) {
        this.et = et;
    }

    /**
     * Last formatted text this watcher wrote; text equal to it is skipped, so the watcher does not
     * reformat its own output.
     */
    private String current = "";

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (!s.toString().equals(current)) {
            // The listener is detached while setText runs; without this, setText would call
            // onTextChanged again and start a loop.
            et.removeTextChangedListener(this);
            int selectionStart = et.getSelectionStart();

            NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
            String symbol = nf.getCurrency().getSymbol();
            // A regex character class holding the currency symbol, commas and whitespace, all of
            // which are removed next.
            String cleanString = String.format("[%s,\\s]", symbol);
            cleanString = s.toString().replaceAll(cleanString, "");
            // Drops the decimal point. "$1.234" gives "1234", and the ×10 over a scale of 1000
            // then makes 12.34.
            cleanString = cleanString.replace(".", "");

            double parsed;
            try {
                parsed = Double.parseDouble(cleanString) * 10;
            } catch (NumberFormatException e) {
                // Text with no digits left, such as an empty field after deleting everything, is
                // reset to $0.00.
                parsed = 0.00;
            }
            // Every digit is a cent, also the first keystroke: "5" gives 5 × 10 / 1000 = $0.05.
            int scale = 1000;
            String formatted = currencyFormat.format(parsed / scale);

            current = formatted;
            et.setText(formatted);
            // The formatted text can be longer or shorter than what was typed, so the old cursor
            // position is clamped to the new length.
            et.setSelection(Math.min(selectionStart, et.getText().length()));

            et.addTextChangedListener(this);
        }
    }
}
