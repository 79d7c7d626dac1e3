/*
 * Serializable record of the buyer's shipping and billing details, read and written through its
 * public fields, each "" by default.
 */
package com.peldelin.u113412p212626.embedded.ECommercePlugin;

import java.io.Serializable;

/**
 * The buyer's details from the shipping form, kept in shipping.dat.
 */
public class ShippingInfo implements Serializable {

    /**
     * A fixed id keeps a saved shipping.dat readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String name = "";
    public String email = "";
    public String address1 = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String country = "";
    public String code = "";
    public String billing_address = "";
    public String billing_city = "";
    public String billing_state = "";
    public String billing_country = "";
    public String billing_code = "";
}
