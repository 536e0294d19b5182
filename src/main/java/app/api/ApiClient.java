/*
 * Singleton client for the app's HTTP API: it builds query or body parameters, sends them through
 * HttpRequest, and turns the JSON replies into model lists or raw JSONObjects. The three
 * authorized helpers share one flow. They read the stored access token from default
 * SharedPreferences and send it in the access-token header. When the reply says result false with
 * error_code 401, they call loginWithStoredCredentials, which writes a fresh token back to the
 * same preferences, and repeat the request once. The list methods build on getAuthorized, while
 * the weather and campaign calls go out without a token but with device details. JSON errors
 * escape unchecked through sneakyThrow.
 */
package app.api;

import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.fenlatra.spick.App;

import app.model.ClosetOutfit;
import app.model.ItemSummary;
import app.model.Outfit;
import app.model.Product;
import app.model.WeatherItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * Shared instance. The class keeps no fields, so every call reads the token fresh from
     * preferences.
     */
    public static final ApiClient instance = new ApiClient();

    /**
     * Returns null when no token is stored, in which case no request is sent, and also when the
     * request gives no response, so callers cannot tell those cases apart. A reply whose result is
     * false must carry error_code, or getInt throws and the JSONException escapes unchecked.
     */
    public final JSONObject getAuthorized(String url, Map<String, ? extends Object> params) {
        try {
            String token = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString("access_token", null);
            if (token == null) {
                return null;
            }
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.addHeader("access-token", token);
            String response = httpRequest.getWithParams(url, params);
            JSONObject jsonObject = response != null ? AppUtils.toJsonObject(response) : null;
            // The isNull check keeps getBoolean from throwing on replies without a result key.
            // Only a 401 triggers re-login; any other error reply is returned to the caller as it
            // is.
            if (jsonObject != null && !jsonObject.isNull("result") && !jsonObject.getBoolean("result") && jsonObject.getInt("error_code") == 401) {
                // On 401, log in again and retry once with the new token.
                String newToken = instance.loginWithStoredCredentials();
                // If re-login fails, the original 401 reply is returned. The retried reply is
                // returned without being checked again, so one call logs in at most once.
                if (newToken != null) {
                    httpRequest.addHeader("access-token", newToken);
                    String retried = httpRequest.getWithParams(url, params);
                    return retried != null ? AppUtils.toJsonObject(retried) : null;
                }
            }
            return jsonObject;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A null or empty postUuid selects the mycategory-list endpoint and any other value selects
     * category-list. The uuid is sent either way, null included.
     */
    public final ArrayList<Outfit> getClosetCategories(String postUuid) {
        try {
            String url;
            if (postUuid == null || postUuid.length() == 0) {
                url = "https://api.closetapp.example/v1/closet/mycategory-list";
            } else {
                url = "https://api.closetapp.example/v1/closet/category-list";
            }
            JSONObject response = getAuthorized(url, Collections.singletonMap("post_uuid", postUuid));
            // Null only when getAuthorized returns null. A reply with an empty data array gives an
            // empty list instead.
            if (response == null) {
                return null;
            }
            ArrayList<Outfit> categories = new ArrayList<>();
            JSONArray categoryArray = response.getJSONArray("data");
            int length = categoryArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject categoryObject = categoryArray.getJSONObject(i);
                // Every key read here and in the inner loop is required. One missing key or wrong
                // type throws, and the whole list is lost, not just that entry.
                Outfit outfit = new Outfit(categoryObject.getInt("id"), categoryObject.getString("name"), categoryObject.getInt("rank"), null, 8);
                JSONArray outfitArray = categoryObject.getJSONArray("outfits");
                int outfitCount = outfitArray.length();
                for (int j = 0; j < outfitCount; j++) {
                    JSONObject outfitObject = outfitArray.getJSONObject(j);
                    // Outfits are appended to their category's own outfits list in reply order.
                    outfit.outfits.add(new ClosetOutfit(outfitObject.getInt("id"), outfitObject.getInt("closet_category_id"), outfitObject.getString("pic"), outfitObject.getInt("color"), outfitObject.getString("size"), outfitObject.getString("purchase_place"), outfitObject.getString("brand"), outfitObject.getString("cost"), outfitObject.getString("purchase_date"), outfitObject.getInt("worn"), outfitObject.getInt("open"), outfitObject.getString("wdate")));
                }
                categories.add(outfit);
            }
            return categories;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final ArrayList<Product> getFeedList(int page, int order, String postUuid) {
        try {
            // page and order are passed through unchecked. postUuid may be null and is sent as
            // given.
            Map params = MapsKt.mapOf(new Pair("page", Integer.valueOf(page)), new Pair("order", Integer.valueOf(order)), new Pair("post_uuid", postUuid));
            JSONObject response = instance.getAuthorized("https://api.closetapp.example/v1/feed/list", params);
            if (response == null) {
                return null;
            }
            ArrayList<Product> products = new ArrayList<>();
            JSONArray postArray = response.getJSONArray("data");
            int length = postArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject postObject = postArray.getJSONObject(i);
                // Only id, member_uuid and pic are required. Each remaining key below is copied
                // only when it is present and not JSON null, so absent keys keep the constructor's
                // values.
                Product product = new Product(postObject.getInt("id"), postObject.getString("member_uuid"), postObject.getString("pic"), null, 0, null, null, 0, 0, null, null, 0, 0, null, 0, 32760);
                if (!postObject.isNull("content")) {
                    product.imageUrl = postObject.getString("content");
                }
                if (!postObject.isNull("open")) {
                    product.thumbnailUrl = postObject.getInt("open");
                }
                if (!postObject.isNull("sdate")) {
                    product.category = postObject.getString("sdate");
                }
                if (!postObject.isNull("wdate")) {
                    product.color = postObject.getString("wdate");
                }
                if (!postObject.isNull("like_count")) {
                    product.price = postObject.getInt("like_count");
                }
                if (!postObject.isNull("reply_count")) {
                    product.stock = postObject.getInt("reply_count");
                }
                if (!postObject.isNull("nickname")) {
                    product.size = postObject.getString("nickname");
                }
                if (!postObject.isNull("profile_pic")) {
                    product.material = postObject.getString("profile_pic");
                }
                if (!postObject.isNull("age")) {
                    product.description = postObject.getInt("age");
                }
                if (!postObject.isNull("like_id")) {
                    product.rating = postObject.getInt("like_id");
                }
                if (!postObject.isNull("friend_uuid")) {
                    product.sku = postObject.getString("friend_uuid");
                }
                if (!postObject.isNull("count")) {
                    product.reviewCount = postObject.getInt("count");
                }
                products.add(product);
            }
            return products;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same token, 401 and single-retry flow as getAuthorized, but the params go through
     * postWithParams.
     */
    public final JSONObject postAuthorized(String url, Map<String, ? extends Object> params) {
        try {
            String token = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString("access_token", null);
            if (token == null) {
                return null;
            }
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.addHeader("access-token", token);
            String response = httpRequest.postWithParams(url, params);
            JSONObject jsonObject = response != null ? AppUtils.toJsonObject(response) : null;
            if (jsonObject != null && !jsonObject.isNull("result") && !jsonObject.getBoolean("result") && jsonObject.getInt("error_code") == 401) {
                // On 401, log in again and retry once with the new token.
                String newToken = instance.loginWithStoredCredentials();
                if (newToken != null) {
                    httpRequest.addHeader("access-token", newToken);
                    String retried = httpRequest.postWithParams(url, params);
                    return retried != null ? AppUtils.toJsonObject(retried) : null;
                }
            }
            return jsonObject;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Variant for a ready-made request body string, which is sent unchanged through post; the
     * retry resends the same body.
     */
    public final JSONObject postBodyAuthorized(String url, String body) {
        try {
            String token = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString("access_token", null);
            if (token == null) {
                return null;
            }
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.addHeader("access-token", token);
            String response = httpRequest.post(url, body);
            JSONObject jsonObject = response != null ? AppUtils.toJsonObject(response) : null;
            if (jsonObject != null && !jsonObject.isNull("result") && !jsonObject.getBoolean("result") && jsonObject.getInt("error_code") == 401) {
                // On 401, log in again and retry once with the new token.
                String newToken = instance.loginWithStoredCredentials();
                if (newToken != null) {
                    httpRequest.addHeader("access-token", newToken);
                    String retried = httpRequest.post(url, body);
                    return retried != null ? AppUtils.toJsonObject(retried) : null;
                }
            }
            return jsonObject;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sent without a token and fire-and-forget: the response is ignored and failures are not
     * reported. Spaces are stripped from the OS version, model and brand, so a model reported as
     * "AB 12" is sent as "AB12".
     */
    public final void sendCampaignImpression(ItemSummary itemSummary) {
        HttpRequest httpRequest = new HttpRequest();
        AppUtils2 deviceUtils = AppUtils2.INSTANCE;
        String advertising_id = deviceUtils.getAdvertisingId(App.getAppContext());
        String carrier = deviceUtils.getCarrier(App.getAppContext());
        String osv = Build.VERSION.RELEASE.replace(" ", "");
        String model = Build.MODEL.replace(" ", "");
        String brand = Build.BRAND.replace(" ", "");
        Pair[] params = new Pair[6];
        // itemSummary must not be null, since its id is read directly as campaign_id.
        params[0] = new Pair("campaign_id", itemSummary.id);
        params[1] = new Pair("adid", advertising_id);
        params[2] = new Pair("carrier", carrier);
        params[3] = new Pair("osv", osv);
        params[4] = new Pair("model", model);
        params[5] = new Pair("brand", brand);
        httpRequest.getWithParams("https://api.closetapp.example/v1/store/campaign-imp", MapsKt.mapOf(params));
    }

    /**
     * Logs in with the id, password and social-login fields saved in preferences, any of which may
     * be null. Returns null when no response arrives or result is false. A reply without result,
     * or a successful one without token, throws JSONException to the caller.
     */
    public final String loginWithStoredCredentials() throws JSONException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        String id = preferences.getString("id", null);
        String pw = AppUtils2.INSTANCE.decryptPassword(preferences.getString("pw", null));
        String sns = preferences.getString("sns", null);
        String snsId = preferences.getString("sns_id", null);
        Pair[] params = new Pair[4];
        // Only id and pw are URL-encoded; sns and sns_id are sent exactly as stored.
        params[0] = new Pair("id", id != null ? AppUtils.urlEncode(id) : null);
        params[1] = new Pair("pw", pw != null ? AppUtils.urlEncode(pw) : null);
        params[2] = new Pair("sns", sns);
        params[3] = new Pair("sns_id", snsId);
        JSONObject json = null;
        String response = new HttpRequest().postWithParams("https://api.closetapp.example/v1/member/login", MapsKt.mapOf(params));
        if (response != null) {
            json = AppUtils.toJsonObject(response);
        }
        if (json == null || !json.getBoolean("result")) {
            return null;
        }
        String token = json.getString("token");
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // authorized call already reads the new token. last_login records the wall-clock time of
        // this login.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("access_token", token);
        editor.putLong("last_login", System.currentTimeMillis());
        editor.apply();
        return token;
    }

    /**
     * Sent without a token. temp, gender and age may be null and go out with the same device
     * details as the campaign call. Never returns null: no response, or a null result from
     * toJsonArray, gives an empty list.
     */
    public final ArrayList<WeatherItem> getWeatherItems(Integer temp, String gender, Integer age) {
        JSONArray jsonArray;
        ArrayList<WeatherItem> weatherItems = new ArrayList<>();
        AppUtils2 deviceUtils = AppUtils2.INSTANCE;
        String advertising_id = deviceUtils.getAdvertisingId(App.getAppContext());
        String carrier = deviceUtils.getCarrier(App.getAppContext());
        String osv = Build.VERSION.RELEASE.replace(" ", "");
        String model = Build.MODEL.replace(" ", "");
        String brand = Build.BRAND.replace(" ", "");
        String response = new HttpRequest().getWithParams("https://api.closetapp.example/v1/home/weather-item-list", MapsKt.mapOf(new Pair("temp", temp), new Pair("gender", gender), new Pair("age", age), new Pair("adid", advertising_id), new Pair("carrier", carrier), new Pair("osv", osv), new Pair("model", model), new Pair("brand", brand)));
        if (response != null && (jsonArray = AppUtils.toJsonArray(response)) != null) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject itemObject = jsonArray.getJSONObject(i);
                    // id, name, image, item_keyword and weather_keyword are required and url is
                    // optional. The catch below drops only the entry that fails, so three good
                    // items and one bad one give a list of three.
                    WeatherItem weatherItem = new WeatherItem(Integer.valueOf(itemObject.getInt("id")), null, null, null, null, null);
                    weatherItem.name = itemObject.getString("name");
                    weatherItem.image = itemObject.getString("image");
                    if (!itemObject.isNull("url")) {
                        weatherItem.url = itemObject.getString("url");
                    }
                    weatherItem.item_keyword = itemObject.getInt("item_keyword");
                    weatherItem.weather_keyword = itemObject.getInt("weather_keyword");
                    weatherItems.add(weatherItem);
                } catch (Exception e) {
                    // Items that fail to parse are skipped.
                }
            }
        }
        return weatherItems;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        // The cast is erased, so the original exception is thrown unchanged. The RuntimeException
        // return type only lets callers write throw sneakyThrow(e), so the compiler sees that
        // branch end.
        throw (T) th;
    }
}
