/*
 * Drives the support Toolbar shown over the SPA WebView. The constructor looks up the toolbar's
 * child views and records their starting colors as defaults. setup installs the toolbar on the
 * activity, wires the back and exit actions and sets the title padding. Later, updateFromJson
 * replaces the buttons and animates the colors from a JSON style message. Clicks are reported
 * through ToolbarManagerEventHandler, and custom buttons pass their JavaScript string to it. setup
 * should run before any button update, because the title paddings stay 0 until it sets them.
 */
package com.elsadex.libs.spa;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Responsible for managing the toolbar when created out of the SPA WebView
 */

class ToolbarManager {

    static {
        // Allow older versions of Android (prior 5.0 (L)) to use the VectorDrawables
        // This MUST be called before inflating a vector drawable for the first time!
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG = "ToolbarManager";

    private Toolbar toolbar;
    private TextView titleView;
    private AppCompatButton leftButton;
    private AppCompatImageButton backButton;
    private AppCompatButton rightButton;
    private View leftContainer;
    private ToolbarManagerEventHandler eventHandler;

    /**
     * Both paddings stay 0 unless setup runs with shouldCenterTitle false. resetButtons applies
     * the short one for the back icon, and updateButtons applies the long one for a text button.
     */
    private int leftPaddingShort = 0;
    private int leftPaddingLong = 0;
    /**
     * The three defaults are read once in the constructor and used as targets when a JSON color is
     * DEFAULT or missing, or when resetButtons resets colors.
     */
    @ColorInt
    private int defaultToolbarBackgroundColor;
    @ColorInt
    private int defaultButtonColor;
    @ColorInt
    private int defaultTitleColor;

    /**
     * The toolbar background must be a ColorDrawable, or the cast below throws ClassCastException.
     * Default text colors are read after the typeface is set.
     */
    ToolbarManager(Toolbar toolbar, ToolbarManagerEventHandler eventHandler) {
        this.toolbar = toolbar;
        this.eventHandler = eventHandler;

        // Cache views
        leftContainer = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_left_container);
        backButton = (AppCompatImageButton) toolbar.findViewById(R.id.fujifilm_sdk_toolbar_back_button);
        leftButton = (AppCompatButton) toolbar.findViewById(R.id.fujifilm_sdk_toolbar_left_button);
        rightButton = (AppCompatButton) toolbar.findViewById(R.id.fujifilm_sdk_toolbar_right_button);
        titleView = (TextView) toolbar.findViewById(R.id.fujifilm_sdk_toolbar_text_view);
        // Called with no custom font, so use bold sans serif type face
        titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

        // Cache default colors
        defaultToolbarBackgroundColor = ((ColorDrawable)toolbar.getBackground()).getColor();
        defaultButtonColor = leftButton.getCurrentTextColor();
        defaultTitleColor = titleView.getCurrentTextColor();
    }

    /**
     * This variant applies the custom font and fixes the title size at 12sp. The rest matches the
     * other constructor.
     */
    ToolbarManager(Toolbar toolbar, ToolbarManagerEventHandler eventHandler, Typeface customFont) {
        this.toolbar = toolbar;
        this.eventHandler = eventHandler;

        // Cache views
        leftContainer = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_left_container);
        backButton = (AppCompatImageButton) toolbar.findViewById(R.id.fujifilm_sdk_toolbar_back_button);
        leftButton = (AppCompatButton) toolbar.findViewById(R.id.fujifilm_sdk_toolbar_left_button);
        rightButton = (AppCompatButton) toolbar.findViewById(R.id.fujifilm_sdk_toolbar_right_button);
        titleView = (TextView) toolbar.findViewById(R.id.fujifilm_sdk_toolbar_text_view);
        titleView.setTypeface(customFont);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        // Cache default colors
        defaultToolbarBackgroundColor = ((ColorDrawable)toolbar.getBackground()).getColor();
        defaultButtonColor = leftButton.getCurrentTextColor();
        defaultTitleColor = titleView.getCurrentTextColor();
    }

    /**
     * With shouldCenterTitle true, the paddings stay 0, so each later reset also leaves the title
     * unpadded.
     */
    void setup(AppCompatActivity activity, boolean shouldCenterTitle) {

        // Setup toolbar
        activity.setSupportActionBar(toolbar);

        // Set title
        titleView.setText("");

        // Calculate left padding
        if (shouldCenterTitle) {
            // Centers the title text and removes its padding.
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(0, 0, 0, 0);
        } else { // Restore padding required for custom buttons
            // Get padding dimensions from dimens.xml
            leftPaddingShort = (int) activity.getResources().getDimension(R.dimen.toolbar_left_icon_width);
            leftPaddingLong = (int) activity.getResources().getDimension(R.dimen.toolbar_left_text_width);
        }

        // Setup back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventHandler.onToolbarBackPressed();
            }
        });
        // Increase the size of the touch area for this button
        backButton.setPadding(backButton.getPaddingLeft(), backButton.getPaddingTop(), backButton.getPaddingRight()+50, backButton.getPaddingBottom());
        // post defers the work until after layout. Before layout, getHitRect would return an empty
        // rectangle.
        final View parent = (View) backButton.getParent();
        parent.post( new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                backButton.getHitRect(rect);
                // Example: a laid-out hit rect of (0,0)-(48,48) becomes (-100,-100)-(98,148). A
                // parent holds only one TouchDelegate, so this replaces any earlier one.
                rect.top -= 100;    // increase top hit area
                rect.left -= 100;   // increase left hit area
                rect.bottom += 100; // increase bottom hit area
                rect.right += 50; // increase right hit area
                parent.setTouchDelegate( new TouchDelegate( rect , backButton));
            }
        });

        // Reset buttons
        resetButtons(true, false, 0);
    }

    /*
     * Setters and getters
     */

    void setTitleText(CharSequence titleText) {
        titleView.setText(titleText);
    }

    CharSequence getTitleText() {
        return titleView.getText();
    }

    void hideNavigationButtons(){
        hideLeftButton();
        hideRightButton();
    }

    void showNavigationButtons(){
        showLeftButton();
        showRightButton();
    }

    void hideLeftButton() {
        leftContainer.setVisibility(View.GONE);
    }

    void hideRightButton() {
        rightButton.setVisibility(View.GONE);
    }

    void showLeftButton() {
        leftContainer.setVisibility(View.VISIBLE);
    }

    void showRightButton() {
        rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * Button reset returns to the default state: back icon visible, custom left button hidden, and
     * the right button showing the X icon with the exit action. The title takes the short padding.
     */
    void resetButtons(boolean resetButtons, boolean resetColors, double animationTime) {
        if (resetButtons) {
            showNavigationButtons();
            leftButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
            // Clears any text left by a custom right button before the X icon is put back.
            rightButton.setText(null);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.x_icon, 0, 0, 0);
            // Restores the exit action that updateButtons may have replaced with a JavaScript
            // listener.
            rightButton.setOnClickListener(exitListener);
            titleView.setPadding(leftPaddingShort, 0, 0, 0);
        }
        if (resetColors) {
            // animationTime is in seconds; for example, 0.25 becomes 250 ms, and any fraction of a
            // millisecond is truncated.
            int animationDurationInMs = (int) (animationTime * 1000);
            animateColors(defaultToolbarBackgroundColor, defaultButtonColor, defaultButtonColor, defaultTitleColor, animationDurationInMs);
        }
    }

    /*
     * Based on JSON drive changes
     */

    void updateFromJson(String json) {

        // Parse JSON
        final ToolbarConfig config;
        try {
            // Malformed JSON throws and is caught below. Null or empty input parses to null.
            config = new Gson().fromJson(json, ToolbarConfig.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse toolbar styles", e);
            return;
        }

        // Sanity checks
        if (config == null) {
            // Reached for null or empty input, so neither buttons nor colors change.
            Log.w(TAG, "Received invalid JSON for toolbar styles");
            return;
        }

        // Update buttons and colors
        updateButtons(config.buttons);
        // An unparseable color string makes Color.parseColor throw: the buttons keep their
        // update and the colors stay as they are.
        try {
            animateColors(config.colors);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to parse toolbar colors", e);
        }
    }

    /**
     * True only after updateButtons has shown a custom text button on the left.
     */
    boolean isCustomLeftButton() {
        return leftButton.getVisibility() == View.VISIBLE;
    }

    void pressLeftButton() {
        leftButton.performClick();
    }

    /**
     * Updates start from the reset state, so anything absent from the JSON reverts to the default.
     * For example, {"left":{...}} with no "right" keeps the X exit button.
     */
    private void updateButtons(final ToolbarButtonsConfig config) {

        // Reset buttons
        resetButtons(true, false, 0);

        // Sanity check
        if (config == null) {
            // A missing "buttons" object leaves the buttons in the default state.
            return;
        }

        // Update left button
        if (config.left != null) {
            // A visible custom button replaces the back icon and needs the long title padding for
            // its text.
            if (config.left.visible) { // Configure custom button
                backButton.setVisibility(View.GONE);
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setText(config.left.text);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The JavaScript string is read from the parsed config when the button is
                        // clicked.
                        eventHandler.evaluateToolbarActionJs(config.left.javascript);
                    }
                });
                titleView.setPadding(leftPaddingLong, 0, 0, 0);
            } else {
                // A missing "visible" key parses as false, so the left container is hidden.
                hideLeftButton();
            }
        }

        // Update right button
        if (config.right != null) {
            // Removes the X icon so that only the configured text is shown, and the JavaScript
            // listener takes the place of exitListener.
            if (config.right.visible) {
                rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                rightButton.setText(config.right.text);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventHandler.evaluateToolbarActionJs(config.right.javascript);
                    }
                });
            } else {
                // As on the left, a missing "visible" key hides the button.
                hideRightButton();
            }
        }
    }

    /**
     * Each color string is either a DEFAULT or missing value, which maps to the cached default, or
     * a value for Color.parseColor such as "#FF0000". Both buttons share defaultButtonColor as
     * their default. A string parseColor rejects throws IllegalArgumentException, which
     * updateFromJson catches.
     */
    private void animateColors(final ToolbarColorConfig config) {
        // Sanity checks
        if (config == null) {
            // A missing "colors" object leaves the current colors as they are.
            return;
        }

        @ColorInt int barColor = isDefaultColor(config.barColor) ? defaultToolbarBackgroundColor :  Color.parseColor(config.barColor);
        @ColorInt int leftButtonColor = isDefaultColor(config.leftButtonColor) ? defaultButtonColor : Color.parseColor(config.leftButtonColor);
        @ColorInt int rightButtonColor = isDefaultColor(config.rightButtonColor) ? defaultButtonColor : Color.parseColor(config.rightButtonColor);
        @ColorInt int titleColor = isDefaultColor(config.titleColor) ? defaultTitleColor : Color.parseColor(config.titleColor);
        // The duration is in seconds; for example, 0.5 becomes 500 ms, and a missing value gives
        // 0, which makes the colors jump straight to their targets.
        int animationDuration = (int) (config.animationDuration * 1000);

        animateColors(barColor, leftButtonColor, rightButtonColor, titleColor, animationDuration);
    }

    // A missing color falls back to the default one
    private boolean isDefaultColor(String color) {
        // The check ignores case, so "default" or "Default" also pick the cached color.
        return (color == null || color.equalsIgnoreCase("DEFAULT"));
    }

    /**
     * Each animator interpolates in ARGB from the color the view shows now to its target. An
     * animation started partway through another one therefore continues from the in-between color.
     * setBackgroundColor keeps the background a ColorDrawable, so the cast on the next call still
     * holds.
     */
    private void animateColors(@ColorInt int barColor, @ColorInt int leftButtonColor, @ColorInt int rightButtonColor, @ColorInt int titleColor, long animationDurationInMs) {

        // Animate bar color
        int currentBarColor = ((ColorDrawable)toolbar.getBackground()).getColor();
        ValueAnimator barColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentBarColor, barColor);
        barColorAnimator.setDuration(animationDurationInMs);
        barColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                toolbar.setBackgroundColor((Integer)animation.getAnimatedValue());
            }
        });

        // Animate left button color
        int currentLeftButtonColor = leftButton.getCurrentTextColor();
        ValueAnimator leftButtonColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentLeftButtonColor, leftButtonColor);
        leftButtonColorAnimator.setDuration(animationDurationInMs);
        leftButtonColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (Integer)animation.getAnimatedValue();
                leftButton.setTextColor(color);
                // The back icon is tinted with the same animated color as the left text, so both
                // left controls match.
                backButton.setColorFilter(color);
            }
        });

        // Animate right button color
        int currentRightButtonColor = rightButton.getCurrentTextColor();
        ValueAnimator rightButtonColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentRightButtonColor, rightButtonColor);
        rightButtonColorAnimator.setDuration(animationDurationInMs);
        rightButtonColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (Integer)animation.getAnimatedValue();
                rightButton.setTextColor(color);
            }
        });

        // Animate title color
        int currentTitleColor = titleView.getCurrentTextColor();
        ValueAnimator titleColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentTitleColor, titleColor);
        titleColorAnimator.setDuration(animationDurationInMs);
        titleColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                titleView.setTextColor((Integer)animation.getAnimatedValue());
            }
        });

        // Start animations
        barColorAnimator.start();
        leftButtonColorAnimator.start();
        rightButtonColorAnimator.start();
        titleColorAnimator.start();
    }

    /**
     * Receives back-icon clicks, exit (X) clicks, and the JavaScript attached to custom buttons.
     */
    interface ToolbarManagerEventHandler {
        void onToolbarBackPressed();
        void onToolbarExitPressed();
        void evaluateToolbarActionJs(String javascript);
    }

    /**
     * The default action for the right button; resetButtons sets it back after a custom right
     * button is removed.
     */
    private View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            eventHandler.onToolbarExitPressed();
        }
    };

    //---------------------
    // Toolbar classes
    //---------------------

    private class ToolbarConfig {

        @Expose
        @SerializedName("buttons")
        private ToolbarButtonsConfig buttons;
        @Expose
        @SerializedName("colors")
        private ToolbarColorConfig colors;
    }

    private class ToolbarButtonsConfig {

        /**
         * A missing side stays null and keeps its reset default.
         */
        @Expose
        @SerializedName("left")
        private ToolbarButtonConfig left;
        @Expose
        @SerializedName("right")
        private ToolbarButtonConfig right;
    }

    private class ToolbarButtonConfig {

        /**
         * A boolean key that is left out stays false, which hides that button.
         */
        @Expose
        @SerializedName("visible")
        private boolean visible;
        @Expose
        @SerializedName("text")
        private String text;
        @Expose
        @SerializedName("javascript")
        private String javascript;
    }

    private class ToolbarColorConfig {

        /**
         * Each color holds a parseColor string, DEFAULT, or nothing at all.
         */
        @Expose
        @SerializedName("barColor")
        private String barColor;
        @Expose
        @SerializedName("leftButtonColor")
        private String leftButtonColor;
        @Expose
        @SerializedName("rightButtonColor")
        private String rightButtonColor;
        @Expose
        @SerializedName("titleColor")
        private String titleColor;
        /**
         * The value is given in seconds and converted to milliseconds before animating.
         */
        @Expose
        @SerializedName("animationDuration")
        private double animationDuration;
    }
}
