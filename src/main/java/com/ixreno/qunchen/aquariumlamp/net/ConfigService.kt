package com.ixreno.qunchen.aquariumlamp.net

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * 配置服务的接口
 */
interface ConfigService {

    /**
     * 添加行程
     */
    @FormUrlEncoded
    @POST("add")
    fun addJourney(@Field("val") json: String): Observable<String>

    /**
     * 建立连接
     */
    @FormUrlEncoded
    @POST("active")
    fun connectDevice(@Field("val") json: String): Observable<String>

    /**
     * 删除鱼缸
     */
    @FormUrlEncoded
    @POST("del")
    fun delAquarium(@Field("val") json: String): Observable<String>

    /**
     * 绑定设备到服务器
     */
    @FormUrlEncoded
    @POST("band")
    fun band(@Field("val") json: String): Observable<String>

    /**
     * 下载bin文件
     */
    @Streaming
    @GET
    fun downloadFile(@Url url: String): Observable<ResponseBody>
}
