// Stand-in for EGL14's native class init, which alone sets EGL_NO_DISPLAY, EGL_NO_CONTEXT and
// EGL_NO_SURFACE: here they get handle 0, as on a device. Robolectric's ShadowEGL14 (extended,
// since one shadow per class is used) answers the EGL calls themselves.
package sh.wheeel.shell.host

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEGL14
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(EGL14::class)
class ShadowEglNone : ShadowEGL14() {
    companion object {
        private fun <T> none(c: Class<T>): T = ReflectionHelpers.callConstructor(c, ClassParameter.from(Long::class.javaPrimitiveType, 0L))

        @JvmStatic @Implementation
        fun _nativeClassInit() {
            EGL14.EGL_NO_DISPLAY = none(EGLDisplay::class.java)
            EGL14.EGL_NO_CONTEXT = none(EGLContext::class.java)
            EGL14.EGL_NO_SURFACE = none(EGLSurface::class.java)
        }
    }
}
