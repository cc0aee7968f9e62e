/*
 * Plain holder with public fields for a user's contact and address details. The constructor takes
 * email first, then street, city, region, postal code, phone and the two name parts, so callers
 * must keep that argument order.
 */
package com.elsadex.libs.spa.models;

public class FFUserInfo {
  public String street;
  public String city;
  public String region;
  public String postalCode;
  public String phone;
  public String email;
  public String firstName;
  public String lastName;

  public FFUserInfo(String email, String street, String city, String region, String postalCode,
      String phone, String firstName, String lastName) {
    this.email = email;
    this.street = street;
    this.city = city;
    this.region = region;
    this.postalCode = postalCode;
    this.phone = phone;
    this.firstName = firstName;
    this.lastName = lastName;
  }
}
