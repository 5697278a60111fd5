// Stand-in for the display's vsync as a render thread sees it. Robolectric hands a Choreographer
// its vsync the moment it asks, moving the clock on a frame, so a thread that draws without end
// (World's GL thread) would race the clock on its own. Here a Choreographer on a thread other than
// the main one waits for each vsync until the host lets a frame of time pass (Host.pass); then
// Robolectric's own vsync follows. The main thread's vsyncs stay Robolectric's.
package sh.wheeel.shell.host

import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.locks.LockSupport
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowDisplayEventReceiver
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(className = "android.view.DisplayEventReceiver", isInAndroidSdk = false)
class ShadowVsync : ShadowDisplayEventReceiver() {
    @Implementation
    fun scheduleVsync() {
        if (Looper.myLooper() != Looper.getMainLooper())
            Semaphore(0).also { parked.add(Thread.currentThread() to it) }.acquire()
        reflector(Real::class.java, realReceiver).scheduleVsync()
    }

    @ForType(className = "android.view.DisplayEventReceiver")
    private interface Real {
        @Direct fun scheduleVsync()
    }

    companion object {
        /** Render threads waiting for their vsync. */
        private val parked = LinkedBlockingQueue<Pair<Thread, Semaphore>>()

        /** Whether a render thread waits for its vsync. */
        fun waiting(): Boolean = parked.isNotEmpty()

        /** Gives each waiting render thread its vsync and waits until it has drawn that frame and
         *  waits again (or has ended); false when none was waiting. */
        fun frame(): Boolean {
            val now = ArrayList<Pair<Thread, Semaphore>>().also { parked.drainTo(it) }
            now.forEach { it.second.release() }
            val end = System.currentTimeMillis() + 1000
            for ((t, _) in now)
                while (t.isAlive && parked.none { it.first === t } && System.currentTimeMillis() < end) LockSupport.parkNanos(50_000)
            return now.isNotEmpty()
        }

        @JvmStatic @Resetter
        fun reset() = parked.clear()
    }
}
