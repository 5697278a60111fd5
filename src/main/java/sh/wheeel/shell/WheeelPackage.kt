/*
 * Gives React Native the app's six native modules and two view managers; each call builds new
 * instances, the modules bound to the context it is given.
 */
package sh.wheeel.shell

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import sh.wheeel.shell.apkinspect.ApkInspectModule
import sh.wheeel.shell.bridge.BridgeModule
import sh.wheeel.shell.bridge.SurfaceViewManager
import sh.wheeel.shell.packager.PackagerModule
import sh.wheeel.shell.signin.SigninModule
import sh.wheeel.shell.voice.VoiceCaptureModule
import sh.wheeel.shell.voice.VoiceModule
import sh.wheeel.shell.web.WebViewManager

/** What React Native loads: every native module and view manager of the app. */
class WheeelPackage : ReactPackage {
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> = listOf(
        ApkInspectModule(ctx),
        BridgeModule(ctx),
        PackagerModule(ctx),
        SigninModule(ctx),
        VoiceModule(ctx),
        VoiceCaptureModule(ctx),
    )

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> = listOf(
        WebViewManager(),
        SurfaceViewManager(),
    )
}
