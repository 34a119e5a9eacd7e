/*
 * Builds a screen of switches from two parallel arrays, where SWITCH_IDS[i] controls the branding
 * key BRANDING_KEYS[i]. onCreate tags each switch with its key and sets its state from the current
 * branding value before attaching the listener. onCheckedChanged reads the key back from the tag
 * and writes through PressMatrixApplication.setBrandingValue. Keys found in TEST_VALUES are value
 * switches; every other key is a flag switch.
 */
package com.welderel.pressmatrix.android.shop.activity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;

import java.util.HashMap;

/**
 * Test profiles only: one switch per branding flag, each overriding the branding value at runtime
 * as its label names. The three value switches set a fixed test value and, switched off, restore
 * the branded one.
 */
public class DebugSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Both arrays hold 25 entries in matching order. The loop indexes BRANDING_KEYS by position up
     * to SWITCH_IDS.length, so adding or moving an id without its key pairs the wrong switch with
     * the wrong key or throws.
     */
    private static final int[] SWITCH_IDS = {
            R.id.debug_settings, R.id.debug_voucher, R.id.debug_search, R.id.debug_gallery,
            R.id.debug_help_shop, R.id.debug_help_reader, R.id.debug_edit_button, R.id.debug_bookmarks,
            R.id.debug_sharing, R.id.debug_shop_filter, R.id.debug_text_mode, R.id.debug_internal_browser,
            R.id.debug_sharing_all, R.id.debug_sharing_email, R.id.debug_sharing_facebook,
            R.id.debug_hotzones_button, R.id.debug_search_highlighting, R.id.debug_settings_in_app_purchase,
            R.id.debug_settings_imagegallery_swipeable, R.id.debug_settings_selectable_text_mode,
            R.id.debug_register, R.id.debug_register_form, R.id.debug_reader_background_color,
            R.id.debug_hotzone_highlight, R.id.debug_hotzone_duration };

    private static final String[] BRANDING_KEYS = {
            "disable_settings", "disable_voucher", "disable_search", "hide_image_gallery",
            "hide_shop_help_button", "hide_reader_help_button", "hide_edit_button", "disable_bookmarks",
            "disable_sharing", "disable_shop_filter", "disable_reader_text_mode", "disable_internal_browser",
            "disable_sharing_all", "disable_sharing_email", "disable_sharing_facebook",
            "hide_hotzones_button", "disable_search_hightlighting", "disable_in_app_purchases",
            "enable_swipeable_image_gallery", "enable_selectable_text_mode",
            "user_registration_required", "show_registration_form", "color_reader_background",
            "color_hotzone_highlighting", "hotzone_show_duration" };

    /**
     * The value a value switch sets; the flag switches set "true" or "false".
     */
    private static final HashMap<String, String> TEST_VALUES = new HashMap<String, String>();
    static {
        // These three keys are the last three entries of BRANDING_KEYS, so the last three switches
        // are the only value switches.
        TEST_VALUES.put("color_reader_background", "#FF000000");
        TEST_VALUES.put("color_hotzone_highlighting", "#80FF0000");
        TEST_VALUES.put("hotzone_show_duration", "10000");
    }

    /**
     * The branded values the value switches replaced, kept for switching them off again.
     */
    private static final HashMap<String, String> mBrandedValues = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_settings_activity);

        for (int i = 0; i < SWITCH_IDS.length; i++) {
            final CompoundButton button = (CompoundButton) findViewById(SWITCH_IDS[i]);
            final String key = BRANDING_KEYS[i];
            button.setTag(key);
            if (TEST_VALUES.containsKey(key)) {
                // A value switch starts checked only while the current value equals its test
                // value, e.g. "hotzone_show_duration" holding "10000".
                button.setChecked(TEST_VALUES.get(key).equals(PressMatrixApplication.getStringValue(key)));
            } else {
                button.setChecked(PressMatrixApplication.getBooleanValue(key));
            }
            // The listener is attached after setChecked, so setting the initial state does not
            // fire onCheckedChanged and rewrite the branding.
            button.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The key was stored as the tag in onCreate.
        final String key = (String) button.getTag();
        if (TEST_VALUES.containsKey(key)) {
            if (isChecked) {
                // Only the first check records the branded value. The map is static and never
                // cleared, so a later check does not overwrite it with the test value set earlier,
                // even from a new instance of this screen.
                if (!mBrandedValues.containsKey(key)) {
                    mBrandedValues.put(key, PressMatrixApplication.getStringValue(key));
                }
                PressMatrixApplication.setBrandingValue(key, TEST_VALUES.get(key));
            } else if (mBrandedValues.containsKey(key)) {
                PressMatrixApplication.setBrandingValue(key, mBrandedValues.get(key));
            }
        } else {
            // A flag switch stores its state as the string "true" or "false".
            PressMatrixApplication.setBrandingValue(key, String.valueOf(isChecked));
        }
    }
}
