/*
 * Holds one log entry in public fields and offers two static helpers. getLogLevel turns a level
 * name into a SPALogErrorLevels number, and translateName maps a reflected Field of this class to
 * a capitalized key.
 */
package com.elsadex.libs.spa.models.spaApi;

import java.lang.reflect.Field;

public class SPALogRequest {

    public String errorLevel;
    public String stackTrace;
    public String message;
    public int lineNumber;
    public int columnNumber;
    public String fileName;

    public SPALogRequest(String errorLevel, String stackTrace, String message, int columnNumber, String fileName) {
        this.errorLevel = errorLevel;
        this.stackTrace = stackTrace;
        this.message = message;
        // Index 2 of the current stack is the frame that called this constructor (0 is
        // getStackTrace, 1 is the constructor itself). lineNumber therefore records the caller's
        // line rather than a passed value, and it shifts if the constructor is reached through
        // another layer.
        this.lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
        this.columnNumber = columnNumber;
        this.fileName = fileName;

    }

    public String getErrorLevel() {
        return errorLevel;
    }


    /**
     * The match ignores case, so "warn" and "Warn" both give WARN (4). A null or unrecognised name
     * such as "VERBOSE" gives DISABLED.
     */
    public static int getLogLevel(String logLevel) {
        if (logLevel == null) {
            return SPALogErrorLevels.DISABLED;
        }
        switch (logLevel.toUpperCase()) {
            case "FATAL":
                return SPALogErrorLevels.FATAL;
            case "ERROR":
                return SPALogErrorLevels.ERROR;
            case "WARN":
                return SPALogErrorLevels.WARN;
            case "INFO":
                return SPALogErrorLevels.INFO;
            case "DEBUG":
                return SPALogErrorLevels.DEBUG;
            case "TRACE":
                return SPALogErrorLevels.TRACE;
            default:
                return SPALogErrorLevels.DISABLED;

        }
    }

    /**
     * The six known fields get their name with a capital first letter, for example lineNumber
     * becomes LineNumber. Any other field keeps its name unchanged.
     */
    public static String translateName(Field f) {
        switch (f.getName()) {
            case "errorLevel":
                return "ErrorLevel";
            case "stackTrace":
                return "StackTrace";
            case "message":
                return "Message";
            case "lineNumber":
                return "LineNumber";
            case "columnNumber":
                return "ColumnNumber";
            case "fileName":
                return "FileName";
            default:
                return f.getName();
        }
    }

}
