/*
 * Stand-in for com.andreabaccega.widget.FormEditText (the android-edittext-validator library),
 * which no registry here serves. Only what the app calls: an EditText inflated from XML whose
 * testValidity() refuses an empty field and shows an error on it.
 */
package com.andreabaccega.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class FormEditText extends EditText {

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean testValidity() {
        if (TextUtils.isEmpty(getText())) {
            setError("不能为空");
            return false;
        }
        return true;
    }
}
