/*
 * Holds the Line array that Gson maps to the JSON key "Lines"; the setter stores a copy of the
 * given array, while the getter returns the stored array itself.
 */
package com.elsadex.libs.spa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PreRenderedOrder implements Serializable {
    @Expose(serialize = true, deserialize = true)
    @SerializedName("Lines")
    Line[] Lines;

    @SuppressWarnings("EI_EXPOSE_REP2")
    public void setLines(Line[] linesIn) {
        int linesLength = linesIn.length;
        // An empty input array leaves Lines as it was, which is null if it was never set.
        if (linesLength > 0) {
            Lines = new Line[linesLength];
            System.arraycopy(linesIn, 0, Lines, 0, linesLength);
        }
    }

    @SuppressWarnings("EI_EXPOSE_REP")
    public Line[] getLines(){ return Lines; }
}
