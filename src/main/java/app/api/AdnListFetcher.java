/*
 * Fetches a list of ad entries for a coroutine: invoke builds a fresh instance through create,
 * then runs invokeSuspend once, which picks one of three request URLs, appends the stored gender
 * preference, issues a GET and maps each element of the returned JSON array into an ItemDetail.
 * Nothing in the body suspends, so one call returns the finished list. Any exception in the body,
 * including a JSONException from a single malformed entry, leaves through sneakyThrow and fails
 * the whole fetch instead of skipping that entry.
 */
package app.api;

import androidx.preference.PreferenceManager;

import com.fenlatra.spick.App;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.ItemDetail;

@DebugMetadata(c = "com.fenlatra.spick.util.ApiClient$getAdnList$2", f = "ApiClient.kt", l = {}, m = "invokeSuspend")
public final class AdnListFetcher extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super ArrayList<ItemDetail>>, Object> {
	public CoroutineScope scope;
	public final String adnId;
	public final String searchKeyword;

	public AdnListFetcher(String adnId, String searchKeyword, Continuation completion) {
		super(2, completion);
		this.adnId = adnId;
		this.searchKeyword = searchKeyword;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		try {
			AppUtils.throwOnFailure(obj);
			// Gender comes from the default shared preferences and falls back to "F" when none is
			// stored; it is appended to every URL variant.
			String gender = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString("gender", "F");
			ArrayList<ItemDetail> results = new ArrayList<>();

			HttpRequest httpRequest = new HttpRequest();
			StringBuilder urlBuilder;
			// A non-empty adnId wins over the keyword, so adnId "7" with keyword "coat" still
			// requests by id. With adnId null or empty, a null or empty keyword requests the plain
			// gender list, while "coat" requests the search endpoint with the keyword URL-encoded.
			// Each variant ends in the gender key, so the value appended below completes it.
			if (adnId != null && adnId.length() != 0) {
				urlBuilder = new StringBuilder()
						.append("https://ads.example/adn_app_jsonp.ad?id=")
						.append(adnId).append("&gender=");
			} else if (searchKeyword == null || searchKeyword.length() == 0) {
				urlBuilder = new StringBuilder()
						.append("https://ads.example/adn_app_jsonp.ad?gender=");
			} else {
				urlBuilder = new StringBuilder()
						.append("https://ads.example/adn_app_search_jsonp.ad?k=")
						.append(AppUtils.urlEncode(searchKeyword))
						.append("&gender=");
			}

			String response = httpRequest.get(urlBuilder.append(gender).toString());
			// A null response, or a body that does not parse as an array, yields an empty list
			// rather than an error.
			if (response != null) {
				JSONArray json = AppUtils.toJsonArray(response);
				if (json != null) {
					int length = json.length();
					for (int i = 0; i < length; i++) {
						JSONObject o = json.getJSONObject(i);
						ItemDetail item = new ItemDetail();

						if (!o.isNull("adn_id")) {
							o.getString("adn_id");
						}
						if (!o.isNull("affiliate_id")) {
							item.code = o.getInt("affiliate_id");
						}
						if (!o.isNull("shop_host")) {
							item.title = o.getString("shop_host");
						}
						if (!o.isNull("pattern_str")) {
							item.subtitle = o.getString("pattern_str");
						}
						if (!o.isNull("subject")) {
							item.description = o.getString("subject");
						}
						if (!o.isNull("price")) {
							o.getInt("price");
						}
						if (!o.isNull("sale_price")) {
							// sale_price fills count and link fills label; absent or JSON-null
							// keys leave the ItemDetail defaults in place.
							item.count = o.getInt("sale_price");
						}
						if (!o.isNull("link")) {
							item.label = o.getString("link");
						}
						if (!o.isNull("img")) {
							item.imageUrl = o.getString("img");
						}
						results.add(item);
					}
				}
			}
			return results;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final Continuation<Unit> create(Object value, Continuation<?> completion) {
		// create copies the captured arguments into a new instance, so each coroutine start gets
		// its own state, and records the scope it runs in.
		AdnListFetcher cont = new AdnListFetcher(adnId, searchKeyword, completion);
		cont.scope = (CoroutineScope) value;
		return (Continuation<Unit>) (Continuation) cont;
	}

	@Override
	public final Object invoke(CoroutineScope scope, Continuation<? super ArrayList<ItemDetail>> completion) {
		return ((AdnListFetcher) (Object) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
	}

	// rethrows checked JSON exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable passes the compiler's checked-exception rules
		// unchanged; the RuntimeException return type only lets callers write throw
		// sneakyThrow(...) so the compiler sees that branch end.
		throw (T) thrown;
	}
}
