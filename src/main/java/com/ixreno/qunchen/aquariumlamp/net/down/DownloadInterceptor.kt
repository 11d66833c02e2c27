/*
 * Wraps each response body so that reading it passes byte counts to the listener, and a missing
 * body stays null. The listener is set once, at construction, for one client.
 */
package com.ixreno.qunchen.aquariumlamp.net.down

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 拦截器  监听  传递  进度
 */
class DownloadInterceptor<T>(private var listener: DownloadListener<T>) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        return response.newBuilder().body(if (response.body() != null)
            DownloadResponseBody(response.body()!!, listener)
        else null).build()
    }
}
