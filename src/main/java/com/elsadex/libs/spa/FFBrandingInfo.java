package com.elsadex.libs.spa;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;

/**
 * Provides FFAlbums the required information needed to create a custom theme
 * from a client application. 
 *  
 */
public class FFBrandingInfo implements Serializable {

    private static final String BRANDING_KEY_BUTTON_STYLES = "buttonStyles";
    private static final String BRANDING_KEY_PRESSED_STATE = "pressedState";
    private static final String BRANDING_KEY_NORMAL_STATE = "normalState";
    private static final String BRANDING_KEY_TEXT_COLOR = "textColor";
    private static final String BRANDING_KEY_BACKGROUND_COLOR = "backgroundColor";
    private static final String BRANDING_KEY_FONT_STYLE = "fontFamily";

    /**
     * Color fields hold packed ARGB ints as used by android.graphics.Color.
     */
    @ColorInt
    int primaryTextColor;
    @ColorInt int primaryBackgroundColor;

    @ColorInt
    int pressedTextColor;
    @ColorInt int pressedBackgroundColor;

    @ColorInt
    int highlightColor;

    /**
     * -1 means no font resource was supplied; the four-argument constructor leaves this value in
     * place.
     */
    private int fontResourceId = -1;

    boolean flatButtons = false;
    boolean pillButtons = false;
    boolean checkmarkBorder = false;
    /**
     * Selected images shrink by default; the other styling flags start off.
     */
    boolean shrinkSelected = true;
    boolean useThinCheckmark = false;

    public boolean isReplaceDropShadowWithLine() {
        return replaceDropShadowWithLine;
    }

    boolean replaceDropShadowWithLine = false;

    public boolean isTitleCentered() {
        return titleCentered;
    }

    boolean titleCentered = false;
    /**
     * Only getDefault sets this, but the field is public and can be changed by any caller.
     */
    public boolean IS_DEFAULT = false;

    /**
     * Constructor
     * @param primaryTextColor - color of text in dominant buttons
     * @param primaryBackgroundColor - color of dominant button background (left side if gradient)
     * @param pressedTextColor - text color when pressed
     * @param pressedBackGroundColor - button background color when pressed
     * @param fontResourceId - resource ID of the font resource. Set this value equal to the integer R.font.__INSERTFONTNAME__
     */
    public FFBrandingInfo(int primaryTextColor, int primaryBackgroundColor, int pressedTextColor, int pressedBackGroundColor, int fontResourceId) {
        this.primaryTextColor = primaryTextColor;
        this.primaryBackgroundColor = primaryBackgroundColor;
        this.pressedTextColor = pressedTextColor;
        this.pressedBackgroundColor = pressedBackGroundColor;
        this.fontResourceId = fontResourceId;
        // The highlight follows the primary background until setImagePickerStyling supplies
        // another color.
        this.highlightColor = this.primaryBackgroundColor;
    }

    /**
     * Constructor
     * @param primaryTextColor - color of text in dominant buttons
     * @param primaryBackgroundColor - color of dominant button background (left side if gradient)
     * @param pressedTextColor - text color when pressed
     * @param pressedBackGroundColor - button background color when pressed
     */
    public FFBrandingInfo(int primaryTextColor, int primaryBackgroundColor, int pressedTextColor, int pressedBackGroundColor) {
        this.primaryTextColor = primaryTextColor;
        this.primaryBackgroundColor = primaryBackgroundColor;
        this.pressedTextColor = pressedTextColor;
        this.pressedBackgroundColor = pressedBackGroundColor;
        // fontResourceId keeps its default of -1 here.
        highlightColor = this.primaryBackgroundColor;
    }

    /**
     * Returns the hex string of a color
     * @param color - the color to be converted
     * @return hexadecimal string value of the color
     */
    private String colorToHexString(@ColorInt int color) {
        // The mask drops the alpha byte and pads to six digits, so 0x801B69F9 becomes "#1B69F9"
        // and transparency never reaches the JSON.
        return String.format("#%06X", (0xFFFFFF & color) );
    }

    public boolean isUseThinCheckmark() {
        return useThinCheckmark;
    }

    /**
     * Sets variables used for styling ImagePicker UI elements
     *
     * @param flatButtons - determines whether to use gradient (false) or solid color (true) buttons
     * @param pillButtons - when true, gives buttons rounded corners
     * @param shrinkSelected - enables selected images in the media grid to shrink
     * @param checkmarkBorder - enables white border around the edge of the selection checkmark and its background
     * @param highlightColor - color to be used when selecting items in the interface
     */
    public void setImagePickerStyling(boolean flatButtons, boolean pillButtons, boolean shrinkSelected, boolean checkmarkBorder, int highlightColor, boolean useThinCheckmark, boolean replaceDropShadowWithLine, boolean isTitleCentered) {
        // All eight styling values are replaced together, and highlightColor overrides the one
        // copied from the primary background.
        this.flatButtons = flatButtons;
        this.pillButtons = pillButtons;
        this.shrinkSelected = shrinkSelected;
        this.checkmarkBorder = checkmarkBorder;
        this.highlightColor = highlightColor;
        this.useThinCheckmark = useThinCheckmark;
        this.replaceDropShadowWithLine = replaceDropShadowWithLine;
        this.titleCentered = isTitleCentered;
    }

    public int getPrimaryBackgroundColor() {
        return primaryBackgroundColor;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getFontResourceId() {
        return fontResourceId;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public boolean isCheckmarkBorder() {
        return checkmarkBorder;
    }

    public boolean isFlatButtons() {
        return flatButtons;
    }

    public boolean isPillButtons() {
        return pillButtons;
    }

    public boolean isShrinkSelected() {
        return shrinkSelected;
    }

    /**
     * Returns the 10% darker color value of the given parameter
     * @param startingColor - @ColorInt value to be darkened
     * @return the darker color value of the parameter passed
     */
    private int getEndGradientColor(int startingColor) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(startingColor, hsl);
        // Subtracts 0.1 from lightness on the 0 to 1 scale and clamps at 0, so lightness 0.55
        // becomes 0.45 and black stays black.
        hsl[2] = Math.max(hsl[2] - .1f, 0f);
        return ColorUtils.HSLToColor(hsl);
    }

    /**
     * Updates the provided button with the background drawable and text color defined by developer
     * @param button - the button to style
     * @param context - the context used to retrieve resource data
     */
    public void updateButtonStyling(Button button, Context context) {
        // Pill buttons use half the button height, giving round ends; otherwise 4dp is converted
        // to pixels, e.g. 8px at density 2.0.
        float cornerRadius = pillButtons ? context.getResources().getDimension(R.dimen.image_picker_button_height) / 2 : (4 * context.getResources().getDisplayMetrics().density);

        // Create the pressed color drawable
        StateListDrawable bgStateList = new StateListDrawable();
        PaintDrawable pressedBG = new PaintDrawable(pressedBackgroundColor);
        pressedBG.setCornerRadius(cornerRadius);
        // A StateListDrawable uses the first state that matches, and the empty state set added
        // below matches everything, so the pressed state must be added first. The text color list
        // keeps the same order for the same reason.
        bgStateList.addState(new int [] {android.R.attr.state_pressed}, pressedBG);

        // Create the unpressed color, and use a gradient if requested
        if (!flatButtons) {
            // The gradient runs from the primary color at the top to a slightly darker shade at
            // the bottom.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int [] {primaryBackgroundColor, getEndGradientColor(primaryBackgroundColor)});
            gd.setCornerRadius(cornerRadius);
            bgStateList.addState(new int[0], gd);
        } else {
            PaintDrawable normalBG = new PaintDrawable(primaryBackgroundColor);
            normalBG.setCornerRadius(cornerRadius);
            bgStateList.addState(new int[0], normalBG);
        }

        // Create text color state list
        ColorStateList textStateList = new ColorStateList(
                new int [][] {
                        new int [] {android.R.attr.state_pressed},
                        new int[0]
                },
                new int [] {
                        pressedTextColor,
                        primaryTextColor
                });

        // Assign to button
        button.setBackground(bgStateList);
        button.setTextColor(textStateList);
    }

    /**
     * Provides JSONObject representation of the object. This is used when creating request for album creation.
     * @return - json object
     */
    JsonObject getJSONObject() {
        // Only the button colors and the font go into the request; the image picker flags and the
        // highlight color are not sent.
        JsonObject pressedState = new JsonObject();
        pressedState.add(BRANDING_KEY_TEXT_COLOR, new JsonPrimitive(colorToHexString(pressedTextColor)));
        pressedState.add(BRANDING_KEY_BACKGROUND_COLOR, new JsonPrimitive(colorToHexString(pressedBackgroundColor)));

        JsonObject normalState = new JsonObject();
        normalState.add(BRANDING_KEY_TEXT_COLOR, new JsonPrimitive(colorToHexString(primaryTextColor)));
        normalState.add(BRANDING_KEY_BACKGROUND_COLOR, new JsonPrimitive(colorToHexString(primaryBackgroundColor)));

        JsonObject buttonStyles = new JsonObject();
        buttonStyles.add(BRANDING_KEY_NORMAL_STATE, normalState);
        buttonStyles.add(BRANDING_KEY_PRESSED_STATE, pressedState);

        JsonObject fontStyles = new JsonObject();
        // The font is sent as the integer resource id, -1 when none was given. The same
        // "fontFamily" key names both the wrapper and the value, giving
        // {"fontFamily":{"fontFamily":-1},"buttonStyles":{...}}.
        fontStyles.add(BRANDING_KEY_FONT_STYLE, new JsonPrimitive(fontResourceId));

        // This is brandingInfo object
        JsonObject brandingInfo = new JsonObject();
        brandingInfo.add(BRANDING_KEY_FONT_STYLE, fontStyles);
        brandingInfo.add(BRANDING_KEY_BUTTON_STYLES, buttonStyles);

        return brandingInfo;
    }

    /**
     * Returns a default branding of blue background white letters, dark blue pressed, and no font
     * @return - FFBrandingInfo object representing the default branding
     */
    public static FFBrandingInfo getDefault() {
        FFBrandingInfo brandingInfo = new FFBrandingInfo(
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#1B69F9"),
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#0D47A1"));

        // The default branding uses solid buttons, so no gradient is drawn; every other flag keeps
        // its field default.
        brandingInfo.flatButtons = true;
        brandingInfo.IS_DEFAULT = true;
        return brandingInfo;
    }

}
