/*
 * Loads a page of coordinated picks as ProductDetail objects: invoke creates a fresh instance and
 * runs invokeSuspend, which sends page, order, list size and an optional search query as GET
 * parameters and parses the JSON array reply. Each element is parsed inside its own try, so one
 * bad entry is dropped while the rest are kept. A null reply or an unparsable body gives an empty
 * list. Nothing in the body suspends, so the list is returned from the first call.
 */
package app.api;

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

import app.model.ProductDetail;

@DebugMetadata(c = "com.fenlatra.spick.util.ApiClient$getCoordiPickList$2", f = "ApiClient.kt", l = {}, m = "invokeSuspend")
public final class CoordiPickListFetcher extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super ArrayList<ProductDetail>>, Object> {
	public CoroutineScope scope;
	public final int page;
	public final int order;
	public final int listNum;
	public final String query;

	public CoordiPickListFetcher(int page, int order, int listNum, String query, Continuation completion) {
		super(2, completion);
		this.page = page;
		this.order = order;
		this.listNum = listNum;
		this.query = query;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		AppUtils.throwOnFailure(obj);
		ArrayList<ProductDetail> results = new ArrayList<>();

		HttpRequest httpRequest = new HttpRequest();
		// Only the query is URL-encoded; when it is null the q entry is still in the map, with a
		// null value.
		Map<String, Object> params = MapsKt.mapOf(
				new Pair<>("page", page),
				new Pair<>("order", order),
				new Pair<>("list_num", listNum),
				new Pair<>("q", query != null ? AppUtils.urlEncode(query) : null)
		);
		String response = httpRequest.getWithParams("https://api.example/v1/home/coordipick-list", params);
		JSONArray json = response != null ? AppUtils.toJsonArray(response) : null;
		if (json != null) {
			int length = json.length();
			for (int i = 0; i < length; i++) {
				try {
					JSONObject o = json.getJSONObject(i);
					// id and title are required: getInt or getString throws when either is absent,
					// and that entry is skipped. The other constructor slots start as null or 0
					// and are filled from optional keys below.
					ProductDetail item = new ProductDetail(o.getInt("id"), o.getString("title"), null, null, null, null, null, null, null, 0, 0, null, null);
					// Keys map onto fields as follows: content to brand; pic0 through pic4 to
					// imageUrl, thumbnailUrl, category, color and size; wdate to material;
					// like_count to price; and like_id to stock.
					if (!o.isNull("content")) {
						item.brand = o.getString("content");
					}
					if (!o.isNull("pic0")) {
						item.imageUrl = o.getString("pic0");
					}
					if (!o.isNull("pic1")) {
						item.thumbnailUrl = o.getString("pic1");
					}
					if (!o.isNull("pic2")) {
						item.category = o.getString("pic2");
					}
					if (!o.isNull("pic3")) {
						item.color = o.getString("pic3");
					}
					if (!o.isNull("pic4")) {
						item.size = o.getString("pic4");
					}
					if (!o.isNull("wdate")) {
						item.material = o.getString("wdate");
					}
					if (!o.isNull("like_count")) {
						item.price = o.getInt("like_count");
					}
					if (!o.isNull("like_id")) {
						item.stock = o.getInt("like_id");
					}
					results.add(item);
				} catch (Exception e) {
					// entries that fail to parse are skipped
				}
			}
		}
		return results;
	}

	@Override
	public final Continuation<Unit> create(Object value, Continuation<?> completion) {
		// A new instance per start keeps page, order, list size and query fixed for that run and
		// stores its scope.
		CoordiPickListFetcher cont = new CoordiPickListFetcher(page, order, listNum, query, completion);
		cont.scope = (CoroutineScope) value;
		return (Continuation<Unit>) (Continuation) cont;
	}

	@Override
	public final Object invoke(CoroutineScope scope, Continuation<? super ArrayList<ProductDetail>> completion) {
		return ((CoordiPickListFetcher) (Object) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
	}
}
