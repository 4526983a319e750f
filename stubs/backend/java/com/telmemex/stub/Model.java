// Stand-in for the app's backend, for local runs and tests only (a replacement, not the real service):
// the records it keeps in memory and the shape of backend-seed.json.
package com.telmemex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {
    private Model() {
    }

    /** backend-seed.json after "{host}" has been replaced: what the app reads but cannot create. */
    static final class Seed {
        JsonObject init;
        JsonObject im;
        String defaultBusinessEnvImage;
        JsonArray momentTypes;
        JsonArray goodsTypes;
        JsonObject banners;
        List<User> users;
        List<Shop> merchants;
        List<Moment> moments;
        List<Goods> goods;
    }

    /** An account. Transient fields never come from the seed and are never sent as they are. */
    static final class User {
        String userId;
        String nickName = "";
        String headImage = "";
        String mobile = "";
        String password;
        int sex;
        String introduction = "";
        float score;
        String birthday = "";
        String location = "";
        String alipayUserId;
        String wxUnionid;
        transient String autoPassword;
        transient String certName = "";
        transient String certNo = "";
        transient int certStatus;
        /** Notification switches under the keys the app sends, each 1 or 0. */
        transient Map<String, Integer> push = new HashMap<>(
                Map.of("fans", 1, "comment", 1, "audit", 1, "system_message", 1, "message", 1));
        transient Set<String> blocked = new LinkedHashSet<>();
        /** Moments and goods marked "not interested" (their ids never clash). */
        transient Set<String> unliked = new HashSet<>();
    }

    /** The app's Merchant, field for field. */
    static final class Merchant {
        String businessId = "";
        String userId = "";
        String name = "";
        String logo = "";
        String address = "";
        String longitude = "";
        String latitude = "";
        String detailedAddress = "";
        int auditStatus;
        String directorName = "";
        String directorMobile = "";
        String startTime = "";
        String endTime = "";
        String operatingContents = "";
    }

    /** A merchant with what the list filters and the merchant page need besides the Merchant fields. */
    static final class Shop {
        Merchant business = new Merchant();
        List<String> typeIds = new ArrayList<>();
        int isTop;
        List<Env> env = new ArrayList<>();
    }

    /** One environment picture of a merchant; serves both MerchantEnv and MerchantInfo.Env. */
    static final class Env {
        String businessEnvId;
        String type = "image";
        String imageUrl = "";
        String videoUrl = "";
    }

    /** What moments and goods share: an author, a review state, likes and a place in the feed. */
    abstract static class Post {
        String userId;
        int status;
        int auditStatus = 1;
        String createTime;
        transient Set<String> likes = new HashSet<>();
        transient long seq;

        abstract String id();

        /** The topScore: a post with one above 0 is on top, before the others. */
        abstract double weight();
    }

    static final class Moment extends Post {
        String momentsId;
        String momentsTypeId;
        String type = "text";
        String content = "";
        /** MediaFile objects {url, imageUrl, videoUrl}; the seed may list plain URLs. */
        JsonArray image = new JsonArray();
        JsonArray video = new JsonArray();
        double topScore;
        int isBusiness;

        @Override
        String id() {
            return momentsId;
        }

        @Override
        double weight() {
            return topScore;
        }
    }

    static final class Goods extends Post {
        String goodAdvicePressId;
        String goodAdvicePressTypeId;
        String businessId = "";
        String title = "";
        String cover = "";
        @SerializedName("abstract")
        String summary = "";
        String content = "";
        int topScore;

        @Override
        String id() {
            return goodAdvicePressId;
        }

        @Override
        double weight() {
            return topScore;
        }
    }

    /** What a comment hangs on, with the keys the app uses for it. */
    record Kind(String idPrefix, String idField, String targetField, String targetKey, String parentKey) {
        static final Kind MOMENT = new Kind("mc", "momentsCommentId", "momentsId", "moments_id", "moments_comment_id");
        static final Kind GOODS = new Kind("gc", "commentId", "goodAdvicePressId", "good_advice_press_id", "comment_id");
    }

    /**
     * A comment or a reply. Replies hang on their top-level comment (parentId), however deep the
     * reply chain; replyToUserId is who receives it: the post's author or the replied comment's.
     */
    static final class Comment {
        final Kind kind;
        final String id;
        final String targetId;
        final String userId;
        final String content;
        final String createTime;
        final long seq;
        final Set<String> likes = new HashSet<>();
        String parentId;
        String replyToUserId;

        Comment(Kind kind, String id, String targetId, String userId, String content, String createTime, long seq) {
            this.kind = kind;
            this.id = id;
            this.targetId = targetId;
            this.userId = userId;
            this.content = content;
            this.createTime = createTime;
            this.seq = seq;
        }
    }
}
