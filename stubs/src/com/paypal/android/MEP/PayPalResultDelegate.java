package com.paypal.android.MEP;

/**
 * Stand-in for the delegate interface of PayPal's library: told how a checkout ended.
 */
public interface PayPalResultDelegate {

    void onPaymentSucceeded(String payKey, String paymentStatus);

    /**
     * Takes two arguments in this stub, unlike PayPal's library, which passes five: status,
     * correlation ID, pay key, error ID and message.
     */
    void onPaymentFailed(String paymentStatus, String errorMessage);

    void onPaymentCanceled(String paymentStatus);
}
