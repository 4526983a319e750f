/*
 * Wraps a few REST calls on Client.api. Each one builds its JSON or multipart body, enqueues the
 * call with a RetrofitCallback around the caller's lambda, and returns the Call so the caller can
 * cancel it. Uploads go to a URL built from InitialInfo's OSS options. uploadFiles enqueues its
 * request. uploadFilesSync executes on the calling thread and turns every failure into a Result
 * with code -1.
 */
package com.telmemex.mutual.rest

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.telmemex.mutual.model.InitialInfo
import com.telmemex.mutual.model.OssResource
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call

object CommonApi {

    /**
     * Sends an object with one mobile property; the number is passed as given, without trimming or
     * a format check.
     */
    fun requestValidateCode(mobile: String, callback: (Boolean, JsonObject?, String?) -> Unit): Call<*> {
        val json = JsonObject()
        json.addProperty("mobile", mobile)
        return Client.api
                .validateCode(json)
                .apply {
                    // The call runs asynchronously; the returned Call lets the caller cancel, and
                    // a cancelled call never reaches the callback.
                    this.enqueue(RetrofitCallback(callback))
                }
    }

    fun uploadFiles(files: List<String>, callback: (Boolean, List<OssResource?>?, String?) -> Unit): Call<*> {
        // Every path becomes a part named file, in list order. An empty list sends only the appid
        // and appsecret parts.
        val parts = mutableListOf<MultipartBody.Part>()
        files.forEach {
            // The media type comes from the file extension, so "a.png" is sent as image/png.
            File(it).run {
                val part = MultipartBody.Part.createFormData(
                    "file",
                    name,
                    asRequestBody("image/$extension".toMediaType())
                )
                parts.add(part)
            }
        }

        // InitialInfo.getSelf() must be set before uploading, or this throws. The appid and appsecret
        // parts always follow every file part.
        parts.add(MultipartBody.Part.createFormData("appid", InitialInfo.getSelf()!!.ossOption.appId))
        parts.add(MultipartBody.Part.createFormData("appsecret", InitialInfo.getSelf()!!.ossOption.appSecret))

        // The lines above would already have thrown on a null self, so the URL is built from set
        // values.
        val url = "${InitialInfo.getSelf()?.ossOption?.domain}/oss/material/${InitialInfo.getSelf()?.ossOption?.project}/uploadMaterial"

        return Client.api
            .uploadMultiImages(url, parts)
            .apply {
                this.enqueue(RetrofitCallback(callback))
            }
    }

    /**
     * Blocks the calling thread until the upload finishes. An IOException is returned as code -1
     * with its message, not thrown.
     */
    fun uploadFilesSync(files: List<String>): Result<List<OssResource>> {
        // These parts are built the same way as in uploadFiles, so both upload paths send
        // identical bodies.
        val parts = mutableListOf<MultipartBody.Part>()
        files.forEach {
            File(it).run {
                val part = MultipartBody.Part.createFormData(
                    "file",
                    name,
                    asRequestBody("image/$extension".toMediaType())
                )
                parts.add(part)
            }
        }

        parts.add(MultipartBody.Part.createFormData("appid", InitialInfo.getSelf()!!.ossOption.appId))
        parts.add(MultipartBody.Part.createFormData("appsecret", InitialInfo.getSelf()!!.ossOption.appSecret))

        val url = "${InitialInfo.getSelf()?.ossOption?.domain}/oss/material/${InitialInfo.getSelf()?.ossOption?.project}/uploadMaterial"

        return try {
            // execute runs the request on the calling thread, so callers must stay off the main
            // thread; PublishHelpActivity calls it from its own Thread.
            val response = Client.api.uploadMultiImages(url, parts).execute()
            if (response.isSuccessful) {
                // A successful HTTP status returns the parsed body as it is, so its code and data
                // come from the server.
                response.body()!!
            } else {
                response.errorBody()?.string()?.let {
                    val result = Result<List<OssResource>>()
                    // Only the server's message is kept from the error body; the code is always
                    // set to -1. A body that is not JSON reports the parser's message instead.
                    result.message = try {
                        Gson().fromJson(it, Result::class.java)?.message ?: ""
                    } catch (e: JsonSyntaxException) {
                        e.localizedMessage ?: ""
                    }
                    result.code = -1
                    result
                } ?: Result<List<OssResource>>().apply {
                    code = -1
                    message = "Unknow error"
                }
            }
        } catch (e: IOException) {
            // Network errors, including timeouts, end here as code -1 with the exception's
            // message.
            return Result<List<OssResource>>().apply {
                code = -1
                message = e.localizedMessage ?: ""
            }
        }
    }

    fun report(body: JsonObject, callback: (Boolean, JsonObject?, String?) -> Unit) : Call<*> {
        // Makes sure "image" is always present, as an empty array when the caller gave none. This
        // changes the caller's own object.
        if (!body.has("image")) {
            body.add("image", JsonArray())
        }

        // The body goes out with the image key ensured above, and RetrofitCallback passes the
        // outcome to callback.
        return Client.api
            .report(json = body)
            .apply {
                this.enqueue(RetrofitCallback(callback))
            }
    }


    fun unlike(momentId: String, callback: (Boolean, JsonObject?, String?) -> Unit) : Call<*> {
        // Sends an object with one moments_id property, and the outcome reaches callback through
        // RetrofitCallback like the other calls.
        val json = JsonObject()
        json.addProperty("moments_id", momentId)

        return Client.api.unlikeMoment(json)
                .apply {
                    this.enqueue(RetrofitCallback(callback))
                }
    }

    /**
     * blackUserId: 被拉黑的用戶ID
     */
    fun blockUser(blackUserId: String, callback: (Boolean, JsonObject?, String?) -> Unit) : Call<*> {
        // Sends an object with one black_user_id property, holding the id exactly as passed in.
        val json = JsonObject()
        json.addProperty("black_user_id", blackUserId)
        return Client.api.blockUser(json)
                .apply {
                    this.enqueue(RetrofitCallback(callback))
                }
    }
}
