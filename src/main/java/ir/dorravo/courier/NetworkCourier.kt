/*
 * Builds one Retrofit client with Gson conversion whose two POST endpoints, users and events,
 * resolve against serverUrl and both answer with a ResponseModel; Retrofit requires that base URL
 * to end in a slash.
 */
package ir.dorravo.courier

import ir.dorravo.IdentificationModel
import ir.dorravo.ResponseModel
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

class NetworkCourier(serverUrl: String) {
    interface ApiService {
        @POST("users") fun captureUserId(@Body model: IdentificationModel): Call<ResponseModel>
        /**
         * JvmSuppressWildcards keeps the map value type free of a Java wildcard in the signature
         * Retrofit inspects.
         */
        @POST("events") fun sendEvent(@Body event: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseModel>
    }

    val apiService: ApiService = Retrofit.Builder().baseUrl(serverUrl).addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java)
}
