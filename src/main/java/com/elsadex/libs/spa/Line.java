/*
 * Holds one product line for Gson and Java serialization: a product code plus its pages, under the
 * JSON names ProductCode and Pages.
 */
package com.elsadex.libs.spa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Line implements Serializable
{

    @SerializedName("ProductCode")
    @Expose
    private String ProductCode;
    @SerializedName("Pages")
    @Expose
    private Page[] Pages;


    public void setProductCode(String productCodeIn) {
        this.ProductCode = productCodeIn;
    }

    public void setPages(Page[] pagesIn) {
        // Copies the given pages into a new array; an empty array leaves the earlier value, or
        // null, in place.
        int size = pagesIn.length;
        if( size > 0) {
            this.Pages = new Page[size];

            System.arraycopy(pagesIn, 0, this.Pages, 0, size);
        }
    }

    public String getProductCode() {
        return this.ProductCode;
    }

    public Page[] getPages() {
        return this.Pages;
    }

}
