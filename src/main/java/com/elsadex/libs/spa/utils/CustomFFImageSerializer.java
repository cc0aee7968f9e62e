/*
 * Gson serializer for FFImage that writes only @Expose fields. It then forces the thumbnail entry
 * to an empty string unless the image's thumbnail starts with "http".
 */
package com.elsadex.libs.spa.utils;

import com.elsadex.libs.spa.FFImage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CustomFFImageSerializer implements JsonSerializer<FFImage> {

    private final static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Override
    public JsonElement serialize(FFImage obj, Type aClass, JsonSerializationContext context) {

        JsonObject jObj = (JsonObject) gson.toJsonTree(obj);

        String thumbnail = obj.getThumbnail();

        // A null thumbnail becomes "". A non-http value such as a local file path is also replaced
        // with "", while an http(s) URL is left as the tree produced it.
        if (thumbnail == null) {
            jObj.add("thumbnail", new JsonPrimitive(""));
        } else if (!thumbnail.startsWith("http")) {
            jObj.remove("thumbnail");
            jObj.add("thumbnail", new JsonPrimitive(""));
        }

        return jObj;
    }
}
