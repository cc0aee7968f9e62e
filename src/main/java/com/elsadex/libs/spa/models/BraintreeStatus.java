/*
 * Result of a Braintree checkout step: a success flag, a message, an HTTP-style status code, the
 * raw error response and a list of field error trees. Shorter constructors fill in defaults, and
 * toJSON flattens everything into one JSON object.
 */
package com.elsadex.libs.spa.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BraintreeStatus {
  private final boolean                        isSuccess;
  private final String                         message;
  private final int                            statusCode;
  private final String                         errorResponse;
  private final ArrayList<BraintreeFieldError> fieldErrors;

  public BraintreeStatus(boolean isSuccess) {
    // A status built this way has an empty message, status code -1, an empty error response and no
    // field errors.
    this(isSuccess, "");
  }

  public BraintreeStatus(boolean isSuccess, String message) {
    // -1 and "" mark that no server response was involved.
    this(isSuccess, message, -1, "", new ArrayList<BraintreeFieldError>());
  }

  public BraintreeStatus(boolean isSuccess, String message, int statusCode, String errorResponse,
      List<BraintreeFieldError> errors) {
    this.isSuccess = isSuccess;
    this.message = message;
    this.statusCode = statusCode;
    this.errorResponse = errorResponse;
    // Copies the list, so the status does not share it with the caller.
    this.fieldErrors = new ArrayList<BraintreeFieldError>(errors);
  }

  public void addFieldError(BraintreeFieldError error) {
    this.fieldErrors.add(error);
  }

  public boolean getIsSuccess() {
    return this.isSuccess;
  }

  public String getMessage() {
    return this.message;
  }

  /**
   * Example output for a plain failure: {"isSuccess":false,"message":"Non-user data
   * error","statusCode":-1,"errorResponse":"","fieldErrors":[]}.
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("isSuccess", this.isSuccess);
    jsonObject.put("message", this.message);
    jsonObject.put("statusCode", this.statusCode);
    jsonObject.put("errorResponse", this.errorResponse);
    JSONArray array = new JSONArray();
    for (BraintreeFieldError fieldError : this.fieldErrors) {
      array.put(fieldError.makeJSON());
    }
    jsonObject.put("fieldErrors", array);
    return jsonObject;
  }
}
