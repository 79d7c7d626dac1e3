package com.paypal.android.MEP;

/**
 * Stand-in for PayPal's checkout button: the app only names the type.
 */
public class CheckoutButton {
}
