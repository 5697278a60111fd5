/*
 * Lets React Native show a View held by a bridge session: the surface prop's token is looked up in
 * BridgeSessions and that view is moved into the manager's FrameLayout.
 */
package sh.wheeel.shell.bridge

import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/** Shows the View that a bridge session made, named by its `sessionId:handle` surface token. */
class SurfaceViewManager : SimpleViewManager<FrameLayout>() {
  override fun getName(): String = "WheeelSurface"

  override fun createViewInstance(context: ThemedReactContext): FrameLayout = FrameLayout(context)

  @ReactProp(name = "surface")
  fun setSurface(view: FrameLayout, token: String?) {
    // Clearing first means a null or unknown token leaves the frame empty.
    view.removeAllViews()
    val v = BridgeSessions.view(token) ?: return
    (v.parent as? ViewGroup)?.removeView(v)
    // The view leaves any earlier parent first, since Android refuses a child that already has
    // one; -1 by -1 is MATCH_PARENT, so it fills the frame.
    view.addView(v, FrameLayout.LayoutParams(-1, -1))
  }
}
