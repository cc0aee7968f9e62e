/*
 * Two payment method constants, each known only by its name and ordinal.
 */
package com.elsadex.libs.spa.models;

public enum PaymentType {
    PAYPALEXPRESS,
    SQUARECREDITCARDECOM
}
