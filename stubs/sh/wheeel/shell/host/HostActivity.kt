// Stand-in for React Native's host Activity: hands permission answers and activity results to
// the React context, as ReactActivity does.
package sh.wheeel.shell.host

import android.app.Activity
import android.content.Intent
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

/**
 * Keeps the latest permission listener until it returns true; passes activity results to the
 * host's React context, if any.
 */
class HostActivity : Activity(), PermissionAwareActivity {
    var host: Host? = null
    private var permissionListener: PermissionListener? = null

    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
        permissionListener = listener
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
            permissionListener = null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        host?.ctx?.onActivityResult(this, requestCode, resultCode, data)
    }
}
