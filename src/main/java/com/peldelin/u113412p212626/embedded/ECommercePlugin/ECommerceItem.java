package com.peldelin.u113412p212626.embedded.ECommercePlugin;

import java.io.Serializable;

/**
 * A product of the shop module.
 */
public class ECommerceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String productName = "";
    private String productDescription = "";
    private String price = "0";
    private String tax = "0";
    private String iconCache = "";
    private boolean digital = false;
    private String link = "";

    /**
     * @param price     price, such as "10.00"
     * @param tax       tax in percent, such as "10"
     * @param iconCache path of the cached product picture, "" when none
     * @param link      the file that a digital product downloads
     */
    public ECommerceItem(String productName, String productDescription, String price, String tax,
                         String iconCache, boolean digital, String link) {
        this.productName = productName;
        this.productDescription = productDescription;
        this.price = price;
        this.tax = tax;
        this.iconCache = iconCache;
        this.digital = digital;
        this.link = link;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public String getPrice() {
        return price;
    }

    public String getTax() {
        return tax;
    }

    public String getIconCache() {
        return iconCache;
    }

    public boolean isDigital() {
        return digital;
    }

    public String getLink() {
        return link;
    }
}
