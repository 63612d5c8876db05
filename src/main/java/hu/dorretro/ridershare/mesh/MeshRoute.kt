/*
 * Packs a Route into a small versioned byte format and back, and slices the bytes into fixed-size
 * chunks. encode simplifies the geometry at rising tolerances while keeping each step's nearest
 * point, and returns the first result within MAX_BYTES, first with step names and then without.
 * Points travel as delta-encoded fixed-point coordinates in zigzag varints, and each step refers
 * to a point by its index in the sent list. decodeOrThrow reads the same fields in the same order,
 * so any change to the write order in encodeWith must be mirrored there.
 */
package hu.dorretro.ridershare.mesh

import hu.dorretro.ridershare.data.Route
import hu.dorretro.ridershare.data.RouteStep
import java.io.ByteArrayOutputStream
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToLong

/**
 * Compact route encoding.
 * v1 binary codec + Douglas–Peucker + size cap, split into fixed-size chunks.
 * Best-effort decode by design.
 */
object MeshRoute {

    const val CHUNK_BYTES = 126
    private const val MAX_BYTES = 1800
    // Turn-by-turn (step) catalogues; the index in each list is what goes on the wire.
    private val TYPES = listOf(
        "turn", "depart", "arrive", "continue",
        "new name", "roundabout", "rotary", "fork", "merge", "end of road",
        "on ramp", "off ramp", "notification", "exit roundabout", "exit rotary",
        "roundabout turn", "use lane"
    )
    private val MODIFIERS = listOf("", "left", "right", "slight left", "slight right", "sharp left", "sharp right", "straight", "uturn")

    fun encode(route: Route): ByteArray? {
        // A route with fewer than two points yields null rather than bytes.
        if (route.geometry.size < 2) return null
        val tolerances = listOf(3.0, 6.0, 10.0, 15.0, 25.0, 40.0, 60.0, 100.0, 150.0, 250.0, 400.0)
        // Names are dropped only after every tolerance has failed to fit with them.
        for (names in listOf(true, false)) {
            for (tol in tolerances) {
                val b = encodeWith(route, tol, names)
                if (b.size <= MAX_BYTES) return b
            }
        }
        // This last pass is returned even if it still exceeds MAX_BYTES.
        return encodeWith(route, 800.0, false)
    }

    private fun encodeWith(route: Route, tolerance: Double, names: Boolean): ByteArray {
        val g = route.geometry.filter { it.size >= 2 }
        val keep = simplify(g, tolerance)
        // Each step's nearest original point is forced in, so simplification cannot remove the
        // point that step will be pinned to.
        for (s in route.steps) keep.add(nearest(g, s.lat, s.lng))
        val idx = keep.toSortedSet().toList()
        val pts = idx.map { g[it] }

        val out = ByteArrayOutputStream()
        out.write(0x01) // version
        uvar(out, maxOf(0L, (route.distance ?: 0.0).roundToLong()))
        uvar(out, maxOf(0L, (route.duration ?: 0.0).roundToLong()))
        uvar(out, pts.size.toLong())
        var pLat = 0L; var pLng = 0L
        pts.forEach { p ->
            val la = (p[0] * 1e5).roundToLong(); val ln = (p[1] * 1e5).roundToLong()
            // Coordinates become integers in 1e-5 degree units, and only the change from the
            // previous point is written. For example, 47.50000 writes 4750000, and a next point at
            // 47.50012 writes 12.
            svar(out, la - pLat); svar(out, ln - pLng); pLat = la; pLng = ln
        }
        uvar(out, route.steps.size.toLong())
        route.steps.forEach { s ->
            uvar(out, nearest(pts, s.lat, s.lng).toLong())
            // Unknown types fall back to index 0. The high bit of the type byte carries foot mode,
            // which decode reads back as "foot" and otherwise as "ride".
            var t = TYPES.indexOf(s.type); if (t < 0) t = 0
            out.write((t and 0x7F) or (if (s.mode == "foot") 0x80 else 0x00))
            out.write(MODIFIERS.indexOf(s.modifier ?: "").coerceAtLeast(0))
            // exit is clamped to one byte, and decode turns 0 back into null.
            out.write((s.exit ?: 0).coerceIn(0, 255))
            uvar(out, maxOf(0L, s.distance.roundToLong()))
            val nb = if (names) utf8Max(s.name, 24) else ByteArray(0)
            // A length byte precedes the name bytes, and it is 0 when names are off.
            out.write(nb.size); out.write(nb)
        }
        return out.toByteArray()
    }

    /**
     * Splits the data into consecutive slices of CHUNK_BYTES, with a shorter last slice. For
     * example, 300 bytes give 126, 126 and 48, and empty data gives an empty list.
     */
    fun chunks(data: ByteArray): List<ByteArray> =
        (0 until data.size step CHUNK_BYTES).map { data.copyOfRange(it, minOf(data.size, it + CHUNK_BYTES)) }

    /**
     * Any read past the end, or any other exception while parsing, yields null instead of
     * propagating.
     */
    fun decode(data: ByteArray): Route? = runCatching { decodeOrThrow(data) }.getOrNull()

    private fun decodeOrThrow(data: ByteArray): Route? {
        val r = Reader(data)
        if (r.readByte() != 0x01) return null
        val dist = r.readUvar().toDouble()
        val dur = r.readUvar().toDouble()
        // Every point takes at least two bytes on the wire.
        val count = r.readUvar()
        if (count < 0 || count > data.size / 2) return null
        val n = count.toInt()
        val geom = ArrayList<List<Double>>(n)
        var la = 0L; var ln = 0L
        repeat(n) {
            // Running sums undo the deltas written by encodeWith.
            la += r.readSvar(); ln += r.readSvar(); geom.add(listOf(la / 1e5, ln / 1e5))
        }
        val steps = ArrayList<RouteStep>()
        val sc = r.readUvar().toInt()
        repeat(sc) {
            // Out-of-range point indices are clamped onto the geometry. With zero points the clamp
            // range is empty and throws, which decode turns into null.
            val go = r.readUvar().toInt().coerceIn(0, geom.lastIndex)
            val typeB = r.readByte(); val mod = r.readByte(); val ex = r.readByte()
            val d = r.readUvar().toDouble(); val nl = r.readByte()
            val name = String(r.readBytes(nl), Charsets.UTF_8)
            steps.add(
                RouteStep(
                    lat = geom[go][0], lng = geom[go][1],
                    type = TYPES.getOrElse(typeB and 0x7F) { "turn" },
                    modifier = MODIFIERS.getOrElse(mod) { "" }.ifEmpty { null },
                    exit = ex.takeIf { it > 0 },
                    name = name, distance = d,
                    mode = if (typeB and 0x80 != 0) "foot" else "ride"
                )
            )
        }
        return Route(geometry = geom, distance = dist, duration = dur, steps = steps)
    }

    // ── geometry ─────────────────────────────────────────────────────────────
    private fun meters(a: List<Double>, b: List<Double>): Double {
        val kl = 111_000.0
        // This is a flat approximation at about 111 km per degree, with longitude shrunk by the
        // cosine of a's latitude. For example, 0.001° of latitude apart gives 111 m.
        return hypot((a[0] - b[0]) * kl, (a[1] - b[1]) * kl * cos(Math.toRadians(a[0])))
    }

    /**
     * A linear scan returns the first index with the smallest distance, and an empty list gives 0.
     */
    private fun nearest(g: List<List<Double>>, lat: Double, lng: Double): Int {
        val p = listOf(lat, lng); var best = 0; var bd = Double.MAX_VALUE
        g.forEachIndexed { i, a -> val d = meters(p, a); if (d < bd) { bd = d; best = i } }
        return best
    }

    private fun segDist(p: List<Double>, a: List<Double>, b: List<Double>): Double {
        val k = cos(Math.toRadians(a[0])); val kl = 111_000.0
        val ax = a[1] * kl * k; val ay = a[0] * kl
        val bx = b[1] * kl * k; val by = b[0] * kl
        val px = p[1] * kl * k; val py = p[0] * kl
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // t is p's projection onto a→b as a fraction, clamped so that points past either end
        // measure to that end. A zero-length segment measures to a.
        val t = if (len2 == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }

    /**
     * This is an iterative Douglas–Peucker pass. For each index range, the interior point farthest
     * from the chord is kept if it lies beyond tolerance in meters, and both halves are then
     * revisited. It returns a mutable set so encodeWith can add step indices.
     */
    private fun simplify(g: List<List<Double>>, tolerance: Double): HashSet<Int> {
        val keep = hashSetOf(0, g.lastIndex)
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to g.lastIndex)
        while (stack.isNotEmpty()) {
            val (s, e) = stack.removeLast()
            // Ranges with no interior point need no check.
            if (e - s < 2) continue
            var maxD = 0.0; var idx = s
            for (i in s + 1 until e) { val d = segDist(g[i], g[s], g[e]); if (d > maxD) { maxD = d; idx = i } }
            if (maxD > tolerance) { keep.add(idx); stack.addLast(s to idx); stack.addLast(idx to e) }
        }
        return keep
    }

    // ── byte helpers ─────────────────────────────────────────────────────────
    private fun utf8Max(s: String, max: Int): ByteArray {
        var t = s
        // Drops characters from the end until the UTF-8 form fits within max bytes.
        while (t.toByteArray(Charsets.UTF_8).size > max) t = t.dropLast(1)
        return t.toByteArray(Charsets.UTF_8)
    }

    private fun uvar(out: ByteArrayOutputStream, value: Long) {
        var v = value
        // This is little-endian base-128: 7 bits go in each byte, with the high bit set while more
        // bytes follow. For example, 300 writes 0xAC and then 0x02.
        while (v > 0x7FL) { out.write(((v and 0x7FL) or 0x80L).toInt()); v = v ushr 7 }
        out.write(v.toInt())
    }

    /**
     * Zigzag maps signed values to unsigned so small negatives stay short: 0→0, -1→1, 1→2, -3→5.
     */
    private fun svar(out: ByteArrayOutputStream, v: Long) = uvar(out, (v shl 1) xor (v shr 63))

    private class Reader(private val b: ByteArray) {
        private var i = 0
        fun readByte(): Int = b[i++].toInt() and 0xFF
        fun readBytes(n: Int): ByteArray = b.copyOfRange(i, i + n).also { i += n }
        fun readUvar(): Long { var r = 0L; var s = 0; while (true) { val x = readByte(); r = r or ((x and 0x7F).toLong() shl s); if (x and 0x80 == 0) break; s += 7 }; return r }
        // This is the inverse of svar. For example, 5 gives 2 xor -1, which is -3.
        fun readSvar(): Long { val u = readUvar(); return (u ushr 1) xor -(u and 1) }
    }
}
