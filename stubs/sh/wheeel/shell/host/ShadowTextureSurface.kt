// Stand-in for the device's hardware drawing, which hands a TextureView its SurfaceTexture
// (there is no hardware canvas here): once the view is laid out with a size, it gets a
// SurfaceTexture and its listener's onSurfaceTextureAvailable is called, as at a first draw.
package sh.wheeel.shell.host

import android.graphics.SurfaceTexture
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(TextureView::class)
class ShadowTextureSurface : ShadowTextureView() {
    @RealObject private lateinit var view: TextureView

    @Implementation
    protected fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        reflector(Real::class.java, view).onSizeChanged(w, h, ow, oh)
        if (view.surfaceTexture != null || w <= 0 || h <= 0) return
        val st = SurfaceTexture(false)
        view.setSurfaceTexture(st)
        view.surfaceTextureListener?.onSurfaceTextureAvailable(st, w, h)
    }

    @ForType(TextureView::class)
    private interface Real {
        @Direct fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int)
    }
}
