// Stand-in for the image-picker module's com.example.ffimagepicker.models.ImageSource
// (not on any registry here); only the values the SDK uses.
package com.example.ffimagepicker.models;

public enum ImageSource {
    UNDEFINED, PRETAG, MULTIPLE, LOCAL
}
