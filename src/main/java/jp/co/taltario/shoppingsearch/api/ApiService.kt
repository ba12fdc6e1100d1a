/*
 * Retrofit declarations of the favourite-item endpoints as suspend calls: fetch the favourite item
 * codes, add one code, remove one, and fetch the favourite items. Add and remove post the code as
 * a form field, named fid and fids respectively, and every call returns the response without
 * decoding it.
 */
package jp.co.taltario.shoppingsearch.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * お気に入りAPI（ShoppingSearchApplication.getApiService() が返す）
 * Bodies come back raw; FavoriteApi parses them with JsonAlternativeDataConverter.
 */
interface ApiService {

    @GET("member/api/favorite-item?op=getItemCodeList&fdv=01")
    suspend fun requestFavoriteCodes(): Response<ResponseBody>

    @FormUrlEncoded
    @POST("member/api/favorite-item?op=favorite")
    suspend fun addFavorite(@Field("fid") itemCode: String): Response<ResponseBody>

    @FormUrlEncoded
    @POST("member/api/favorite-item?op=disfavorite")
    suspend fun removeFavorite(@Field("fids") itemCode: String): Response<ResponseBody>

    @GET("member/api/favorite-item?op=getItem")
    suspend fun requestFavorites(): Response<ResponseBody>
}
