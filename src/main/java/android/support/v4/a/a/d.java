/*
 * Wraps Drawable.isAutoMirrored for API 19 and later, reporting whether the drawable mirrors
 * itself in right-to-left layouts.
 */
package android.support.v4.a.a;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.support.annotation.RequiresApi;

@TargetApi(value=19)
@RequiresApi(value=19)
class d {
    public static boolean a(Drawable drawable) {
        return drawable.isAutoMirrored();
    }
}
