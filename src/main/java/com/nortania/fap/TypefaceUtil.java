package com.nortania.fap;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {

    /**
     * Using reflection to override default typeface
     * NOTICE: DO NOT FORGET TO SET TYPEFACE FOR APP THEME AS DEFAULT TYPEFACE WHICH WILL BE OVERRIDDEN
     * @param context                    to work with assets
     * @param defaultFontNameToOverride  for example "monospace"
     * @param customFontFileNameInAssets file name of the font from assets
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            // The name must match a static field of Typeface exactly. A missing asset, a missing
            // field or a failed access is only logged under "Shift", and the old font stays.
            Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            Field defaultTypeface = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultTypeface.setAccessible(true);
            // A null target works only because the field is static. Typefaces already handed out
            // are not replaced, so this must run before views pick them up.
            defaultTypeface.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.d("Shift","Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
        }
    }
}
