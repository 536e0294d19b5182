/*
 * Loads one page of follow relations as Banner objects through the shared ApiClient's authorized
 * GET, sending the follower value and a post UUID. The reply must be an object whose data array
 * holds the entries; a null reply yields an empty list. Unlike the per-entry skipping in the pick
 * and store fetchers, a missing data key, or any entry lacking idx, member_uuid, friend_uuid or
 * nickname, aborts the whole call through sneakyThrow.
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

import app.model.Banner;

@DebugMetadata(c = "com.fenlatra.spick.util.ApiClient$getFollowList$2", f = "ApiClient.kt", l = {}, m = "invokeSuspend")
public final class FollowListFetcher extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super ArrayList<Banner>>, Object> {
	public CoroutineScope scope;
	public final int follower;
	public final String postUuid;

	public FollowListFetcher(int follower, String postUuid, Continuation completion) {
		super(2, completion);
		this.follower = follower;
		this.postUuid = postUuid;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		try {
			AppUtils.throwOnFailure(obj);
			ArrayList<Banner> results = new ArrayList<>();

			Map<String, Object> params = MapsKt.mapOf(
					new Pair<>("follower", follower),
					new Pair<>("post_uuid", postUuid)
			);
			JSONObject json = ApiClient.instance.getAuthorized("https://api.example/v1/member/follow", params);
			if (json != null) {
				JSONArray arr = json.getJSONArray("data");
				int i = 0;
				int l = arr.length();
				while (i < l) {
					JSONObject o = arr.getJSONObject(i);
					// The four required keys feed the constructor; the remaining arguments are
					// fixed defaults, which optional keys overwrite below.
					Banner item = new Banner(
							o.getInt("idx"), o.getString("member_uuid"),
							o.getString("friend_uuid"), o.getString("nickname"), null, null, false, 112);

					// pic fills caption, intro fills badge and following sets visible; absent or
					// null keys keep the constructor defaults.
					if (!o.isNull("pic")) {
						item.caption = o.getString("pic");
					}
					if (!o.isNull("intro")) {
						item.badge = o.getString("intro");
					}
					if (!o.isNull("following")) {
						item.visible = o.getBoolean("following");
					}
					results.add(item);
					i++;
				}
			}

			return results;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final Continuation<Unit> create(Object value, Continuation<?> completion) {
		// Each start gets its own instance holding the same follower and post UUID, plus its
		// scope.
		FollowListFetcher cont = new FollowListFetcher(follower, postUuid, completion);
		cont.scope = (CoroutineScope) value;
		return (Continuation<Unit>) (Continuation) cont;
	}

	@Override
	public final Object invoke(CoroutineScope scope, Continuation<? super ArrayList<Banner>> completion) {
		return ((FollowListFetcher) (Object) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
	}

	// rethrows checked JSON exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
