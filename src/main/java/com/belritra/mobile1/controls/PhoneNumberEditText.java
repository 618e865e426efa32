package com.belritra.mobile1.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Optional phone number field. An empty field is valid (the number is optional) but holds no
 * phone number; a filled one must be 10 to 15 digits, optionally starting with "+" and written
 * with spaces, dashes, dots or parentheses.
 */
public class PhoneNumberEditText extends EditText {

    private static final String FORMATTING_CHARACTERS = "[\\s\\-().]";
    private static final String PHONE_NUMBER_DIGITS = "\\+?\\d{10,15}";

    public PhoneNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The number as typed, without surrounding whitespace.
     */
    public String getPhoneNumber() {
        return getText().toString().trim();
    }

    public boolean isValid() {
        return getPhoneNumber().isEmpty() || hasValidPhoneNumber();
    }

    public boolean hasValidPhoneNumber() {
        return getPhoneNumber().replaceAll(FORMATTING_CHARACTERS, "").matches(PHONE_NUMBER_DIGITS);
    }
}
