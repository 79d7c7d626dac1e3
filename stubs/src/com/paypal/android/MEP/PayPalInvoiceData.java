/*
 * Only stores tax, shipping and a mutable item list that callers fill in place.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Stand-in for the invoice of a PayPal payment.
 */
public class PayPalInvoiceData {

    private BigDecimal tax;
    private BigDecimal shipping;
    private final ArrayList<PayPalInvoiceItem> invoiceItems = new ArrayList<PayPalInvoiceItem>();

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public void setShipping(BigDecimal shipping) {
        this.shipping = shipping;
    }

    public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
        return invoiceItems;
    }
}
