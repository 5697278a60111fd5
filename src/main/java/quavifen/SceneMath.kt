package quavifen

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Geometry, colour and image helpers, kept free of Android so they are
 * plain functions.
 */
object SceneMath {

    /** Cap on items in one scene. */
    const val MAX_ITEMS = 2000

    /** Cap on a painted line's points. */
    const val MAX_POINTS = 8000

    /** Wait after a clear-all, in milliseconds. */
    const val CLEAR_WAIT_MS = 150L

    /**
     * Bounding box [minX, minY, maxX, maxY] of the largest patch of "on"
     * pixels, where pixels up to two cells apart count as connected.
     * Null when nothing is on.
     */
    fun largestPatch(on: BooleanArray, w: Int, h: Int): IntArray? {
        // -1 means unvisited. A visited pixel holds the index of the pixel that started its patch.
        val seen = IntArray(w * h) { -1 }
        // seen is set before a pixel is queued, so each pixel enters at most once and tail never
        // exceeds w * h.
        val queue = IntArray(w * h)
        var best: IntArray? = null
        var bestSize = 0
        for (start in 0 until w * h) {
            if (!on[start] || seen[start] >= 0) continue
            val mark = start
            seen[start] = mark
            queue[0] = start
            var head = 0
            var tail = 1
            var minX = w
            var minY = h
            var maxX = -1
            var maxY = -1
            var size = 0
            while (head < tail) {
                val cur = queue[head++]
                size++
                val cx = cur % w
                val cy = cur / w
                if (cx < minX) minX = cx
                if (cx > maxX) maxX = cx
                if (cy < minY) minY = cy
                if (cy > maxY) maxY = cy
                // Neighbours within two cells, not just adjacent ones.
                for (dy in -2..2) for (dx in -2..2) {
                    val nx = cx + dx
                    val ny = cy + dy
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                    val ni = ny * w + nx
                    if (on[ni] && seen[ni] < 0) {
                        seen[ni] = mark
                        queue[tail++] = ni
                    }
                }
            }
            // The comparison is strict, so on a tie the patch found first in row-major order is
            // kept.
            if (size > bestSize) {
                bestSize = size
                best = intArrayOf(minX, minY, maxX, maxY)
            }
        }
        return best
    }

    /**
     * The pause between animation steps. A measured gap that agrees with
     * the previous one is used; otherwise the asked-for time, then a gap
     * in a plausible range, then 120 ms.
     */
    fun stepTime(gap: Long, before: Long, asked: Long): Long = when {
        // The gap is within 30% of the previous one.
        gap in 60L..1500L && before > 0 && abs(gap - before) * 10 <= before * 3 -> gap
        // A negative asked value means none was given.
        asked >= 0 -> asked
        gap in 30L..120L -> gap
        else -> 120L
    }

    /**
     * Fit a board of size [boardW]x[boardH] into the screen: scale and
     * left/top offset that centre it.
     */
    fun fit(viewW: Float, viewH: Float, boardW: Float, boardH: Float): FloatArray {
        // A zero scale collapses the board instead of dividing by zero.
        if (viewW <= 0f || viewH <= 0f || boardW <= 0f || boardH <= 0f) return floatArrayOf(0f, 0f, 0f)
        // For a 1080x1920 view and a 540x540 board, scale is 2 and the offsets are 0 and 420.
        val scale = min(viewW / boardW, viewH / boardH)
        return floatArrayOf(scale, (viewW - boardW * scale) / 2f, (viewH - boardH * scale) / 2f)
    }

    /**
     * Centre-based hit test: a point inside a [w]x[h]-at-(cx,cy) patch,
     * growing each side to at least [least] so a thin item stays
     * grabbable.
     */
    fun inside(
        x: Float, y: Float,
        cx: Float, cy: Float, w: Float, h: Float,
        least: Float,
    ): Boolean {
        // abs keeps flipped, negative sizes usable. With w = 2 and least = 48, the half-width is
        // 24.
        val hw = max(abs(w), least) / 2f
        val hh = max(abs(h), least) / 2f
        return x >= cx - hw && x <= cx + hw && y >= cy - hh && y <= cy + hh
    }

    /**
     * Whether two centred boxes' centres are within 1.25 times their
     * half-size sum on both axes.
     */
    fun touching(
        x1: Float, y1: Float, w1: Float, h1: Float,
        x2: Float, y2: Float, w2: Float, h2: Float,
    ): Boolean {
        // For widths 40 and 60, th = 50 * 1.25 = 62.5.
        val th = (abs(w1) + abs(w2)) / 2f * 1.25f
        val tv = (abs(h1) + abs(h2)) / 2f * 1.25f
        return abs(x1 - x2) <= th && abs(y1 - y2) <= tv
    }

    /**
     * Whether all [dx] values and all [dy] values are each within [slack]
     * of their list's first value.
     */
    fun asOne(dx: List<Float>, dy: List<Float>, slack: Float): Boolean {
        // An empty dx list is true without looking at dy.
        if (dx.isEmpty()) return true
        // The floor lets values that differ only by float rounding match even when slack is zero
        // or negative.
        val s = max(slack, 0.0001f)
        return dx.all { abs(it - dx[0]) <= s } && dy.all { abs(it - dy[0]) <= s }
    }

    /** Whether a colour is near grey with a mean brightness of at least [floor]. */
    fun lightGrey(c: Int, floor: Int): Boolean {
        val r = (c shr 16) and 0xff
        val g = (c shr 8) and 0xff
        val b = c and 0xff
        val spread = max(r, max(g, b)) - min(r, min(g, b))
        return spread <= 26 && (r + g + b) / 3 >= floor
    }

    /**
     * The shade of a light grey two-tone checker read from the image
     * border: the darker tone less 24, at least 100, or 0 when the border
     * does not look like such a checker.
     */
    fun checkerGround(px: IntArray, w: Int, h: Int): Int {
        // Every border pixel.
        val edge = ArrayList<Int>((w + h) * 2)
        // Corner pixels are counted twice. px must hold w * h entries, with w and h at least 1.
        for (x in 0 until w) {
            edge.add(px[x]); edge.add(px[(h - 1) * w + x])
        }
        for (y in 0 until h) {
            edge.add(px[y * w]); edge.add(px[y * w + w - 1])
        }
        if (edge.count { lightGrey(it, 0) } < edge.size * 0.85) return 0
        val greys = edge.filter { lightGrey(it, 100) }
        // At least 60% of the border must be light grey with a mean of at least 100.
        if (greys.size < edge.size * 0.6) return 0
        fun lum(c: Int) = (((c shr 16) and 0xff) + ((c shr 8) and 0xff) + (c and 0xff)) / 3
        val lums = greys.map { lum(it) }.sorted()
        // The 10th and 90th percentiles ignore outliers. greys is non-empty here whenever the
        // border is non-empty.
        var lo = lums[lums.size / 10]
        val hi = lums[lums.size * 9 / 10]
        // The two tones must be clearly apart.
        if (hi - lo < 18) return 0
        val mid = (lo + hi) / 2
        // Neighbouring pairs along a border line that cross the mid tone.
        fun flips(idx: (Int) -> Int, n: Int): Int {
            var count = 0
            for (i in 1 until n) {
                val a = px[idx(i)]
                val b = px[idx(i - 1)]
                // Both pixels must be light, so dark ink on the border does not count as a checker
                // edge.
                if (lum(a) >= 100 && lum(b) >= 100 &&
                    (lum(a) > mid) != (lum(b) > mid)
                ) count++
            }
            return count
        }
        val flipCount = flips({ it }, w) + flips({ (h - 1) * w + it }, w) +
            flips({ it * w }, h) + flips({ it * w + w - 1 }, h)
        // A plain grey border has almost no flips, so fewer than 8 over all four sides means no
        // checker.
        if (flipCount < 8) return 0
        // The result becomes lightGrey's floor in clearGround, so both tones pass it. With lo =
        // 190 it returns 166.
        return max(100, lo - 24)
    }

    /**
     * Make a captured image's background transparent, so only what was
     * drawn is left.
     *
     * The ground is either a checker shade read from the border or the
     * top-left pixel's colour. Pixels close to it are flooded from the
     * border, spreading also through plain pixels that change only a
     * little from their neighbour. Then large bright plain regions that
     * touch cleared space are cleared, then large leftover patches close
     * to the ground, and finally the edges are defringed.
     */
    fun clearGround(px: IntArray, w: Int, h: Int) {
        if (w < 2 || h < 2 || px.size < w * h) return
        val bg = px[0]
        val ground = checkerGround(px, w, h)
        fun groundClose(c: Int): Boolean =
            if (ground > 0) lightGrey(c, ground)
            else abs(((c shr 16) and 0xff) - ((bg shr 16) and 0xff)) +
                abs(((c shr 8) and 0xff) - ((bg shr 8) and 0xff)) +
                abs((c and 0xff) - (bg and 0xff)) <= 60
        val n = w * h
        val stack = IntArray(n)
        var top = 0
        val done = BooleanArray(n)
        // A stricter test used to seed the last pass.
        fun nearGround(c: Int): Boolean =
            if (ground > 0) lightGrey(c, ground)
            else abs(((c shr 16) and 0xff) - ((bg shr 16) and 0xff)) +
                abs(((c shr 8) and 0xff) - ((bg shr 8) and 0xff)) +
                abs((c and 0xff) - (bg and 0xff)) <= 36
        // A pixel is marked done when pushed, so it is pushed at most once and the stack of n
        // entries cannot overflow.
        fun enqueue(idx: Int) {
            if (!done[idx] && groundClose(px[idx])) { done[idx] = true; stack[top++] = idx }
        }
        // The flood compares against the pixels as they were before clearing.
        val original = px.copyOf()
        // Whether the flood spreads from [from] into [idx]: ground, or a
        // plain pixel almost the same as the one it came from and not far
        // from the background.
        fun spreadsInto(idx: Int, from: Int): Boolean =
            (groundClose(original[idx]) || (isPlain(original[idx]) &&
                colorDist(original[idx], original[from]) <= 6 && colorDist(original[idx], bg) <= 240))
        for (x in 0 until w) {
            enqueue(x); enqueue((h - 1) * w + x)
        }
        for (y in 0 until h) {
            enqueue(y * w); enqueue(y * w + w - 1)
        }
        while (top > 0) {
            val idx = stack[--top]
            // From here on, 0 marks a cleared pixel, so an input pixel that is already 0 is
            // treated as cleared by every later pass.
            px[idx] = 0
            val x = idx % w
            // Neighbours go through spreadsInto, not enqueue, so near-grey pixels close to their
            // neighbour can carry the flood beyond groundClose.
            if (x > 0 && !done[idx - 1]) if (spreadsInto(idx - 1, idx)) { done[idx - 1] = true; stack[top++] = idx - 1 }
            if (x < w - 1 && !done[idx + 1]) if (spreadsInto(idx + 1, idx)) { done[idx + 1] = true; stack[top++] = idx + 1 }
            if (idx >= w && !done[idx - w]) if (spreadsInto(idx - w, idx)) { done[idx - w] = true; stack[top++] = idx - w }
            if (idx < (h - 1) * w && !done[idx + w]) if (spreadsInto(idx + w, idx)) { done[idx + w] = true; stack[top++] = idx + w }
        }
        // Bright plain regions touching cleared space are cleared when
        // they are large.
        val minRegion = max(400, n / 60)
        val region = IntArray(n)
        val taken = BooleanArray(n)
        for (seed in 0 until n) {
            if (px[seed] == 0 || taken[seed]) continue
            val c = px[seed]
            if (!isPlain(c)) continue
            // A channel sum of at least 510 means a mean of at least 170.
            if (((c shr 16) and 0xff) + ((c shr 8) and 0xff) + (c and 0xff) < 510) continue
            val x0 = seed % w
            val onEdge = (x0 > 0 && px[seed - 1] == 0) || (x0 < w - 1 && px[seed + 1] == 0) ||
                (seed >= w && px[seed - w] == 0) || (seed < (h - 1) * w && px[seed + w] == 0)
            if (!onEdge) continue
            taken[seed] = true
            stack[0] = seed
            // This top shadows the outer one. The outer top is 0 at this point, so sharing the
            // stack is harmless.
            var top = 1
            var size = 0
            while (top > 0) {
                val i = stack[--top]
                region[size++] = i
                val x = i % w
                for (d in intArrayOf(-1, 1, -w, w)) {
                    val j = i + d
                    if (j < 0 || j >= w * h) continue
                    if (d == -1 && x == 0) continue
                    if (d == 1 && x == w - 1) continue
                    if (taken[j]) continue
                    val cj = px[j]
                    // Members are compared with the seed colour, not their neighbour, so the
                    // region cannot drift away from it.
                    if (cj != 0 && colorDist(cj, c) <= 40) { taken[j] = true; stack[top++] = j }
                }
            }
            // Pixels of a region that is too small stay taken and are not tried again as seeds.
            // For 512x512, minRegion is 262144 / 60 = 4369.
            if (size < minRegion) continue
            for (k in 0 until size) px[region[k]] = 0
        }
        // Patches of ground the border flood did not reach are cleared
        // when they are large enough.
        val minPatch = Math.max(40, n / 600)
        val harvest = IntArray(n)
        for (seed in 0 until n) {
            // Pixels reached by the border flood stay done. A patch found here stays done even
            // when too small, so it is never seeded again.
            if (done[seed]) continue
            val c = px[seed]
            // The seed must pass the stricter 36 test, but enqueue spreads with the looser 60
            // test.
            if (c == 0 || !nearGround(c)) continue
            // The outer top is back at 0 after the border flood, so the stack is reused from its
            // start.
            done[seed] = true; stack[top++] = seed
            var took = 0
            while (top > 0) {
                val i = stack[--top]
                harvest[took++] = i
                val x = i % w
                if (x > 0) enqueue(i - 1)
                if (x < w - 1) enqueue(i + 1)
                if (i >= w) enqueue(i - w)
                if (i < (h - 1) * w) enqueue(i + w)
            }
            // For 512x512 the threshold is max(40, 262144 / 600) = 436 pixels.
            if (took >= minPatch) for (k in 0 until took) px[harvest[k]] = 0
        }
        // The colour taken back out is always the original top-left pixel, even when a checker
        // ground was detected.
        defringe(px, w, h, bg)
    }

    /** Sum of absolute RGB channel differences, 0..765. */
    private fun colorDist(a: Int, b: Int): Int =
        abs(((a shr 16) and 0xff) - ((b shr 16) and 0xff)) +
            abs(((a shr 8) and 0xff) - ((b shr 8) and 0xff)) +
            abs((a and 0xff) - (b and 0xff))

    /** Whether a colour is near grey: its channels within 24 of each other. */
    private fun isPlain(c: Int): Boolean {
        val r = (c shr 16) and 0xff
        val g = (c shr 8) and 0xff
        val b = c and 0xff
        val spread = max(r, max(g, b)) - min(r, min(g, b))
        return spread <= 24
    }

    /**
     * Whether the four corners are opaque, light, near grey and alike,
     * as a plain background would be.
     */
    fun boxedGround(px: IntArray, w: Int, h: Int): Boolean {
        if (w < 8 || h < 8) return false
        val corners = intArrayOf(px[0], px[w - 1], px[(h - 1) * w], px[h * w - 1])
        // ushr keeps alpha in 0..255, and shr would make opaque colours negative.
        if (corners.any { it ushr 24 < 250 }) return false
        fun ch(i: Int) = intArrayOf((corners[i] shr 16) and 0xff, (corners[i] shr 8) and 0xff, corners[i] and 0xff)
        val cs = Array(4) { ch(it) }
        for (c in cs) {
            val spread = max(c[0], max(c[1], c[2])) - min(c[0], min(c[1], c[2]))
            val mean = (c[0] + c[1] + c[2]) / 3
            if (spread > 30 || mean < 120) return false
            // Every corner is compared with the first, which matches itself.
            if (abs(c[0] - cs[0][0]) + abs(c[1] - cs[0][1]) + abs(c[2] - cs[0][2]) > 45) return false
        }
        return true
    }

    /**
     * Soften the edge left after clearing the background. Pixels next to
     * cleared ones, and those in the ring after it that border a partly
     * transparent pixel, get an alpha from their distance to [ground]
     * relative to nearby solid ink, with the ground colour taken back out
     * of them; pixels almost the ground colour are cleared.
     */
    fun defringe(px: IntArray, w: Int, h: Int, ground: Int) {
        val br = (ground shr 16) and 0xff
        val bgc = (ground shr 8) and 0xff
        val bb = ground and 0xff
        val maxD = 460
        val n = w * h
        val fringe = ByteArray(n) // 1 = next to a cleared pixel, 2 = next to ring 1
        for (pass in 1..2) {
            fun inBand(idx: Int) = if (pass == 1) px[idx] == 0 else fringe[idx].toInt() == 1
            for (i in 0 until n) {
                if (px[i] == 0 || fringe[i].toInt() != 0) continue
                val x = i % w
                if ((x > 0 && inBand(i - 1)) || (x < w - 1 && inBand(i + 1)) ||
                    (i >= w && inBand(i - w)) || (i < (h - 1) * w && inBand(i + w))
                ) fringe[i] = pass.toByte()
            }
        }
        for (pass in 1..2) for (i in 0 until n) {
            if (fringe[i].toInt() != pass) continue
            if (pass == 2) {
                // The second ring is only touched next to a first-ring
                // pixel that was made partly transparent.
                val x0 = i % w
                // Pass 1 finishes over every pixel before pass 2 starts, so the ring-1 alphas are
                // final here. The ushr reads alpha unsigned, 0..255.
                fun shielded(idx: Int) = fringe[idx].toInt() == 1 && (px[idx] ushr 24) < 255
                if ((x0 <= 0 || !shielded(i - 1)) && (x0 >= w - 1 || !shielded(i + 1)) &&
                    (i < w || !shielded(i - w)) && (i >= (h - 1) * w || !shielded(i + w))
                ) continue
            }
            val c = px[i]
            val r = (c shr 16) and 0xff
            val g = (c shr 8) and 0xff
            val b = c and 0xff
            val a = (abs(r - br) + abs(g - bgc) + abs(b - bb)).toFloat()
            // Strongest distance from the ground among solid pixels up to
            // three steps away along the axes.
            var stroke = 0
            val x = i % w
            val y = i / w
            for (k in 1..3) {
                for (d in arrayOf(intArrayOf(1, 0), intArrayOf(-1, 0), intArrayOf(0, 1), intArrayOf(0, -1))) {
                    val nx = x + d[0] * k
                    val ny = y + d[1] * k
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                    val p = px[ny * w + nx]
                    // Only pixels that are not cleared and not fringe count as ink, so fringe
                    // pixels do not scale each other.
                    if (p == 0 || fringe[ny * w + nx].toInt() != 0) continue
                    stroke = maxOf(
                        stroke,
                        abs(((p shr 16) and 0xff) - br) + abs(((p shr 8) and 0xff) - bgc) + abs((p and 0xff) - bb)
                    )
                }
            }
            // No strong ink nearby: use a fixed scale.
            if (stroke < 90) stroke = maxD
            // a = 230 against the fallback 460 gives ua 0.5 and alpha 127. Below 0.12 the pixel is
            // cleared, and from 0.97 up it is left as it is.
            val ua = (a / stroke).coerceIn(0f, 1f)
            if (ua < 0.12f) px[i] = 0
            else if (ua < 0.97f) {
                val alpha = (255 * ua).toInt()
                // Inverts the blend f = c * ua + g * (1 - ua). With ua 0.5, ground channel 255 and
                // seen channel 200, the result is (200 - 127.5) / 0.5 = 145.
                fun un(f: Int, g: Int) = (((f - g * (1f - ua)) / ua).toInt()).coerceIn(0, 255)
                px[i] = (alpha shl 24) or (un(r, br) shl 16) or (un(g, bgc) shl 8) or un(b, bb)
            }
        }
    }

    /**
     * Runs of true across [filled] as [start, end) pairs; a run starting
     * less than [gap] after the previous one's end is merged into it, and
     * runs shorter than [least] are dropped.
     */
    fun runs(filled: BooleanArray, gap: Int, least: Int): List<IntArray> {
        val result = ArrayList<IntArray>()
        var start = -1
        // The loop runs to filled.size inclusive so a run that reaches the end is closed.
        for (i in 0..filled.size) {
            val on = i < filled.size && filled[i]
            if (on && start < 0) start = i
            if (!on && start >= 0) {
                val last = result.lastOrNull()
                // Merging happens before the length filter, so short pieces can add up. With gap
                // 3, [0,5) and [7,10) become [0,10).
                if (last != null && start - last[1] < gap) last[1] = i
                else result.add(intArrayOf(start, i))
                start = -1
            }
        }
        return result.filter { it[1] - it[0] >= least }
    }

    /**
     * Cut a sprite strip of [frames] frames into cells [left, top, right,
     * bottom]: bands of rows holding ink, split into runs of columns
     * holding ink. When that does not give one cell per frame the strip
     * is cut evenly; a single frame gets the union of all cells.
     */
    fun cells(px: IntArray, w: Int, h: Int, frames: Int): List<IntArray> {
        // Alpha is read unsigned, and only above 0x28 counts as ink.
        fun solid(x: Int, y: Int) = (px[y * w + x] ushr 24) > 0x28
        val rows = BooleanArray(h) { y -> (0 until w).any { x -> solid(x, y) } }
        val blobs = ArrayList<IntArray>()
        // For h = 400, rows are merged across gaps under 10 and bands shorter than 13 are dropped.
        for (band in runs(rows, (h / 40).coerceAtLeast(2), (h / 30).coerceAtLeast(4))) {
            val cols = BooleanArray(w) { x -> (band[0] until band[1]).any { y -> solid(x, y) } }
            for (seg in runs(cols, (w / 60).coerceAtLeast(2), (w / 60).coerceAtLeast(4))) blobs += intArrayOf(seg[0], band[0], seg[1], band[1])
        }
        val found = if (blobs.size == frames || (frames <= 1 && blobs.isNotEmpty())) blobs
        else (0 until frames.coerceAtLeast(1)).map { i -> intArrayOf(i * w / frames.coerceAtLeast(1), 0, (i + 1) * w / frames.coerceAtLeast(1), h) }
        // The union is returned without trimming.
        if (frames <= 1 && found.size > 1) return listOf(intArrayOf(found.minOf { it[0] }, found.minOf { it[1] }, found.maxOf { it[2] }, found.maxOf { it[3] }))
        // Each cell is trimmed to its ink; cells with none are dropped.
        return found.map { trim(px, w, it) { x, y -> solid(x, y) } }.filter { it[2] > it[0] && it[3] > it[1] }
    }

    /** The extent of the solid pixels inside [r], or all zeros when there are none. */
    private fun trim(px: IntArray, w: Int, r: IntArray, solid: (Int, Int) -> Boolean): IntArray {
        var l = r[2]; var rr = r[0]; var t = r[3]; var b = r[1]
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) if (solid(x, y)) {
            if (x < l) l = x
            if (x + 1 > rr) rr = x + 1
            if (y < t) t = y
            if (y + 1 > b) b = y + 1
        }
        // An all-zero box has no area, so cells filters it out.
        return if (rr > l && b > t) intArrayOf(l, t, rr, b) else intArrayOf(0, 0, 0, 0)
    }

    /**
     * Whether a box centred at (x, y) overlaps the board, its size padded
     * to at least 4x[size] wide and 2x[size] high.
     */
    fun inView(
        x: Float, y: Float, w: Float, h: Float, size: Float,
        boardW: Float, boardH: Float,
    ): Boolean {
        val hw = max(abs(w), max(4f * size, 1f)) / 2f
        val hh = max(abs(h), max(2f * size, 1f)) / 2f
        return x + hw >= 0f && x - hw <= boardW &&
            y + hh >= 0f && y - hh <= boardH
    }

    /**
     * Classify a swipe: the axis the movement leans toward decides the
     * name; below [least] on both axes it is no swipe and null.
     */
    fun swipe(dx: Float, dy: Float, least: Float): String? {
        if (abs(dx) < least && abs(dy) < least) return null
        // On a tie the swipe is horizontal.
        return if (abs(dx) >= abs(dy)) if (dx > 0f) "right" else "left"
        else if (dy > 0f) "down" else "up"
    }

    /**
     * Parse a colour: "#RRGGBB" or "#AARRGGBB" (with or without the
     * leading #). Anything unreadable falls back to [otherwise].
     */
    fun color(text: String, otherwise: Int): Int {
        val hex = text.trim().removePrefix("#")
        if (hex.length != 6 && hex.length != 8) return otherwise
        // Eight hex digits can exceed Int, so the value is parsed as Long and toInt keeps its low
        // 32 bits.
        val v = hex.toLongOrNull(16) ?: return otherwise
        // A six-digit value carries no alpha, so it is opaque.
        return if (hex.length == 6) (v or 0xFF000000L).toInt() else v.toInt()
    }

    /** Squared distance between two points. */
    fun apart(x: Float, y: Float, cx: Float, cy: Float): Float {
        val dx = x - cx
        val dy = y - cy
        // Squared, so a caller compares against radius squared without a square root.
        return dx * dx + dy * dy
    }

    /**
     * Linear interpolation between a and b at progress p (not clamped:
     * callers pass 0..1 or an already-clamped factor).
     */
    fun between(a: Float, b: Float, p: Float): Float = a + (b - a) * p

    /**
     * Where an animation has got to: 0..1 from start time, duration
     * and now, clamped. A zero (or negative) duration is already done.
     */
    fun progress(now: Long, t0: Long, dur: Long): Float {
        // dur is checked first, so the division below never divides by zero.
        if (dur <= 0 || now >= t0 + dur) return 1f
        if (now <= t0) return 0f
        return (now - t0).toFloat() / dur
    }
}
