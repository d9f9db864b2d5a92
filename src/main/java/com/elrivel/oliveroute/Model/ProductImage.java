/*
 * Holds one product picture's String value and a name, so a list of them can travel inside a
 * Serializable ProductRowItem.
 */
package com.elrivel.oliveroute.Model;

import java.io.Serializable;

public class ProductImage implements Serializable {
    private String productImage, imgName;

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }
}
