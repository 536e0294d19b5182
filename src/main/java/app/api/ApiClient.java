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
    public static final ApiClient instance = new ApiClient();

    public final JSONObject getAuthorized(String str, Map<String, ? extends Object> map) {
        try {
            String str2 = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString("access_token", null);
            if (str2 == null) {
                return null;
            }
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.addHeader("access-token", str2);
            String withParams$default = httpRequest.getWithParams(str, map);
            JSONObject jsonObject = withParams$default != null ? AppUtils.toJsonObject(withParams$default) : null;
            if (jsonObject != null && !jsonObject.isNull("result") && !jsonObject.getBoolean("result") && jsonObject.getInt("error_code") == 401) {
                // On 401, log in again and retry once with the new token.
                String newToken = instance.loginWithStoredCredentials();
                if (newToken != null) {
                    httpRequest.addHeader("access-token", newToken);
                    String retried = httpRequest.getWithParams(str, map);
                    return retried != null ? AppUtils.toJsonObject(retried) : null;
                }
            }
            return jsonObject;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final ArrayList<Outfit> getClosetCategories(String str) {
        try {
            String str2;
            if (str == null || str.length() == 0) {
                str2 = "https://api.closetapp.example/v1/closet/mycategory-list";
            } else {
                str2 = "https://api.closetapp.example/v1/closet/category-list";
            }
            Map<String, String> mapSingletonMap = Collections.singletonMap("post_uuid", str);
            JSONObject jSONObjectNull = getAuthorized(str2, mapSingletonMap);
            if (jSONObjectNull == null) {
                return null;
            }
            ArrayList<Outfit> arrayList = new ArrayList<>();
            JSONArray jSONArray = jSONObjectNull.getJSONArray("data");
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                Outfit outfit = new Outfit(jSONObject.getInt("id"), jSONObject.getString("name"), jSONObject.getInt("rank"), null, 8);
                JSONArray jSONArray2 = jSONObject.getJSONArray("outfits");
                int length2 = jSONArray2.length();
                for (int i2 = 0; i2 < length2; i2++) {
                    JSONObject jSONObject2 = jSONArray2.getJSONObject(i2);
                    outfit.outfits.add(new ClosetOutfit(jSONObject2.getInt("id"), jSONObject2.getInt("closet_category_id"), jSONObject2.getString("pic"), jSONObject2.getInt("color"), jSONObject2.getString("size"), jSONObject2.getString("purchase_place"), jSONObject2.getString("brand"), jSONObject2.getString("cost"), jSONObject2.getString("purchase_date"), jSONObject2.getInt("worn"), jSONObject2.getInt("open"), jSONObject2.getString("wdate")));
                }
                arrayList.add(outfit);
            }
            return arrayList;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final ArrayList<Product> getFeedList(int i, int i2, String str) {
        try {
            Map mapB = MapsKt.mapOf(new Pair("page", Integer.valueOf(i)), new Pair("order", Integer.valueOf(i2)), new Pair("post_uuid", str));
            JSONObject jSONObjectNull = instance.getAuthorized("https://api.closetapp.example/v1/feed/list", mapB);
            if (jSONObjectNull == null) {
                return null;
            }
            ArrayList<Product> arrayList = new ArrayList<>();
            JSONArray jSONArray = jSONObjectNull.getJSONArray("data");
            int length = jSONArray.length();
            for (int i3 = 0; i3 < length; i3++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i3);
                Product product = new Product(jSONObject.getInt("id"), jSONObject.getString("member_uuid"), jSONObject.getString("pic"), null, 0, null, null, 0, 0, null, null, 0, 0, null, 0, 32760);
                if (!jSONObject.isNull("content")) {
                    product.imageUrl = jSONObject.getString("content");
                }
                if (!jSONObject.isNull("open")) {
                    product.thumbnailUrl = jSONObject.getInt("open");
                }
                if (!jSONObject.isNull("sdate")) {
                    product.category = jSONObject.getString("sdate");
                }
                if (!jSONObject.isNull("wdate")) {
                    product.color = jSONObject.getString("wdate");
                }
                if (!jSONObject.isNull("like_count")) {
                    product.price = jSONObject.getInt("like_count");
                }
                if (!jSONObject.isNull("reply_count")) {
                    product.stock = jSONObject.getInt("reply_count");
                }
                if (!jSONObject.isNull("nickname")) {
                    product.size = jSONObject.getString("nickname");
                }
                if (!jSONObject.isNull("profile_pic")) {
                    product.material = jSONObject.getString("profile_pic");
                }
                if (!jSONObject.isNull("age")) {
                    product.description = jSONObject.getInt("age");
                }
                if (!jSONObject.isNull("like_id")) {
                    product.rating = jSONObject.getInt("like_id");
                }
                if (!jSONObject.isNull("friend_uuid")) {
                    product.sku = jSONObject.getString("friend_uuid");
                }
                if (!jSONObject.isNull("count")) {
                    product.reviewCount = jSONObject.getInt("count");
                }
                arrayList.add(product);
            }
            return arrayList;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final JSONObject postAuthorized(String str, Map<String, ? extends Object> map) {
        try {
            String str2 = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString("access_token", null);
            if (str2 == null) {
                return null;
            }
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.addHeader("access-token", str2);
            String withParams$default = httpRequest.postWithParams(str, map);
            JSONObject jsonObject = withParams$default != null ? AppUtils.toJsonObject(withParams$default) : null;
            if (jsonObject != null && !jsonObject.isNull("result") && !jsonObject.getBoolean("result") && jsonObject.getInt("error_code") == 401) {
                // On 401, log in again and retry once with the new token.
                String newToken = instance.loginWithStoredCredentials();
                if (newToken != null) {
                    httpRequest.addHeader("access-token", newToken);
                    String retried = httpRequest.postWithParams(str, map);
                    return retried != null ? AppUtils.toJsonObject(retried) : null;
                }
            }
            return jsonObject;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final JSONObject postBodyAuthorized(String str, String str2) {
        try {
            String str3 = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString("access_token", null);
            if (str3 == null) {
                return null;
            }
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.addHeader("access-token", str3);
            String post$default = httpRequest.post(str, str2);
            JSONObject jsonObject = post$default != null ? AppUtils.toJsonObject(post$default) : null;
            if (jsonObject != null && !jsonObject.isNull("result") && !jsonObject.getBoolean("result") && jsonObject.getInt("error_code") == 401) {
                // On 401, log in again and retry once with the new token.
                String newToken = instance.loginWithStoredCredentials();
                if (newToken != null) {
                    httpRequest.addHeader("access-token", newToken);
                    String retried = httpRequest.post(str, str2);
                    return retried != null ? AppUtils.toJsonObject(retried) : null;
                }
            }
            return jsonObject;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final void sendCampaignImpression(ItemSummary itemSummary) {
        HttpRequest httpRequest = new HttpRequest();
        AppUtils2 deviceUtils = AppUtils2.INSTANCE;
        String advertising_id = deviceUtils.getAdvertisingId(App.getAppContext());
        String carrier = deviceUtils.getCarrier(App.getAppContext());
        String str = Build.VERSION.RELEASE;
        String osv = str.replace(" ", "");
        String str2 = Build.MODEL;
        String strReplace = str2.replace(" ", "");
        String str3 = Build.BRAND;
        String brand = str3.replace(" ", "");
        Pair[] fVarArr = new Pair[6];
        fVarArr[0] = new Pair("campaign_id", itemSummary.id);
        fVarArr[1] = new Pair("adid", advertising_id);
        fVarArr[2] = new Pair("carrier", carrier);
        fVarArr[3] = new Pair("osv", osv);
        fVarArr[4] = new Pair("model", strReplace);
        fVarArr[5] = new Pair("brand", brand);
        httpRequest.getWithParams("https://api.closetapp.example/v1/store/campaign-imp", MapsKt.mapOf(fVarArr));
    }

    public final String loginWithStoredCredentials() throws JSONException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        String string = preferences.getString("id", null);
        String string2 = AppUtils2.INSTANCE.decryptPassword(preferences.getString("pw", null));
        String string3 = preferences.getString("sns", null);
        String string4 = preferences.getString("sns_id", null);
        Pair[] fVarArr = new Pair[4];
        String strEncode = string != null ? AppUtils.urlEncode(string) : null;
        Pair fVar = new Pair("id", strEncode);
        String strEncode2 = string2 != null ? AppUtils.urlEncode(string2) : null;
        Pair fVar2 = new Pair("pw", strEncode2);
        fVarArr[0] = fVar;
        fVarArr[1] = fVar2;
        fVarArr[2] = new Pair("sns", string3);
        fVarArr[3] = new Pair("sns_id", string4);
        JSONObject jSONObjectNull = null;
        Map mapB = MapsKt.mapOf(fVarArr);
        String strPostWithParams$default = new HttpRequest().postWithParams("https://api.closetapp.example/v1/member/login", mapB);
        if (strPostWithParams$default != null) {
            jSONObjectNull = AppUtils.toJsonObject(strPostWithParams$default);
        }
        if (jSONObjectNull == null || !jSONObjectNull.getBoolean("result")) {
            return null;
        }
        String string5 = jSONObjectNull.getString("token");
        SharedPreferences.Editor editorEdit = preferences.edit();
        editorEdit.putString("access_token", string5);
        editorEdit.putLong("last_login", System.currentTimeMillis());
        editorEdit.apply();
        return string5;
    }

    public final ArrayList<WeatherItem> getWeatherItems(Integer num, String str, Integer num2) {
        JSONArray jsonArray;
        ArrayList<WeatherItem> arrayList = new ArrayList<>();
        AppUtils2 deviceUtils = AppUtils2.INSTANCE;
        String advertising_id = deviceUtils.getAdvertisingId(App.getAppContext());
        String carrier = deviceUtils.getCarrier(App.getAppContext());
        String str2 = Build.VERSION.RELEASE;
        String osv = str2.replace(" ", "");
        String str3 = Build.MODEL;
        String strReplace = str3.replace(" ", "");
        String str4 = Build.BRAND;
        String brand = str4.replace(" ", "");
        String it = new HttpRequest().getWithParams("https://api.closetapp.example/v1/home/weather-item-list", MapsKt.mapOf(new Pair("temp", num), new Pair("gender", str), new Pair("age", num2), new Pair("adid", advertising_id), new Pair("carrier", carrier), new Pair("osv", osv), new Pair("model", strReplace), new Pair("brand", brand)));
        if (it != null && (jsonArray = AppUtils.toJsonArray(it)) != null) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jSONObject = jsonArray.getJSONObject(i);
                    WeatherItem weatherItem = new WeatherItem(Integer.valueOf(jSONObject.getInt("id")), null, null, null, null, null);
                    weatherItem.name = jSONObject.getString("name");
                    weatherItem.image = jSONObject.getString("image");
                    if (!jSONObject.isNull("url")) {
                        weatherItem.url = jSONObject.getString("url");
                    }
                    weatherItem.item_keyword = jSONObject.getInt("item_keyword");
                    weatherItem.weather_keyword = jSONObject.getInt("weather_keyword");
                    arrayList.add(weatherItem);
                } catch (Exception e) {
                    // Items that fail to parse are skipped.
                }
            }
        }
        return arrayList;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
