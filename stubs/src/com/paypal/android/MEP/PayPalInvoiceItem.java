/*
 * Setters only store their values; this stub has no getters and checks nothing.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Stand-in for one line of a PayPal invoice.
 */
public class PayPalInvoiceItem {

    private String name;
    private String id;
    private BigDecimal totalPrice;
    private BigDecimal unitPrice;
    private int quantity;

    public void setName(String name) {
        this.name = name;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
