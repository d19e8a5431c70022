package app.core.util;

import android.content.Context;
import android.text.TextUtils;

import com.actson.mobile.R;

public final class FeedTitleHelper {
    private FeedTitleHelper() {
    }

    /** The module's name, or the app's name for a module that has none. */
    public static String resolveTitle(Context context, String name) {
        return TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name;
    }
}
