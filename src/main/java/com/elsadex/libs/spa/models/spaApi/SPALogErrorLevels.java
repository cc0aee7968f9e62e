/*
 * Integer log severities where a higher number means more severe, from TRACE (1) up to FATAL (6),
 * with DISABLED set above all of them. The annotation has source retention, so it is dropped at
 * compile time and only the constants are used.
 */
package com.elsadex.libs.spa.models.spaApi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SPALogErrorLevels {
    public static final int FATAL = 0x06;
    public static final int ERROR = 0x05;
    public static final int WARN = 0x04;
    public static final int INFO = 0x03;
    public static final int DEBUG = 0x02;
    public static final int TRACE = 0x01;
    public static final int DISABLED = 0x63;
}
