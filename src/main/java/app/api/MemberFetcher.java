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
    public CoroutineScope p$;
    public final String $postUuid;

    public MemberFetcher(String str, Continuation dVar) {
        super(2, dVar);
        this.$postUuid = str;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> dVar) {
        final MemberFetcher memberFetcher = new MemberFetcher(this.$postUuid, dVar);
        memberFetcher.p$ = (CoroutineScope) obj;
        return (Continuation) memberFetcher;
    }

    @Override
    public final Object invoke(CoroutineScope vVar, Continuation<? super Coupon> dVar) {
        return ((MemberFetcher) (Object) create(vVar, dVar)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Coupon coupon;
        AppUtils.throwOnFailure(obj);
        final Map mapSingletonMap = Collections.singletonMap("post_uuid", this.$postUuid);
        final JSONObject jSONObjectNull = ApiClient.instance.getAuthorized("https://api.closetapp.example/v1/member/member", mapSingletonMap);
        if (jSONObjectNull != null) {
            try {
                String string = jSONObjectNull.getString("uuid");
                String string2 = jSONObjectNull.getString("id");
                coupon = new Coupon(string, string2, null, null, null, 0, null, 0, 0, null, 1020);
            } catch (Exception e) {
                return null;
            }
            try {
                if (!jSONObjectNull.isNull("nickname")) {
                    coupon.title = jSONObjectNull.getString("nickname");
                }
                if (!jSONObjectNull.isNull("intro")) {
                    coupon.description = jSONObjectNull.getString("intro");
                }
                if (!jSONObjectNull.isNull("gender")) {
                    jSONObjectNull.getString("gender");
                }
                if (!jSONObjectNull.isNull("age")) {
                    jSONObjectNull.getInt("age");
                }
                if (!jSONObjectNull.isNull("pic")) {
                    coupon.expiry = jSONObjectNull.getString("pic");
                }
                if (!jSONObjectNull.isNull("following_count")) {
                    coupon.discountPercent = jSONObjectNull.getInt("following_count");
                }
                if (!jSONObjectNull.isNull("follower_count")) {
                    coupon.minPurchase = jSONObjectNull.getInt("follower_count");
                }
                if (!jSONObjectNull.isNull("friend_uuid")) {
                    coupon.terms = jSONObjectNull.getString("friend_uuid");
                }
                return coupon;
            } catch (Exception e) {
                return coupon;
            }
        }
        return null;
    }
}
