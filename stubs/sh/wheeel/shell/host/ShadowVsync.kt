// Stand-in for the display's vsync as a render thread sees it. Robolectric hands a Choreographer
// its vsync the moment it asks, moving the clock on a frame, so a thread that draws without end
// (World's GL thread) would race the clock on its own. Here a Choreographer on a thread other than
// the main one gets its vsync when the host lets a frame of time pass (Host.pass): Robolectric's own
// vsync then, and the thread draws that frame before the host goes on. The main thread's vsyncs stay
// Robolectric's.
package sh.wheeel.shell.host

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowDisplayEventReceiver
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(className = "android.view.DisplayEventReceiver", isInAndroidSdk = false)
class ShadowVsync : ShadowDisplayEventReceiver() {
    @Implementation
    fun scheduleVsync() {
        val looper = Looper.myLooper()
        if (looper != null && looper != Looper.getMainLooper()) waiting[realReceiver] = looper
        else reflector(Real::class.java, realReceiver).scheduleVsync()
    }

    @ForType(className = "android.view.DisplayEventReceiver")
    private interface Real {
        @Direct fun scheduleVsync()
    }

    companion object {
        /** Render threads' receivers waiting for a vsync, with their loopers. */
        private val waiting = ConcurrentHashMap<Any, Looper>()

        /** Gives each waiting render thread its vsync and lets it draw that frame; false when none
         *  was waiting. */
        fun frame(): Boolean {
            if (waiting.isEmpty()) settle()
            val now = HashMap(waiting)
            now.keys.forEach { waiting.remove(it) }
            for ((receiver, looper) in now) {
                reflector(Real::class.java, receiver).scheduleVsync()
                if (looper.thread.isAlive) shadowOf(looper).idle()
            }
            return now.isNotEmpty()
        }

        /** Lets each background looper finish what it is running: a render thread still opening
         *  asks for its vsync at the end. */
        private fun settle() {
            for (l in ShadowLooper.getAllLoopers()) {
                if (l == Looper.getMainLooper() || !l.thread.isAlive) continue
                val done = CountDownLatch(1)
                if (Handler(l).post { done.countDown() }) done.await(1, TimeUnit.SECONDS)
            }
        }

        @JvmStatic @Resetter
        fun reset() = waiting.clear()
    }
}
