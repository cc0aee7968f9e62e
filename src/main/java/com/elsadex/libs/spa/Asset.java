/*
 * Holds one asset's type and high-resolution image URL, mapped to the JSON keys "Type" and
 * "HiResImage" for Gson and serializable so it can be passed whole.
 */
package com.elsadex.libs.spa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Asset implements Serializable {

    /**
     * Final, so the constructor is the only place this class sets it.
     */
    @SerializedName("Type")
    @Expose
    private final String Type;
    /**
     * The high resolution image url of the asset.
     */
    @SerializedName("HiResImage")
    @Expose
    private String HiResImage;

    public Asset(String typeIn, String hiResImageIn){
        this.Type = typeIn;
        this.HiResImage = hiResImageIn;
    }

    public String getType() {
        return Type;
    }

    public String getHiResImage() {
        return HiResImage;
    }


}
