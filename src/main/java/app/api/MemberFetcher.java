/*
 * Coroutine body that fetches a member profile for a post uuid through ApiClient.getAuthorized and
 * packs it into a Coupon. create makes a fresh instance carrying the same postUuid and the given
 * scope, and invoke chains create and invokeSuspend. invokeSuspend makes the blocking request on
 * whatever thread runs the coroutine, with no suspension point. The result is null when the
 * request yields nothing or the required fields are missing; otherwise it is a Coupon with as many
 * optional fields as were parsed.
 */
package app.api;

import app.model.Coupon;

import java.util.Collections;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONObject;

@DebugMetadata(c = "com.fenlatra.spick.util.ApiClient$getMember$2", f = "ApiClient.kt", l = {}, m = "invokeSuspend")
public final class MemberFetcher extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Coupon>, Object> {
    public CoroutineScope scope;
    // Sent as post_uuid. A null value is accepted by singletonMap and passed on unchanged.
    public final String postUuid;

    public MemberFetcher(String postUuid, Continuation completion) {
        super(2, completion);
        this.postUuid = postUuid;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // Each start gets its own instance, and the scope is stored on that instance rather than
        // on this one.
        final MemberFetcher memberFetcher = new MemberFetcher(this.postUuid, completion);
        memberFetcher.scope = (CoroutineScope) value;
        return (Continuation) memberFetcher;
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Coupon> completion) {
        return ((MemberFetcher) (Object) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Coupon member;
        AppUtils.throwOnFailure(obj);
        final Map params = Collections.singletonMap("post_uuid", this.postUuid);
        final JSONObject json = ApiClient.instance.getAuthorized("https://api.closetapp.example/v1/member/member", params);
        if (json != null) {
            try {
                // uuid and id are required: if either is missing or not readable, the result is
                // null.
                String uuid = json.getString("uuid");
                String id = json.getString("id");
                member = new Coupon(uuid, id, null, null, null, 0, null, 0, 0, null, 1020);
            } catch (Exception e) {
                return null;
            }
            // Optional fields are copied one by one. A failure part way returns the member with
            // the fields read so far; for example, a bad following_count leaves nickname, intro
            // and pic set but both counts at their constructor values.
            try {
                if (!json.isNull("nickname")) {
                    member.title = json.getString("nickname");
                }
                if (!json.isNull("intro")) {
                    member.description = json.getString("intro");
                }
                if (!json.isNull("gender")) {
                    json.getString("gender");
                }
                if (!json.isNull("age")) {
                    json.getInt("age");
                }
                if (!json.isNull("pic")) {
                    member.expiry = json.getString("pic");
                }
                if (!json.isNull("following_count")) {
                    member.discountPercent = json.getInt("following_count");
                }
                if (!json.isNull("follower_count")) {
                    member.minPurchase = json.getInt("follower_count");
                }
                if (!json.isNull("friend_uuid")) {
                    member.terms = json.getString("friend_uuid");
                }
                return member;
            } catch (Exception e) {
                return member;
            }
        }
        return null;
    }
}
