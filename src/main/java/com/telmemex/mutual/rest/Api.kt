/*
 * Declares the app's REST endpoints as a Retrofit interface. Client.api supplies the
 * implementation, and callers execute or enqueue the returned Call. Every path is relative with no
 * leading slash, so it resolves under the base URL's own path instead of replacing it. Responses
 * arrive wrapped in Result, with paged lists inside ListWrapper. Writes send a JsonObject that the
 * caller builds, so field names are checked only by the server. Deletes that carry a body use
 * @HTTP with hasBody = true, because Retrofit rejects @Body on a plain @DELETE.
 */
package com.telmemex.mutual.rest

import com.google.gson.JsonObject
import com.telmemex.mutual.activity.AvatarNameItem
import com.telmemex.mutual.model.Banner
import com.telmemex.mutual.model.BlockUserList
import com.telmemex.mutual.model.CertInfo
import com.telmemex.mutual.model.Goods
import com.telmemex.mutual.model.GoodsComment
import com.telmemex.mutual.model.GoodsType
import com.telmemex.mutual.model.InitialInfo
import com.telmemex.mutual.model.Merchant
import com.telmemex.mutual.model.MerchantEnv
import com.telmemex.mutual.model.MerchantInfo
import com.telmemex.mutual.model.MomentComment
import com.telmemex.mutual.model.MomentType
import com.telmemex.mutual.model.MutualItem
import com.telmemex.mutual.model.NotificationSettings
import com.telmemex.mutual.model.OssResource
import com.telmemex.mutual.model.User
import com.telmemex.mutual.tim.IMConfig
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface Api {

    /**
     * One path serves three operations, told apart only by HTTP method: POST logs in, GET reads
     * status and PUT binds. The alipay path follows the same pattern.
     */
    @POST("client/v1/third_party/weixin")
    fun wechatLogin(@Body json: JsonObject): Call<Result<JsonObject>>

    @GET("client/v1/init")
    fun initialInfo(): Call<Result<InitialInfo>>

    @GET("common/v1/im/info")
    fun loadIMConfig(): Call<Result<IMConfig>>

    @POST("client/v1/third_party/alipay")
    fun postAlipayAutoCode(@Body json: JsonObject): Call<Result<JsonObject>>

    @GET("client/v1/third_party/alipay")
    fun getAlipayAuthInfo(): Call<Result<JsonObject>>

    @GET("client/v1/third_party/weixin")
    fun getWechatAuthInfo(): Call<Result<JsonObject>>

    @GET("client/v1/good_advice_press/type")
    fun goodsType(): Call<Result<ListWrapper<GoodsType>>>

    /**
     * Each map entry becomes one query parameter, so filters and paging keys are whatever the
     * caller puts in the map. An empty map sends none.
     */
    @GET("client/v1/good_advice_press")
    fun loadGoods(@QueryMap query: Map<String, String>): Call<Result<ListWrapper<Goods>>>

    @GET("client/v1/good_advice_press/comment")
    fun loadGoodsComment(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<GoodsComment>>>

    @POST("client/v1/good_advice_press/comment")
    fun postGoodsComment(@Body body: JsonObject): Call<Result<JsonObject>>

    @GET("client/v1/fans")
    fun fans(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<AvatarNameItem>>>

    @PUT("client/v1/third_party/alipay")
    fun bindAlipay(@Body json: JsonObject): Call<Result<JsonObject>>

    @PUT("client/v1/third_party/weixin")
    fun bindWechat(@Body json: JsonObject): Call<Result<JsonObject>>

    @GET("client/v1/certify/info")
    fun certifyInfo(): Call<Result<CertInfo>>

    @POST("client/v1/certify")
    fun postCertInfo(@Body infoJson: JsonObject): Call<Result<JsonObject>>

    @GET("client/v1/user")
    fun userInfo(): Call<Result<User>>

    /**
     * The default empty map lets Kotlin callers omit extra query parameters. The user_id value is
     * URL-encoded into the path segment.
     */
    @GET("client/v1/user/{user_id}")
    fun getUserInfo(@Path("user_id") userId: String, @QueryMap queryMap: Map<String, String> = mapOf()): Call<Result<User>>

    @GET("client/v1/user/list")
    fun queryUser(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<User>>>

    @PATCH("client/v1/user/head_image")
    fun updateHeadImage(@Body body: JsonObject): Call<Result<JsonObject>>

    /**
     * PUT updates the user on this path, while registration below POSTs a JsonObject to the same
     * path.
     */
    @PUT("client/v1/user")
    fun updateUserInfo(@Body json: JsonObject): Call<Result<JsonObject>>

    /**
     * Shares POST client/v1/token with loginBy; the two differ only in the JSON the caller sends.
     * Each returns its success result as a raw JsonObject.
     */
    @POST("client/v1/token")
    fun refreshToken(@Body json: JsonObject): Call<Result<JsonObject>>

    @POST("client/v1/blacklist")
    fun blockUser(@Body body: JsonObject): Call<Result<JsonObject>>

    @HTTP(method = "DELETE", path = "client/v1/blacklist", hasBody = true)
    fun removeBlockUser(@Body body: JsonObject): Call<Result<JsonObject>>

    @HTTP(method = "DELETE", path = "client/v1/fans", hasBody = true)
    fun removeFan(@Body json: JsonObject): Call<Result<JsonObject>>

    @GET("client/v1/blacklist")
    fun fetchBlockUser(): Call<Result<BlockUserList>>

    @POST("client/v1/user")
    fun registration(@Body json: JsonObject): Call<Result<JsonObject>>

    @POST("common/v1/validate_code")
    fun validateCode(@Body json: JsonObject): Call<Result<JsonObject>>

    /**
     * Unlike the other list calls, banners come back as a bare List inside Result, not in a
     * ListWrapper.
     */
    @GET("client/v1/banner")
    fun getBanner(@Query("group") group: String): Call<Result<List<Banner>>>

    @PATCH("client/v1/user/password")
    fun changePassword(@Body json: JsonObject): Call<Result<JsonObject>>

    @POST("client/v1/token")
    fun loginBy(@Body json: JsonObject): Call<Result<JsonObject>>

    /**
     * The token is sent as a URL-encoded query parameter, not in a body.
     */
    @HTTP(method = "DELETE", path = "client/v1/token", hasBody = true)
    fun deleteToken(@Query("token") token: String): Call<Result<JsonObject>>

    @POST("client/v1/business")
    fun applyJoin(@Body json: JsonObject): Call<Result<JsonObject>>

    @PUT("client/v1/business")
    fun editMerchant(@Body json: JsonObject): Call<Result<JsonObject>>

    /**
     * With the default empty map, no query parameters are sent.
     */
    @GET("client/v1/business")
    fun loadMerchant(@QueryMap queryMap: Map<String, String> = mapOf()): Call<Result<ListWrapper<Merchant>>>

    @GET("client/v1/business/{business_id}")
    fun getMerchantInfo(@Path("business_id") businessId: String): Call<Result<MerchantInfo>>

    /**
     * business_id is sent as a query parameter here, whereas getMerchantInfo puts it in the path.
     */
    @GET("client/v1/business/env")
    fun loadMerchantEnv(@Query("business_id") businessId: String): Call<Result<ListWrapper<MerchantEnv>>>

    @POST("client/v1/business/env")
    fun addMerchantEnv(@Body json: JsonObject): Call<Result<JsonObject>>

    @POST("client/v1/follow")
    fun follow(@Body json: JsonObject): Call<Result<JsonObject>>

    @HTTP(method = "DELETE", path = "client/v1/follow", hasBody = true)
    fun unFollow(@Body json: JsonObject): Call<Result<JsonObject>>

    @GET("client/v1/follow")
    fun follows(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<AvatarNameItem>>>

    @HTTP(method = "DELETE", path = "client/v1/good_advice_press", hasBody = true)
    fun deleteGoods(@Body json: JsonObject): Call<Result<JsonObject>>

    @POST("client/v1/good_advice_press/like")
    fun likeGoods(@Body json: JsonObject): Call<Result<JsonObject>>

    @HTTP(method = "DELETE", path = "client/v1/good_advice_press/like", hasBody = true)
    fun deleteLikeGoods(@Body json: JsonObject): Call<Result<JsonObject>>

    /**
     * This is the moments list. Client's authenticator matches this exact path and neither
     * refreshes nor retries a 401 returned here.
     */
    @GET("client/v1/moments")
    fun loadMutualItem(@QueryMap query: Map<String, String>): Call<Result<ListWrapper<MutualItem>>>

    @GET("client/v1/moments/type")
    fun momentType(): Call<Result<ListWrapper<MomentType>>>

    @GET("client/v1/moments/comment")
    fun loadComments(@QueryMap query: Map<String, String>): Call<Result<ListWrapper<MomentComment>>>

    /**
     * Push settings are replaced by PUT with a JsonObject and read back by GET below as
     * NotificationSettings, both on the same path.
     */
    @PUT("client/v1/user/im_push_setting")
    fun changeNotificationSettings(@Body json: JsonObject): Call<Result<JsonObject>>

    @GET("client/v1/user/im_push_setting")
    fun getNotificationSettings(): Call<Result<NotificationSettings>>

    // mutual
    @POST("client/v1/moments")
    fun postMoment(@Body json: JsonObject): Call<Result<JsonObject>>

    @HTTP(method = "DELETE", path = "client/v1/moments", hasBody = true)
    fun deleteMutual(@Body json: JsonObject): Call<Result<JsonObject>>

    /**
     * Liking is a POST and unliking a DELETE on the same path, each with a JSON body. Goods likes
     * and comment likes follow the same pair.
     */
    @POST("client/v1/moments/like")
    fun likeMoment(@Body json: JsonObject): Call<Result<JsonObject>>

    @HTTP(method = "DELETE", path = "client/v1/moments/like", hasBody = true)
    fun deleteLikeMoment(@Body json: JsonObject): Call<Result<JsonObject>>

    @POST("client/v1/moments/comment")
    fun postComment(@Body json: JsonObject): Call<Result<JsonObject>>

    @HTTP(method = "DELETE", path = "client/v1/moments/comment", hasBody = true)
    fun deleteMomentsComment(@Body json: JsonObject): Call<Result<JsonObject>>

    @POST("client/v1/moments/comment/like")
    fun postCommentLike(@Body json: JsonObject): Call<Result<JsonObject>>

    @HTTP(method = "DELETE", path = "client/v1/moments/comment/like", hasBody = true)
    fun deleteCommentLike(@Body json: JsonObject): Call<Result<JsonObject>>

    @POST("client/v1/report")
    fun report(@Body json: JsonObject): Call<Result<JsonObject>>

    @PUT("client/v1/moments/top_score")
    fun topScore(@Body json: JsonObject): Call<Result<JsonObject>>

    /**
     * This is a separate unlike resource from deleteLikeMoment's moments/like path; both are
     * DELETEs with a body.
     */
    @HTTP(method = "DELETE", path = "client/v1/unlike/moments", hasBody = true)
    fun unlikeMoment(@Body body: JsonObject): Call<Result<JsonObject>>

    @HTTP(method = "DELETE", path = "client/v1/unlike/good_advice_press", hasBody = true)
    fun unlikeGoods(@Body body: JsonObject): Call<Result<JsonObject>>

    @PATCH("client/v1/user/mobile")
    fun changeMobile(@Body json: JsonObject): Call<Result<JsonObject>>

    @PUT("client/v1/moments/status")
    fun doneMutual(@Body json: JsonObject): Call<Result<JsonObject>>

    @Multipart
    @POST
    fun uploadMultiImages(@Url url: String, @Part files: List<MultipartBody.Part>) : Call<Result<List<OssResource>>>
}
