/*
 * Setters only store their values; this stub has no getters, and PayPal.checkout keeps the payment
 * without reading any of its fields.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Stand-in for a payment of PayPal's library: keeps what the app sets.
 */
public class PayPalPayment {

    private String currencyType;
    private String recipient;
    private BigDecimal subtotal;
    private int paymentType;
    private PayPalInvoiceData invoiceData;
    private String merchantName;
    private String description;
    private String customID;
    private String ipnUrl;
    private String memo;

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setInvoiceData(PayPalInvoiceData invoiceData) {
        this.invoiceData = invoiceData;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public void setIpnUrl(String ipnUrl) {
        this.ipnUrl = ipnUrl;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
