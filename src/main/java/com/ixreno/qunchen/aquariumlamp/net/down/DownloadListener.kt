/*
 * Turns raw byte progress into a whole percentage for the page: 512 of 2048 bytes gives
 * 100*512/2048 = 25, and a zero length reports 0 instead of dividing.
 */
package com.ixreno.qunchen.aquariumlamp.net.down

/**
 * 下载回调  将进度给到页面
 */
abstract class DownloadListener<T> {
    /**
     * 进度改变
     */
    fun onProgressChange(bytesWritten: Long, contentLength: Long) {
        if (contentLength != 0L) {
            onProgress((100 * bytesWritten / contentLength).toInt())
        } else onProgress(0)
    }

    /**
     * 进度改变  百分比
     */
    abstract fun onProgress(progress: Int)

    /**
     * 下载完成
     * @param path 文件路径
     */
    abstract fun onDownloadFinish(path: String)

    abstract fun onError(msg: String)

}
