/*
 * Carries one product's fields as a plain bean. SearchActivity filters a list of these by name and
 * passes the matches to ProductListAdapter. Because it is Serializable, it can go into an Intent
 * extra or a Bundle, but only while every field, including each ProductImage in the list, is
 * serializable too.
 */
package com.elrivel.oliveroute.Model;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductRowItem implements Serializable {
    /**
     * The quantity field is 0 until setQuantity is called.
     */
    private int id, quantity;
    /**
     * Price, stock quantity, weight and related ids are kept as strings, so any arithmetic needs
     * parsing first. The name must not be null, because SearchActivity calls toLowerCase on
     * getName().
     */
    private String name, price, regPrice, stockQuantity, description, shortdescription, weight, returnable, relatedIds;
    /**
     * This list is null until it is set. The getter hands back this same list object, so changes
     * made through it change this item.
     */
    private ArrayList<ProductImage> productImageArrayList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRegPrice() {
        return regPrice;
    }

    public void setRegPrice(String regPrice) {
        this.regPrice = regPrice;
    }

    public String getStockQuantity() {
        return stockQuantity;
    }

    public void setStockQuantity(String stockQuantity) {
        this.stockQuantity = stockQuantity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setShortdescription(String shortdescription) {
        this.shortdescription = shortdescription;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getReturnable() {
        return returnable;
    }

    public void setReturnable(String returnable) {
        this.returnable = returnable;
    }

    public String getRelatedIds() {
        return relatedIds;
    }

    public void setRelatedIds(String relatedIds) {
        this.relatedIds = relatedIds;
    }

    public ArrayList<ProductImage> getProductImageArrayList() {
        return productImageArrayList;
    }

    public void setProductImageArrayList(ArrayList<ProductImage> productImageArrayList) {
        this.productImageArrayList = productImageArrayList;
    }
}
