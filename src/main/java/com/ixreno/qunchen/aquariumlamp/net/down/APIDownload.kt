/*
 * Builds a Retrofit ConfigService whose OkHttp client reports download progress to a
 * DownloadListener, logs traffic and does not follow redirects. The single instance comes from a
 * holder object. Each call to getAPIServer sets the base URL first and then builds a new client
 * and Retrofit, because the listener is fixed inside the client's interceptor chain. Responses
 * pass back through RedirectInterceptor, then DownloadInterceptor, then the logger, so the logger
 * sees the body already wrapped for progress.
 */
package com.ixreno.qunchen.aquariumlamp.net.down

import com.blankj.utilcode.util.LogUtils
import com.ixreno.qunchen.aquariumlamp.net.ConfigService

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class APIDownload private constructor() {
    /**
     * Only resetBaseUrl assigns this, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var baseUrl: String

    companion object {
        val instance: APIDownload = APIDownloadHolder.mApi
    }

    /**
     * Each call returns a new service bound to back, so requests made through it report progress
     * only to that listener.
     */
    fun <T> getAPIServer(back: DownloadListener<T>): ConfigService {
        resetBaseUrl()
        return initAPIServer<T>(back)
    }

    private object APIDownloadHolder {
        val mApi = APIDownload()
    }

    private fun resetBaseUrl() {
        baseUrl = "https://www.aquarium-vendor.example/btrom/"
    }

    private fun <T> initAPIServer(back: DownloadListener<T>): ConfigService {
        //log信息
        val logInfoInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message ->
            if (message.startsWith("{") || message.startsWith("[")) {
                LogUtils.json(message)
            } else {
                LogUtils.i(message)
            }
        })
        logInfoInterceptor.level = HttpLoggingInterceptor.Level.BODY
        //添加拦截器
        val okHttpBuilder = OkHttpClient.Builder()
        okHttpBuilder.addInterceptor(logInfoInterceptor)
        okHttpBuilder.addInterceptor(DownloadInterceptor(back))

        okHttpBuilder.connectTimeout(30, TimeUnit.SECONDS)
        okHttpBuilder.readTimeout(30, TimeUnit.SECONDS)
        // 拦截307重定向
        okHttpBuilder.addInterceptor(RedirectInterceptor())
        // With redirects turned off, a 307 reaches callers as the response itself.
        okHttpBuilder.followRedirects(false)

        val httpClient = okHttpBuilder.build()
        val retrofitBuilder = Retrofit.Builder()
                // 如果想使用RxJava 需添加下面这行
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
        val retrofit = retrofitBuilder.baseUrl(baseUrl).build()
        return retrofit.create(ConfigService::class.java)
    }

    /**
     * 重定向拦截器
     */
    class RedirectInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // 原始请求
            val request = chain.request()
            // 得到response
            val response = chain.proceed(request)
            val code = response.code()//状态码
            // 307 重定向时打印跳转地址
            when (code) {
                307 -> {
                    val location = response.headers().get("Location")
                    val location1 = "location = " + location
                    LogUtils.e("重定向地址：", location1)
                }
                else -> {
                }
            }
            return response
        }
    }
}
