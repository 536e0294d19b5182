/*
 * Static helpers shared by screens and request code: toasts from a resource id or from text, UTF-8
 * encoding of single request values, lenient parsing of response text into org.json objects or
 * arrays, and thin wrappers over Collections.sort, Integer.compare and Kotlin's Result check. The
 * class keeps no state, and each method depends only on its arguments. The parse helpers return
 * null instead of throwing, so callers test the result rather than catch.
 */
package app.api;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.ResultKt;

/** Shared helpers: toasts, URL-encoding of request values, JSON parsing, sorting. */
public final class AppUtils {
    /**
     * Private, so the class is never instantiated and every member is reached statically.
     */
    private AppUtils() {
    }

    // Shows a short toast with a string resource; error_code_<n> strings are looked up by the
    // callers with getIdentifier, which gives 0 (and a Resources.NotFoundException here) when
    // no string has that name.
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    // UTF-8 form encoding of one request value (HttpRequest sends values as given).
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    // Null when the text is not a JSON object (an error page, an empty body).
    public static JSONObject toJsonObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same contract as toJsonObject for a top-level array: text holding an object, or malformed
     * text, gives null, so callers must check before use.
     */
    public static JSONArray toJsonArray(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    // The first step of a coroutine body: rethrows the failure a resumed coroutine was given.
    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    /**
     * Sorts the given list in place; Collections.sort is stable, so items the comparator ties keep
     * their earlier order.
     */
    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        Collections.sort(list, comparator);
    }

    /**
     * Ascending order of ids without the overflow that a - b can give:
     * compareIds(Integer.MIN_VALUE, 1) is negative, while MIN_VALUE - 1 wraps to a positive
     * number.
     */
    public static int compareIds(int a, int b) {
        return Integer.compare(a, b);
    }
}
