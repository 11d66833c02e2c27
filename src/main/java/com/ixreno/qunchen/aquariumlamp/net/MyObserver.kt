/*
 * Observer that only writes each callback, including the item and any error, to the log under the
 * "Observer" tag and takes no other action.
 */
package com.ixreno.qunchen.aquariumlamp.net

import android.util.Log
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 回调接口的实现类
 */
class MyObserver<T> : Observer<T> {
    override fun onNext(t: T ) {
        Log.e("Observer","onNext $t")
    }

    override fun onComplete() {
        Log.e("Observer","onComplete")
    }

    override fun onSubscribe(d: Disposable) {
        Log.e("Observer","onSubscribe")
    }

    override fun onError(e: Throwable) {
        Log.e("Observer","onError $e")
    }
}
