/*
 * Thin static wrappers over ContextCompat that return a resource colour as an int and a drawable
 * for a resource id, resolving both against the given context.
 */
package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Colours and drawables of the app's resources, through ContextCompat.
 */
public final class ContextResources {

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static final class Drawables {

        public static Drawable getDrawable(Context context, int id) {
            return ContextCompat.getDrawable(context, id);
        }
    }
}
