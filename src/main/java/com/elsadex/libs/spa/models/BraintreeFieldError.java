/*
 * Tree-shaped description of one field validation error: a message, the field name and nested
 * child errors. makeJSON serialises the tree recursively for passing elsewhere.
 */
package com.elsadex.libs.spa.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BraintreeFieldError {
  private final ArrayList<BraintreeFieldError> childErrors;
  private final String                         message;
  private final String                         field;

  public BraintreeFieldError(String message, String field, List<BraintreeFieldError> fieldErrors) {
    this.message = message;
    this.field = field;
    // Copies the given list, so later changes to the caller's list do not reach this error.
    this.childErrors = new ArrayList<BraintreeFieldError>(fieldErrors);
  }

  public BraintreeFieldError(String message, String field) {
    this(message, field, new ArrayList<BraintreeFieldError>());
  }

  /**
   * The child list is final but mutable, so children can still be added after construction.
   */
  public void addFieldError(BraintreeFieldError error) {
    this.childErrors.add(error);
  }

  public String getField() {
    return this.field;
  }

  public String getMessage() {
    return this.message;
  }

  /**
   * Produces {"message", "field", "fieldErrors": [...]}, with each child serialised the same way.
   * A leaf therefore has an empty "fieldErrors" array.
   */
  public JSONObject makeJSON() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("message", this.message);
    jsonObject.put("field", this.field);
    JSONArray array = new JSONArray();
    for (BraintreeFieldError fieldError : this.childErrors) {
      array.put(fieldError.makeJSON());
    }
    jsonObject.put("fieldErrors", array);

    return jsonObject;
  }
}
