/*
 * Loads a page of stores as Shop objects: invoke builds a fresh instance and runs invokeSuspend.
 * That method sends paging, user UUID, gender, age, category, style, an optional query and the
 * device language from the app context as GET parameters, then parses the JSON array reply. Each
 * entry is parsed within its own try, so a bad entry is skipped while the loop keeps going. A null
 * reply or an unparsable body gives an empty list. The body never suspends, so the list comes back
 * from the first call.
 */
package app.api;

import com.fenlatra.spick.App;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Shop;

@DebugMetadata(c = "com.fenlatra.spick.util.ApiClient$getMallList$2", f = "ApiClient.kt", l = {}, m = "invokeSuspend")
public final class MallListFetcher extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super ArrayList<Shop>>, Object> {
	public CoroutineScope scope;
	public final int page;
	public final String uuid;
	public final int gender;
	public final int age;
	public final int category;
	public final int style;
	public final String query;

	public MallListFetcher(int page, String uuid, int gender, int age, int category, int style, String query, Continuation completion) {
		super(2, completion);
		this.page = page;
		this.uuid = uuid;
		this.gender = gender;
		this.age = age;
		this.category = category;
		this.style = style;
		this.query = query;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		AppUtils.throwOnFailure(obj);
		ArrayList<Shop> results = new ArrayList<>();

		HttpRequest httpRequest = new HttpRequest();
		// The filter values are ints sent unchanged and only the query is URL-encoded. lan is
		// looked up on each request, so a language change applies to the next page.
		Map<String, Object> params = MapsKt.mapOf(
				new Pair<>("page", page),
				new Pair<>("uuid", uuid),
				new Pair<>("gender", gender),
				new Pair<>("age", age),
				new Pair<>("category", category),
				new Pair<>("style", style),
				new Pair<>("q", query != null ? AppUtils.urlEncode(query) : null),
				new Pair<>("lan", AppUtils2.INSTANCE.getLanguage(App.getAppContext()))
		);
		String json = httpRequest.getWithParams("https://api.example/v1/store/list", params);
		if (json != null) {
			JSONArray arr = AppUtils.toJsonArray(json);
			if (arr != null) {
				int i = 0;
				int l = arr.length();
				while (i < l) {
					try {
						JSONObject o = arr.getJSONObject(i);
						// id is the only required key; without it getInt throws and the entry is
						// dropped.
						Shop item = new Shop(o.getInt("id"));
						// Keys map onto fields as follows: sitename to address; site to phone;
						// thumbnail to email; category, age, gender and style to openHour,
						// closeHour, rating and reviewCount; pattern to logoUrl; hosting to
						// website; wdate to category; and like_id to distance. Absent or null keys
						// keep Shop's defaults, and a non-numeric value for an int field throws
						// and drops the entry.
						if (!o.isNull("name"))
							item.name = o.getString("name");
						if (!o.isNull("sitename"))
							item.address = o.getString("sitename");
						if (!o.isNull("site"))
							item.phone = o.getString("site");
						if (!o.isNull("thumbnail"))
							item.email = o.getString("thumbnail");
						if (!o.isNull("category"))
							item.openHour = o.getInt("category");
						if (!o.isNull("age"))
							item.closeHour = o.getInt("age");
						if (!o.isNull("gender"))
							item.rating = o.getInt("gender");
						if (!o.isNull("style"))
							item.reviewCount = o.getInt("style");
						if (!o.isNull("pattern"))
							item.logoUrl = o.getString("pattern");
						if (!o.isNull("hosting"))
							item.website = o.getString("hosting");
						if (!o.isNull("wdate"))
							item.category = o.getString("wdate");
						if (!o.isNull("like_id"))
							item.distance = o.getInt("like_id");
						results.add(item);
					} catch (Exception e) {
						// entries that fail to parse are skipped
					}
					// The increment sits outside the try, so a failing entry still advances the
					// index. Inside the try, after the throw point, it would be skipped and the
					// loop would retry the same entry forever.
					i++;
				}
			}
		}
		return results;
	}

	@Override
	public final Continuation<Unit> create(Object value, Continuation<?> completion) {
		// Each start gets its own copy of the filter arguments and its scope.
		MallListFetcher cont = new MallListFetcher(page, uuid, gender, age, category, style, query, completion);
		cont.scope = (CoroutineScope) value;
		return (Continuation<Unit>) (Continuation) cont;
	}

	@Override
	public final Object invoke(CoroutineScope scope, Continuation<? super ArrayList<Shop>> completion) {
		return ((MallListFetcher) (Object) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
	}
}
