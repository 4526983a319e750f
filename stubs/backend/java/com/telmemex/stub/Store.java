// Stand-in for the app's backend, for local runs and tests only (a replacement, not the real service):
// the in-memory state and the rules behind each endpoint of the app's rest/Api.kt.
package com.telmemex.stub;

import static com.telmemex.stub.Backend.obj;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telmemex.stub.Model.Comment;
import com.telmemex.stub.Model.Env;
import com.telmemex.stub.Model.Goods;
import com.telmemex.stub.Model.Kind;
import com.telmemex.stub.Model.Moment;
import com.telmemex.stub.Model.Post;
import com.telmemex.stub.Model.Seed;
import com.telmemex.stub.Model.Shop;
import com.telmemex.stub.Model.User;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

final class Store {
    /** Endpoints that sign in or out: a stale token sent along with them is ignored, not refused. */
    private static final Set<String> OPEN = Set.of("POST common/v1/validate_code", "POST client/v1/user",
            "POST client/v1/token", "DELETE client/v1/token", "POST client/v1/third_party/weixin",
            "POST client/v1/third_party/alipay", "GET client/v1/third_party/weixin", "GET client/v1/third_party/alipay");
    /** Body keys of Merchant.update; each lands in the Merchant field of the same name in camelCase. */
    private static final List<String> MERCHANT_KEYS = List.of("name", "logo", "address", "longitude", "latitude",
            "detailed_address", "director_name", "director_mobile", "start_time", "end_time", "operating_contents");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Replies shown inside a comment, and comments shown inside a moment. */
    private static final int PREVIEW = 3;
    private static final Comparator<Comment> NEWEST = Comparator.comparingLong((Comment c) -> c.seq).reversed();

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Shop> shops = new LinkedHashMap<>();
    private final Map<String, Moment> moments = new LinkedHashMap<>();
    private final Map<String, Goods> goods = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    /** Follow edges {follower, followed}, oldest first. */
    private final List<String[]> follows = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String> issuedCodes = new HashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Seed seed;
    private long nextId = 100;
    private long nextSeq;

    /** A fresh state from the seed, with "{host}" replaced by host. */
    Store(String host) {
        try (InputStream in = Store.class.getResourceAsStream("/backend-seed.json")) {
            if (in == null) {
                throw new IllegalStateException("classpath resource /backend-seed.json is missing");
            }
            seed = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{host}", host), Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        seed.users.forEach(u -> users.put(u.userId, u));
        seed.merchants.forEach(s -> shops.put(s.business.businessId, s));
        for (Moment m : seed.moments) {
            m.image = media(m.image, false);
            m.video = media(m.video, true);
            m.seq = nextSeq++;
            moments.put(m.momentsId, m);
        }
        for (Goods g : seed.goods) {
            g.seq = nextSeq++;
            goods.put(g.goodAdvicePressId, g);
        }
    }

    JsonObject ossOption() {
        return seed.init.getAsJsonObject("ossOption");
    }

    String codeFor(String mobile) {
        return issuedCodes.get(mobile);
    }

    void expireTokens() {
        tokens.clear();
    }

    List<JsonObject> reports() {
        return reports.stream().map(JsonObject::deepCopy).toList();
    }

    String addUser(String mobile, String password, String nickName) {
        if (mobile != null && byMobile(mobile) != null) {
            throw new IllegalArgumentException("mobile already registered: " + mobile);
        }
        return newUser(mobile == null ? "" : mobile, password, nickName).userId;
    }

    /** Checks the token, then runs the endpoint; commands (state changes without an answer) answer {}. */
    JsonElement handle(Req r) {
        String key = r.method + " " + r.path;
        if (r.token != null && !OPEN.contains(key)) {
            r.user = users.get(tokens.get(r.token));
            refuse(401, r.user == null, "token expired, please sign in again");
        }
        switch (key) {
            case "POST common/v1/validate_code" -> sendCode(r.need("mobile"));
            case "DELETE client/v1/token" -> tokens.remove(r.need("token"));
            case "PUT client/v1/third_party/weixin" -> bind(r, true);
            case "PUT client/v1/third_party/alipay" -> bind(r, false);
            case "PUT client/v1/user" -> updateUser(r);
            case "PATCH client/v1/user/head_image" -> me(r).headImage = r.need("head_image");
            case "PATCH client/v1/user/mobile" -> changeMobile(r);
            case "PATCH client/v1/user/password" -> changePassword(r);
            case "PUT client/v1/user/im_push_setting" -> updatePushSettings(r);
            case "POST client/v1/certify" -> certify(r);
            case "POST client/v1/follow" -> follow(r);
            case "DELETE client/v1/follow" -> unfollow(me(r).userId, user(r.need("user_id")).userId, "not following");
            case "DELETE client/v1/fans" -> unfollow(user(r.need("user_id")).userId, me(r).userId, "not a fan");
            case "POST client/v1/blacklist" -> block(r);
            case "DELETE client/v1/blacklist" ->
                    refuse(!me(r).blocked.remove(r.need("black_user_id")), "that user is not blocked");
            case "DELETE client/v1/moments" -> deletePost(r, Kind.MOMENT);
            case "PUT client/v1/moments/status" -> doneMoment(r);
            case "PUT client/v1/moments/top_score" -> topScore(r);
            case "POST client/v1/moments/like" -> like(me(r), post(r, Kind.MOMENT).likes, true);
            case "DELETE client/v1/moments/like" -> like(me(r), post(r, Kind.MOMENT).likes, false);
            case "DELETE client/v1/unlike/moments" -> me(r).unliked.add(post(r, Kind.MOMENT).id());
            case "DELETE client/v1/moments/comment" -> deleteComment(r);
            case "POST client/v1/moments/comment/like" ->
                    like(me(r), comment(Kind.MOMENT, r.need("moments_comment_id")).likes, true);
            case "DELETE client/v1/moments/comment/like" ->
                    like(me(r), comment(Kind.MOMENT, r.need("moments_comment_id")).likes, false);
            case "DELETE client/v1/good_advice_press" -> deletePost(r, Kind.GOODS);
            case "POST client/v1/good_advice_press/like" -> like(me(r), post(r, Kind.GOODS).likes, true);
            case "DELETE client/v1/good_advice_press/like" -> like(me(r), post(r, Kind.GOODS).likes, false);
            case "DELETE client/v1/unlike/good_advice_press" -> me(r).unliked.add(post(r, Kind.GOODS).id());
            case "PUT client/v1/business" -> editMerchant(r);
            case "POST client/v1/business/env" -> replaceEnv(r);
            case "POST client/v1/report" -> report(r);
            default -> {
                return query(r, key);
            }
        }
        return new JsonObject();
    }

    private JsonElement query(Req r, String key) {
        return switch (key) {
            case "POST client/v1/user" -> register(r);
            case "POST client/v1/token" -> signIn(login(r));
            case "POST client/v1/third_party/weixin" -> signIn(thirdParty(r.need("code"), true));
            case "POST client/v1/third_party/alipay" -> signIn(thirdParty(r.need("code"), false));
            case "GET client/v1/third_party/weixin" -> obj("appId", "stub-weixin", "scope", "snsapi_userinfo");
            case "GET client/v1/third_party/alipay" ->
                    obj("info", "apiname=com.alipay.account.auth&app_id=stub-alipay&scope=kuaijie&target_id=" + hex());
            case "GET client/v1/user" -> userView(me(r), r.user);
            case "GET client/v1/user/list" -> page(r, users.values().stream()
                    .filter(u -> contains(u.nickName, r.arg("nick_name"))), u -> userView(u, r.user));
            case "GET client/v1/user/im_push_setting" -> {
                JsonObject settings = new JsonObject();
                me(r).push.forEach((name, on) -> settings.addProperty(camel(name), on));
                yield settings;
            }
            case "GET client/v1/certify/info" ->
                    obj("certName", me(r).certName, "certNo", r.user.certNo, "status", r.user.certStatus);
            case "GET common/v1/im/info" ->
                    gson.fromJson(seed.im.toString().replace("{userId}", me(r).userId), JsonObject.class);
            case "GET client/v1/init" -> seed.init;
            case "GET client/v1/moments/type" -> whole(seed.momentTypes);
            case "GET client/v1/good_advice_press/type" -> whole(seed.goodsTypes);
            case "GET client/v1/banner" -> seed.banners.has(r.need("group")) ? seed.banners.get(r.arg("group")) : new JsonArray();
            case "GET client/v1/follow" -> people(r, true);
            case "GET client/v1/fans" -> people(r, false);
            case "GET client/v1/blacklist" -> {
                JsonArray rows = new JsonArray();
                me(r).blocked.forEach(id -> rows.add(userView(users.get(id), r.user)));
                yield obj("blackUserInfo", rows);
            }
            case "GET client/v1/moments" -> feed(r, Kind.MOMENT, moments, m -> match(m.momentsTypeId,
                    r.arg("moments_type_id")) && match(m.isBusiness, r.arg("is_business")));
            case "POST client/v1/moments" -> postMoment(r);
            case "GET client/v1/moments/comment" -> listComments(r, Kind.MOMENT);
            case "POST client/v1/moments/comment" -> postComment(r, Kind.MOMENT);
            case "GET client/v1/good_advice_press" -> feed(r, Kind.GOODS, goods, g -> match(g.goodAdvicePressTypeId,
                    r.arg("good_advice_press_type_id")) && match(g.businessId, r.arg("business_id")));
            case "GET client/v1/good_advice_press/comment" -> listComments(r, Kind.GOODS);
            case "POST client/v1/good_advice_press/comment" -> postComment(r, Kind.GOODS);
            case "POST client/v1/business" -> applyMerchant(r);
            case "GET client/v1/business" -> listMerchants(r);
            case "GET client/v1/business/env" -> whole(gson.toJsonTree(shop(r.need("business_id")).env).getAsJsonArray());
            default -> byId(r, key);
        };
    }

    private JsonElement byId(Req r, String key) {
        String id = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (key.equals("GET client/v1/user/" + id)) {
            return userView(user(id), r.user);
        }
        if (key.equals("GET client/v1/business/" + id)) {
            Shop shop = shop(id);
            return obj("business", gson.toJsonTree(shop.business), "env", gson.toJsonTree(shop.env),
                    "defaultBusinessEnvImage", seed.defaultBusinessEnvImage);
        }
        throw new ApiError(404, "no such endpoint: " + key);
    }

    // ----- accounts

    private void sendCode(String mobile) {
        refuse(!mobile.matches("\\d{5,15}"), "invalid mobile number");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        pendingCodes.put(mobile, code);
        issuedCodes.put(mobile, code);
    }

    /** A code is good once, for the mobile it was sent to. */
    private void useCode(String mobile, String code) {
        refuse(code == null || !code.equals(pendingCodes.get(mobile)), "wrong validate code");
        pendingCodes.remove(mobile);
    }

    private JsonElement register(Req r) {
        refuse(!"mobile_validate_code".equals(r.arg("mode")), "unsupported registration mode");
        String mobile = r.need("mobile");
        String password = r.need("password");
        refuse(byMobile(mobile) != null, "this mobile is already registered");
        useCode(mobile, r.arg("validate_code"));
        return obj("userId", newUser(mobile, password, "User " + mobile.substring(mobile.length() - 4)).userId);
    }

    private User login(Req r) {
        switch (r.need("mode")) {
            case "mobile_password" -> {
                User user = account(r.need("mobile"));
                refuse(user.password == null || !user.password.equals(r.arg("password")), "wrong mobile or password");
                return user;
            }
            case "mobile_validate_code" -> {
                User user = account(r.need("mobile"));
                useCode(user.mobile, r.arg("validate_code"));
                return user;
            }
            case "mobile_auto_password" -> {
                // An account without a mobile sends none (or ""), so the auto password alone decides.
                String mobile = r.arg("mobile");
                String autoPassword = r.need("auto_password");
                return users.values().stream()
                        .filter(u -> autoPassword.equals(u.autoPassword) && (blank(mobile) || mobile.equals(u.mobile)))
                        .findFirst().orElseThrow(() -> new ApiError(400, "sign-in expired, please sign in again"));
            }
            default -> throw new ApiError(400, "unsupported sign-in mode");
        }
    }

    /** A fresh token and a fresh autoPassword (the previous autoPassword stops working). */
    private JsonElement signIn(User user) {
        String token = hex();
        tokens.put(token, user.userId);
        user.autoPassword = hex();
        return obj("token", token, "autoPassword", user.autoPassword);
    }

    /** The vendor's code stands for the vendor's user: the same code always finds the same account. */
    private User thirdParty(String code, boolean weixin) {
        return users.values().stream().filter(u -> code.equals(weixin ? u.wxUnionid : u.alipayUserId))
                .findFirst().orElseGet(() -> {
                    User user = newUser("", null, weixin ? "WeChat user" : "Alipay user");
                    setVendorId(user, code, weixin);
                    return user;
                });
    }

    private void bind(Req r, boolean weixin) {
        User me = me(r);
        String code = r.need("code");
        refuse(users.values().stream().anyMatch(u -> u != me && code.equals(weixin ? u.wxUnionid : u.alipayUserId)),
                "already bound to another account");
        setVendorId(me, code, weixin);
    }

    private static void setVendorId(User user, String code, boolean weixin) {
        if (weixin) {
            user.wxUnionid = code;
        } else {
            user.alipayUserId = code;
        }
    }

    private void updateUser(Req r) {
        User me = me(r);
        String nickName = r.arg("nick_name");
        refuse(nickName != null && nickName.isBlank(), "nick name is required");
        int sex = r.number("sex", me.sex);
        refuse(sex < 0 || sex > 2, "sex must be 0, 1 or 2");
        me.sex = sex;
        me.nickName = orElse(nickName, me.nickName);
        me.introduction = orElse(r.arg("introduction"), me.introduction);
        me.location = orElse(r.arg("location"), me.location);
        me.birthday = orElse(r.arg("birthday"), me.birthday);
    }

    private void changeMobile(Req r) {
        User me = me(r);
        String mobile = r.need("mobile");
        String oldMobile = r.arg("old_mobile");
        refuse(oldMobile != null && !oldMobile.equals(me.mobile), "the current mobile does not match");
        User holder = byMobile(mobile);
        refuse(holder != null && holder != me, "this mobile is already registered");
        useCode(mobile, r.arg("validate_code"));
        me.mobile = mobile;
    }

    private void changePassword(Req r) {
        User me = me(r);
        refuse(!"token".equals(r.arg("mode")), "unsupported mode");
        String password = r.need("password");
        refuse(me.password != null && !me.password.equals(r.arg("old_password")), "wrong current password");
        me.password = password;
    }

    private void updatePushSettings(Req r) {
        User me = me(r);
        for (String name : me.push.keySet()) {
            String value = r.arg(name);
            refuse(value != null && !value.equals("0") && !value.equals("1"), name + " must be \"1\" or \"0\"");
        }
        me.push.replaceAll((name, on) -> r.arg(name) == null ? on : Integer.valueOf(r.arg(name)));
    }

    private void certify(Req r) {
        User me = me(r);
        String name = r.need("cert_name");
        me.certNo = r.need("cert_no");
        me.certName = name;
        me.certStatus = 1;
    }

    // ----- follows and blacklist

    private void follow(Req r) {
        User me = me(r);
        User target = user(r.need("user_id"));
        refuse(target == me, "you cannot follow yourself");
        refuse(isFollowing(me.userId, target.userId), "already following");
        follows.add(new String[] {me.userId, target.userId});
    }

    private void unfollow(String follower, String followed, String failure) {
        refuse(!follows.removeIf(e -> e[0].equals(follower) && e[1].equals(followed)), failure);
    }

    /** Who a user follows (or who follows them), latest first; user_id defaults to the token's user. */
    private JsonElement people(Req r, boolean following) {
        String userId = blank(r.arg("user_id")) ? me(r).userId : user(r.arg("user_id")).userId;
        List<String[]> edges = new ArrayList<>(follows);
        Collections.reverse(edges);
        return page(r, edges.stream().filter(e -> e[following ? 0 : 1].equals(userId))
                .map(e -> users.get(e[following ? 1 : 0])), u -> userView(u, r.user));
    }

    private void block(Req r) {
        User me = me(r);
        User target = user(r.need("black_user_id"));
        refuse(target == me, "you cannot block yourself");
        refuse(!me.blocked.add(target.userId), "already blocked");
    }

    private void report(Req r) {
        me(r);
        r.need("content");
        reports.add(r.body.deepCopy());
    }

    // ----- moments and goods

    /** Moments or goods, top ones first, then newest; the viewer's blocked authors and "not interested" posts left out. */
    private <P extends Post> JsonElement feed(Req r, Kind kind, Map<String, P> posts, Predicate<P> filter) {
        User viewer = r.user;
        Stream<P> rows = posts.values().stream()
                .filter(p -> filter.test(p) && match(p.userId, r.arg("user_id")) && match(p.status, r.arg("status"))
                        && match(p.auditStatus, r.arg("audit_status")))
                .filter(p -> viewer == null || !viewer.blocked.contains(p.userId) && !viewer.unliked.contains(p.id()))
                .sorted(Comparator.comparingDouble((P p) -> p.weight())
                        .thenComparing(p -> p.createTime).thenComparingLong(p -> p.seq).reversed());
        return page(r, rows, p -> {
            JsonObject view = gson.toJsonTree(p).getAsJsonObject();
            view.add("userInfo", userView(users.get(p.userId), r.user));
            view.addProperty("isTop", bit(p.weight() > 0));
            view.addProperty("likeCount", p.likes.size());
            view.addProperty("commentCount", commentsOn(kind, p.id()).count());
            view.addProperty("isLike", bit(liked(r, p.likes)));
            if (kind == Kind.MOMENT) {
                JsonArray preview = new JsonArray();
                topComments(kind, p.id()).limit(PREVIEW).forEach(c -> preview.add(commentView(c, r)));
                view.add("comment", preview);
            }
            return view;
        });
    }

    private void deletePost(Req r, Kind kind) {
        Post post = own(r, post(r, kind));
        posts(kind).remove(post.id());
        comments.values().removeIf(c -> c.kind == kind && c.targetId.equals(post.id()));
    }

    /** Approved at once (auditStatus 1) so it shows in the feed; open (status 0). */
    private JsonElement postMoment(Req r) {
        User me = me(r);
        Moment m = new Moment();
        m.momentsTypeId = r.need("moments_type_id");
        refuse(!hasId(seed.momentTypes, "momentsTypeId", m.momentsTypeId), "unknown moment type");
        m.type = orElse(r.arg("type"), "text");
        refuse(!List.of("text", "image", "video").contains(m.type), "type must be text, image or video");
        m.content = orElse(r.arg("content"), "");
        m.image = media(r.body.get("image"), false);
        m.video = media(r.body.get("video"), true);
        refuse(m.content.isBlank() && m.image.size() == 0 && m.video.size() == 0, "content is required");
        m.isBusiness = bit("1".equals(r.arg("is_business")));
        refuse(m.isBusiness == 1 && shopOf(me.userId) == null, "only merchants can post promotions");
        m.momentsId = newId("m");
        m.userId = me.userId;
        m.createTime = LocalDateTime.now().format(TIME);
        m.seq = nextSeq++;
        moments.put(m.momentsId, m);
        return obj("momentsId", m.momentsId);
    }

    private void doneMoment(Req r) {
        Moment m = own(r, moment(r));
        refuse(m.auditStatus != 1, "only an approved moment can be marked done");
        m.status = 1;
    }

    /** Sticks a moment on top with a weight the user's score must cover; 0 unsticks it. */
    private void topScore(Req r) {
        Moment m = own(r, moment(r));
        int score = r.number("top_score", -1);
        refuse(score < 0, "top_score is required");
        refuse(score > r.user.score, "not enough score: you have " + (int) r.user.score);
        m.topScore = score;
    }

    // ----- comments

    /** Replies received by a user (newest first), one comment's replies, or a post's top-level comments. */
    private JsonElement listComments(Req r, Kind kind) {
        String receiver = r.arg("received_user_id");
        String parentId = r.arg(kind.parentKey());
        Stream<Comment> rows = !blank(receiver)
                ? comments.values().stream().filter(c -> c.kind == kind && receiver.equals(c.replyToUserId)
                        && !receiver.equals(c.userId)).sorted(NEWEST)
                : !blank(parentId) ? replies(comment(kind, parentId).id) : topComments(kind, r.need(kind.targetKey()));
        return page(r, rows, c -> commentView(c, r));
    }

    private JsonObject commentView(Comment c, Req r) {
        JsonObject view = obj(c.kind.idField(), c.id, c.kind.targetField(), c.targetId, "content", c.content,
                "userInfo", userView(users.get(c.userId), r.user), "createTime", c.createTime,
                "likeCount", c.likes.size(), "isLike", liked(r, c.likes),
                "commentCount", c.parentId == null ? replies(c.id).count() : 0);
        if (c.kind == Kind.MOMENT) {
            JsonArray first = new JsonArray();
            if (c.parentId == null) {
                replies(c.id).limit(PREVIEW).forEach(reply -> first.add(commentView(reply, r)));
            }
            view.add("comment", first);
        }
        return view;
    }

    private JsonElement postComment(Req r, Kind kind) {
        User me = me(r);
        String targetId = r.need(kind.targetKey());
        String content = r.need("content");
        String author = found(posts(kind).get(targetId), "post").userId;
        Comment c = new Comment(kind, newId(kind.idPrefix()), targetId, me.userId, content,
                LocalDateTime.now().format(TIME), nextSeq++);
        c.replyToUserId = author;
        String parentId = r.arg(kind.parentKey());
        if (!blank(parentId)) {
            Comment parent = comment(kind, parentId);
            refuse(!parent.targetId.equals(targetId), "that comment belongs to another post");
            c.parentId = parent.parentId == null ? parent.id : parent.parentId;
            c.replyToUserId = parent.userId;
        }
        comments.put(c.id, c);
        return obj(kind.idField(), c.id);
    }

    private void deleteComment(Req r) {
        User me = me(r);
        Comment c = comment(Kind.MOMENT, r.need("moments_comment_id"));
        refuse(403, !c.userId.equals(me.userId), "this is not yours");
        comments.remove(c.id);
        comments.values().removeIf(reply -> c.id.equals(reply.parentId));
    }

    private Stream<Comment> commentsOn(Kind kind, String targetId) {
        return comments.values().stream().filter(c -> c.kind == kind && c.targetId.equals(targetId));
    }

    private Stream<Comment> topComments(Kind kind, String targetId) {
        return commentsOn(kind, targetId).filter(c -> c.parentId == null).sorted(NEWEST);
    }

    /** Oldest first, as a conversation reads. */
    private Stream<Comment> replies(String commentId) {
        return comments.values().stream().filter(c -> commentId.equals(c.parentId));
    }

    // ----- merchants

    /** Approved at once (auditStatus 1); one merchant per user; type_id is one id, "a,b" or an array. */
    private JsonElement applyMerchant(Req r) {
        User me = me(r);
        refuse(shopOf(me.userId) != null, "you already have a merchant");
        r.need("name");
        Shop shop = new Shop();
        shop.business.businessId = newId("b");
        shop.business.userId = me.userId;
        shop.business.auditStatus = 1;
        JsonElement types = r.body.get("type_id");
        if (types != null && types.isJsonArray()) {
            types.getAsJsonArray().forEach(t -> shop.typeIds.add(t.getAsString()));
        } else if (!blank(r.arg("type_id"))) {
            shop.typeIds.addAll(List.of(r.arg("type_id").split(",")));
        }
        writeMerchant(shop, r);
        shops.put(shop.business.businessId, shop);
        return obj("businessId", shop.business.businessId);
    }

    private void editMerchant(Req r) {
        Shop shop = found(shopOf(me(r).userId), "merchant");
        refuse(r.arg("name") != null && r.arg("name").isBlank(), "name is required");
        writeMerchant(shop, r);
    }

    private void writeMerchant(Shop shop, Req r) {
        JsonObject fields = gson.toJsonTree(shop.business).getAsJsonObject();
        MERCHANT_KEYS.stream().filter(key -> r.arg(key) != null).forEach(key -> fields.addProperty(camel(key), r.arg(key)));
        shop.business = gson.fromJson(fields, Model.Merchant.class);
    }

    private JsonElement listMerchants(Req r) {
        String typeId = r.arg("type_id");
        return page(r, shops.values().stream()
                .filter(s -> s.business.auditStatus == 1 && (blank(typeId) || s.typeIds.contains(typeId))
                        && contains(s.business.name, r.arg("name")) && match(s.isTop, r.arg("is_top"))),
                s -> gson.toJsonTree(s.business));
    }

    private void replaceEnv(Req r) {
        Shop shop = found(shopOf(me(r).userId), "merchant");
        JsonElement envs = r.body.get("envs");
        refuse(envs == null || !envs.isJsonArray(), "envs is required");
        List<Env> list = new ArrayList<>();
        for (JsonElement item : envs.getAsJsonArray()) {
            Env env = new Env();
            env.businessEnvId = newId("e");
            env.imageUrl = item.isJsonObject() ? text(item.getAsJsonObject(), "url") : "";
            refuse(env.imageUrl.isBlank(), "each env needs a url");
            list.add(env);
        }
        shop.env = list;
    }

    // ----- views and look-ups

    /** A user as the viewer sees them: only one's own mobile number is shown. */
    private JsonObject userView(User u, User viewer) {
        Shop shop = shopOf(u.userId);
        return obj("userId", u.userId, "nickName", u.nickName, "headImage", u.headImage,
                "mobile", u == viewer ? u.mobile : "", "sex", u.sex, "introduction", u.introduction, "score", u.score,
                "followUserCount", follows.stream().filter(e -> e[0].equals(u.userId)).count(),
                "fansUserCount", follows.stream().filter(e -> e[1].equals(u.userId)).count(),
                "birthday", u.birthday, "location", u.location, "hasSetPassword", u.password != null,
                "alipayUserId", u.alipayUserId, "wxUnionid", u.wxUnionid,
                "businessInfo", shop == null ? null : gson.toJsonTree(shop.business),
                "isFollow", viewer != null && isFollowing(viewer.userId, u.userId),
                "imPushMessage", u.push.get("message") == 1);
    }

    /** A ListWrapper page; page and page_size default to 1 and 10. */
    private <T> JsonObject page(Req r, Stream<T> rows, Function<T, JsonElement> view) {
        List<T> all = rows.toList();
        int page = Math.max(1, r.number("page", 1));
        int size = Math.max(1, r.number("page_size", 10));
        JsonArray list = new JsonArray();
        all.stream().skip((long) (page - 1) * size).limit(size).map(view).forEach(list::add);
        return obj("total", all.size(), "list", list, "currentPage", page, "currentPageSize", size);
    }

    private static JsonObject whole(JsonArray list) {
        return obj("total", list.size(), "list", list, "currentPage", 1, "currentPageSize", list.size());
    }

    private User me(Req r) {
        refuse(401, r.user == null, "please sign in");
        return r.user;
    }

    private User newUser(String mobile, String password, String nickName) {
        User user = new User();
        user.userId = newId("u");
        user.mobile = mobile;
        user.password = password;
        user.nickName = nickName;
        users.put(user.userId, user);
        return user;
    }

    private User byMobile(String mobile) {
        return users.values().stream().filter(u -> mobile.equals(u.mobile)).findFirst().orElse(null);
    }

    private User account(String mobile) {
        return found(byMobile(mobile), "account with this mobile");
    }

    private Shop shopOf(String userId) {
        return shops.values().stream().filter(s -> s.business.userId.equals(userId)).findFirst().orElse(null);
    }

    private boolean isFollowing(String follower, String followed) {
        return follows.stream().anyMatch(e -> e[0].equals(follower) && e[1].equals(followed));
    }

    private User user(String id) {
        return found(users.get(id), "user");
    }

    private Shop shop(String id) {
        return found(shops.get(id), "merchant");
    }

    private Moment moment(Req r) {
        return found(moments.get(r.need("moments_id")), "moment");
    }

    private Map<String, ? extends Post> posts(Kind kind) {
        return kind == Kind.MOMENT ? moments : goods;
    }

    private Post post(Req r, Kind kind) {
        return found(posts(kind).get(r.need(kind.targetKey())), kind == Kind.MOMENT ? "moment" : "post");
    }

    private <P extends Post> P own(Req r, P post) {
        refuse(403, !post.userId.equals(me(r).userId), "this is not yours");
        return post;
    }

    private Comment comment(Kind kind, String id) {
        Comment c = comments.get(id);
        return found(c != null && c.kind == kind ? c : null, "comment");
    }

    private static <T> T found(T value, String what) {
        refuse(404, value == null, what + " not found");
        return value;
    }

    private static void like(User me, Set<String> likes, boolean add) {
        refuse(add ? !likes.add(me.userId) : !likes.remove(me.userId), add ? "already liked" : "not liked yet");
    }

    /** isLike is filled only when asked with is_show_like=1 by a signed-in user. */
    private static boolean liked(Req r, Set<String> likes) {
        return r.user != null && "1".equals(r.arg("is_show_like")) && likes.contains(r.user.userId);
    }

    /** A query filter: absent or blank matches all, "!=,x" means anything but x, else equality. */
    private static boolean match(Object value, String filter) {
        String text = String.valueOf(value);
        return blank(filter) || (filter.startsWith("!=,") ? !text.equals(filter.substring(3)) : text.equals(filter));
    }

    private static boolean contains(String text, String part) {
        return blank(part) || text.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT));
    }

    private static boolean hasId(JsonArray types, String key, String id) {
        for (JsonElement type : types) {
            if (id.equals(text(type.getAsJsonObject(), key))) {
                return true;
            }
        }
        return false;
    }

    /** MediaFile objects from URLs or {url, imageUrl, videoUrl} objects; a video keeps its cover in imageUrl. */
    private static JsonArray media(JsonElement items, boolean video) {
        JsonArray files = new JsonArray();
        for (JsonElement item : items != null && items.isJsonArray() ? items.getAsJsonArray() : new JsonArray()) {
            JsonObject fields = item.isJsonObject() ? item.getAsJsonObject() : new JsonObject();
            String url = item.isJsonObject() ? text(fields, "url") : item.getAsString();
            url = url.isBlank() ? text(fields, video ? "videoUrl" : "imageUrl") : url;
            refuse(url.isBlank(), "a picture or video without url");
            files.add(obj("url", url, "imageUrl", video ? text(fields, "imageUrl") : url, "videoUrl", video ? url : ""));
        }
        return files;
    }

    private static String text(JsonObject fields, String key) {
        JsonElement value = fields.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String camel(String snake) {
        StringBuilder out = new StringBuilder();
        for (String word : snake.split("_")) {
            out.append(out.length() == 0 ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return out.toString();
    }

    private static String orElse(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static int bit(boolean value) {
        return value ? 1 : 0;
    }

    private static void refuse(boolean refused, String message) {
        refuse(400, refused, message);
    }

    private static void refuse(int status, boolean refused, String message) {
        if (refused) {
            throw new ApiError(status, message);
        }
    }

    private String newId(String prefix) {
        return prefix + nextId++;
    }

    /** 32 random hex digits, for tokens and auto passwords. */
    private String hex() {
        return String.format("%032x", new BigInteger(128, random));
    }
}
