package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for PayPal's Mobile Payments Library (a billing service no registry serves). It answers
 * unpaid: its checkout screen, PayPalActivity, reports every payment as canceled. Only a test's own
 * call of answerPaidForTest(true) makes it report a successful payment.
 */
public class PayPal {

    private static PayPal instance = null;
    private static boolean answerPaid = false;

    private PayPalPayment payment = null;
    private PayPalResultDelegate delegate = null;

    public static PayPal getInstance() {
        return instance;
    }

    public static PayPal initWithAppID(Context context, String appID, int server) {
        instance = new PayPal();
        return instance;
    }

    /** For tests only. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public void setLanguage(String language) {
    }

    public void setFeesPayer(int feesPayer) {
    }

    public void setShippingEnabled(boolean shippingEnabled) {
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
    }

    public boolean isLibraryInitialized() {
        return true;
    }

    /**
     * Returns the Intent of the checkout screen, which reports its answer to the delegate.
     */
    public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
        this.payment = payment;
        this.delegate = delegate;
        return new Intent(context, PayPalActivity.class);
    }

    void answer() {
        if (answerPaid) {
            delegate.onPaymentSucceeded("stand-in", "COMPLETED");
        } else {
            delegate.onPaymentCanceled("CANCELED");
        }
    }
}
