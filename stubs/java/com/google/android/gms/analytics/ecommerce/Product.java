// Stand-in for Google Analytics' e-commerce product (see GoogleAnalytics).
package com.google.android.gms.analytics.ecommerce;

public class Product {
    private String name;
    private double price;

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    public Product setPrice(double price) {
        this.price = price;
        return this;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }
}
