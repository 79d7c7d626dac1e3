package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

/**
 * The PayPal stand-in's checkout screen: tells the delegate its answer and finishes.
 */
public class PayPalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPal.getInstance().answer();
        setResult(RESULT_OK);
        finish();
    }
}
