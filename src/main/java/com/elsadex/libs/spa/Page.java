/*
 * Holds the assets of one page, read and written by Gson under the JSON name Assets.
 */
package com.elsadex.libs.spa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Page implements Serializable {

    @SerializedName("Assets")
    @Expose(serialize = true, deserialize = true)
    Asset[] Assets;

    public Page(){

    }

    public void setAssets(Asset[] assetsIn){
        // An empty array is ignored, so Assets keeps its earlier value; otherwise Assets gets a
        // copy.
        int size = assetsIn.length;
        if(size > 0){
            this.Assets = new Asset[size];
            System.arraycopy(assetsIn, 0, this.Assets, 0, size);
        }
    }
    public Asset[] getAssets(){
        return this.Assets;
    }

}
