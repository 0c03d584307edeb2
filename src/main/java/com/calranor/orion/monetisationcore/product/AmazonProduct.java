/*
 * Copies an Amazon product's sku, title, description and price when it is built, so they can go to
 * the host as one JSON object.
 */
package com.calranor.orion.monetisationcore.product;

import com.amazon.device.iap.model.Product;

import java.util.Map;

import org.json.JSONObject;

public class AmazonProduct {

    public String sku;
    public String title;
    public String description;
    public String price;

    public AmazonProduct(Product inProduct) {
        sku = inProduct.getSku();
        title = inProduct.getTitle();
        description = inProduct.getDescription();
        price = inProduct.getPrice();
    }

    public JSONObject toJson() {
        // Map.of throws NullPointerException if any field is null.
        return new JSONObject(Map.of("sku", sku, "title", title, "description", description, "price", price));
    }
}
