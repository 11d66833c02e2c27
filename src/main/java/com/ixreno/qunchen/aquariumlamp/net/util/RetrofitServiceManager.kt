package com.ixreno.qunchen.aquariumlamp.net.util

import com.blankj.utilcode.util.LogUtils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * One Retrofit for the vendor's server. The base URL is a setting: the system property
 * "aquariumlamp.server" (it must end in "/"), read once on first use, else the vendor's host.
 */
class RetrofitServiceManager private constructor() {
    private val mRetrofit: Retrofit

    init {
        //log信息
        val logInfoInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message ->
            LogUtils.i(message)
        })
        logInfoInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val httpClient = OkHttpClient.Builder()
                .addInterceptor(logInfoInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        mRetrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                // String bodies first, everything else through Gson
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .baseUrl(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)!!)
                .build()
    }

    fun <T> create(service: Class<T>): T {
        return mRetrofit.create(service)
    }

    companion object {
        const val SERVER_PROPERTY = "aquariumlamp.server"
        const val DEFAULT_SERVER = "http://www.aquarium-vendor.example/"

        private val mInstance: RetrofitServiceManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            RetrofitServiceManager()
        }

        fun getInstance() = mInstance
    }
}
