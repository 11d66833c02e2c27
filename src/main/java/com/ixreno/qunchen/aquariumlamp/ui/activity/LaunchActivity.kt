/*
 * Shows a launch screen that requests runtime permissions and, once the result arrives, opens the
 * next screen after a 1.5-second delay. The target depends on the package name: one containing
 * "test" goes to FOTAActivity, one containing "update" to Ota42Activity, and any other to
 * AquariumsActivity. The pending start is posted on the activity's Handler and cleared in
 * onDestroy, so a launch screen that has been closed does not open another.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseActivity
import com.ixreno.qunchen.aquariumlamp.ui.dialog.HintDialog
import com.ixreno.qunchen.aquariumlamp.util.PermissionTool
import com.ixreno.qunchen.otademo.Ota42Activity
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import java.util.ArrayList

class LaunchActivity : BaseActivity() {

    private val permissionList = ArrayList<String>()
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread, so the delayed start runs on the UI thread.
     */
    private val handler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        PermissionTool().checkPermissions(this) // 申请的是应用需要的权限集合
    }

    private fun startDelayed() {
        // Clearing earlier posts first means a second call restarts the 1500 ms timer instead of
        // queueing a second start, so only one screen opens.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The checks run in order, so a package name containing both words, such as
                // "x.test.update", goes to FOTAActivity. Each branch finishes the launch screen so
                // Back does not return to it.
                if (baseContext.packageName != null && baseContext.packageName.contains("test")) {
                    startActivity(Intent(this@LaunchActivity, FOTAActivity::class.java))
                    finish()
                } else if (baseContext.packageName != null && baseContext.packageName.contains("update")) {
                    startActivity(Intent(this@LaunchActivity, Ota42Activity::class.java))
                    finish()
                } else {
                    startActivity(Intent(this@LaunchActivity, AquariumsActivity::class.java))
                    finish()
                }
            }
        }, 1500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the pending start here stops the delayed runnable from opening a screen after
        // the user has left.
        handler.removeCallbacksAndMessages(null)
    }

    private fun checkPerMission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        AndPermission.with(this).runtime().permission(Permission.Group.LOCATION)
            .onGranted(object : Action<List<String?>> {
                override fun onAction(data: List<String?>) {
                    startDelayed()
                }
            }).onDenied(object : Action<List<String?>> {
                override fun onAction(data: List<String?>) {
                    HintDialog.showDialog(
                        this@LaunchActivity,
                        getString(R.string.permission_hint),
                        object : HintDialog.HintDialogListener {
                            override fun onSure() {
                                finish()
                            }

                            override fun ondismiss() {
                                finish()
                            }
                        }
                    )
                }
            }).start()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Denied permissions are only logged, and startDelayed runs whatever the results are,
            // so the app goes on even if every permission was refused.
            PermissionTool.RequestCode -> {
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Log.e("p", "拒绝的权限名称：" + permissions[i])
                        Log.e("p", "拒绝的权限结果：" + grantResults[i]);
                        Log.e("p", "有权限未授权，可以弹框出来，让客户去手机设置界面授权。。。");

                    } else {
                        Log.e("p", "授权的权限名称：" + permissions[i])
                        Log.e("p", "授权的权限结果：" + grantResults[i]);
                    }
                }
                startDelayed()
            }
            // The next screen is scheduled first. If the first permission was denied and the
            // system would still show a rationale, the launch screen is closed, and onDestroy then
            // clears the pending start if it has not yet run.
            321 -> {
                startDelayed()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (grantResults.isNotEmpty() && permissions.isNotEmpty()) {
                        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            val showRequestPermission =
                                shouldShowRequestPermissionRationale(permissions[0])
                            if (showRequestPermission) {
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }
}
