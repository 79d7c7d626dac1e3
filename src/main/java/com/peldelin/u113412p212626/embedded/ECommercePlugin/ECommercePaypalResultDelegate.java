/*
 * Turns each PayPal outcome into a static flag on ECommerceDetails. Each callback only sets its
 * own flag to true; nothing here clears any flag.
 */
package com.peldelin.u113412p212626.embedded.ECommercePlugin;

import com.paypal.android.MEP.PayPalResultDelegate;

/**
 * Receives the end of a PayPal checkout and keeps it for ECommerceDetails.onActivityResult().
 */
public class ECommercePaypalResultDelegate implements PayPalResultDelegate {

    public void onPaymentSucceeded(String payKey, String paymentStatus) {
        ECommerceDetails.paymentSuccess = true;
    }

    public void onPaymentFailed(String paymentStatus, String errorMessage) {
        ECommerceDetails.paymentFailed = true;
    }

    public void onPaymentCanceled(String paymentStatus) {
        ECommerceDetails.paymentCanceled = true;
    }
}
