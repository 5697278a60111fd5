package quavifen

import android.content.Context
import android.graphics.Bitmap
import android.view.TextureView
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {
  private class Pain(val x: Float, val z: Float) { var left = 1.2f }
  private class Splat(val x: Float, val y: Float, val size: Float, val color: String) {
    var left = 1.6f
  }
  private class Tex(val kind: String, val frames: List<Bitmap>) {
    var ids: IntArray? = null
  }

  private val pains = ArrayList<Pain>()
  private val splats = ArrayList<Splat>()

  private val lock = Any()
  private val textures = HashMap<String, Tex>()
  private val ents = LinkedHashMap<String, Ent>()

  private var camId = ""
  private var ctrlId = ""
  private var ctrlType = ""
  private var ctrlStick = ""
  private var ctrlLook = ""
  private var ctrlJump = ""
  private var ctrlRun = ""
  private val ctrlKeys = Array(6) { "" } // forward, back, left, right, turnLeft, turnRight
  private var ctrlSpeed = 0f
  private var ctrlTurn = 0f
  private var ctrlJumpHeight = 0f
  private var effW = 0f
  private var effH = 0f
  private lateinit var hud: Scene

  // 視点・被弾演出の状態
  private var eyeYaw = 0f; private var bobPhase = 0f
  private var hitYaw = 0f; private var kick = 0f; private var shakeLeft = 0f
  private var armorFlash = 0f; private var energyFlash = 0f

  // 手持ち武器の合成層: 2D 画像の姿勢、反動キック、発砲フラッシュ
  private var wImage = ""; private var wRest = 0; private var wFire = 1
  private var wSize = 0f; private var wAt = 0.5f
  private var wReload = IntArray(0); private var wMuzzle = floatArrayOf(0.5f, 0.2f)
  private var wSound = ""; private var wDrawn = ""
  private var wReloadAll = 0f // リロード演出の総時間(秒)。0=演出なし
  private var wFireLeft = 0f; private var wKick = 0f; private var wKickV = 0f
  private var wSwayX = 0f; private var wSwayY = 0f; private var wTwist = 0f; private var wWall = 0f
  private var downT = -1f // 0 以上の間は武器を下げる
  private var wHasDamage = false; private var wDamage = 1.0; private var wSpread = 1.0
  private var wKickDeg = 2.5; private var wRange = 60.0; private var wPellets = 1
  private var wPierce = false; private var wBlast = 0.0
  private var hitLeft = 0f; private var hitKind = 0 // hitKind: 2=黄 3=赤 それ以外=白
  // 武器スロット切替: 旧武器を下げて新武器を上げる
  private val SWAP_S = 0.24f
  private var wPrev = ""; private var wPrevRest = 0; private var wSwapLeft = 0f

  fun control(json: String) {
    val j = obj(json)
    synchronized(lock) {
      // Each field falls back to its current value, so a partial JSON only changes the keys it
      // contains.
      ctrlId = j.optString("id", ctrlId)
      ctrlType = j.optString("type", ctrlType)
      ctrlStick = j.optString("stick", ctrlStick)
      ctrlLook = j.optString("look", ctrlLook)
      ctrlJump = j.optString("jump", ctrlJump)
      ctrlRun = j.optString("run", ctrlRun)
      for ((i, k) in listOf("forward", "back", "left", "right", "turnLeft", "turnRight")
        .withIndex()) if (j.has(k)) ctrlKeys[i] = j.optString(k)
      ctrlSpeed = j.optDouble("speed", ctrlSpeed.toDouble()).toFloat().coerceIn(0f, 40f)
      // The lower bound 0.02 keeps turning from ever being zero.
      ctrlTurn = j.optDouble("turn", ctrlTurn.toDouble()).toFloat().coerceIn(0.02f, 2f)
      ctrlJumpHeight =
        j.optDouble("jumpHeight", ctrlJumpHeight.toDouble()).toFloat().coerceIn(0f, 10f)
      // Only the first control call sets the camera, and later calls leave it unchanged.
      if (camId.isEmpty()) camId = ctrlId // 制御対象 = 既定のカメラ視点
    }
  }

  // 手持ち武器を設定する。image が空なら HUD から武器とフラッシュを外す。
  fun weapon(json: String) {
    val j = obj(json)
    synchronized(lock) {
      val image = j.optString("image")
      // 切替開始: 旧 image が非空で新 image と違うとき(初回セットは切替なし)
      if (wImage.isNotEmpty() && image.isNotEmpty() && image != wImage) {
        wPrev = wImage; wPrevRest = wRest
        wSwapLeft = SWAP_S
        hud.beep("reload") // reload 音を流用
      }
      wImage = image
      wRest = j.optInt("rest", 0)
      wFire = j.optInt("fire", 1)
      wSize = j.optDouble("size", 0.5).toFloat().coerceIn(0.1f, 0.9f)
      wAt = j.optDouble("at", 0.5).toFloat().coerceIn(0f, 1f)
      wReload = j.optJSONArray("reload")?.let { a -> IntArray(a.length()) { a.optInt(it) } }
        ?: IntArray(0)
      wMuzzle = j.optJSONArray("muzzle")?.let {
        floatArrayOf(it.optDouble(0, 0.5).toFloat(), it.optDouble(1, 0.2).toFloat())
      } ?: floatArrayOf(0.5f, 0.2f)
      wSound = j.optString("sound", "shoot")
      // The presence of the key is recorded because wDamage falls back to 1.0 and cannot show that
      // it was omitted.
      wHasDamage = j.has("damage")
      wDamage = j.optDouble("damage", 1.0)
      wSpread = j.optDouble("spread", 1.0).coerceIn(0.0, 30.0)
      wKickDeg = j.optDouble("kick", 2.5).coerceIn(0.0, 15.0)
      wRange = j.optDouble("range", 60.0).coerceIn(1.0, 500.0)
      wPellets = j.optInt("pellets", 1).coerceIn(1, 12)
      wPierce = j.optBoolean("pierce", false)
      wBlast = j.optDouble("blast", 0.0).coerceIn(0.0, 8.0)
      wDrawn = "" // 次の weaponDraw で必ず描き直す
    }
    if (wImage.isEmpty()) {
      hud.apply("""[{"id":"weapon_view","remove":true},{"id":"weapon_flash","remove":true}]""")
    } else
      weaponDraw()
  }

  // リロード開始: ms の間だけリロード演出を出す。演出中の再呼び出しは無視。
  fun reload(json: String) {
    val j = obj(json)
    synchronized(lock) {
      // This return leaves reload entirely, so no sound plays.
      if (wReloadLeft > 0f) return
      wReloadAll = (j.optDouble("ms", 1400.0) / 1000.0).toFloat().coerceIn(0.3f, 5f)
      wReloadLeft = wReloadAll
    }
    val sound = j.optString("sound", "reload")
    if (sound.isNotEmpty()) hud.beep(sound)
  }

  private var wReloadLeft = 0f // 実残り時間(秒)

  // 手持ち武器を現在の姿勢で HUD 合成層に描き直す(内容が変わった時だけ apply)。
  private fun weaponDraw() {
    if (wImage.isEmpty()) return
    val tex = synchronized(lock) { textures[wImage] }
    if (tex == null) {
      if (wDrawn != "none") {
        wDrawn = "none"
        hud.apply("""[{"id":"weapon_view","remove":true}]""")
      }
      return
    }
    val h = effH * wSize
    // The width is fixed at 1.7 times the height.
    val w = h * 1.7f
    val wob = sin(bobPhase * 2.2f)
    val firing = wFireLeft > 0f
    // リロード進捗: 0=開始 1=完了。リロード中でなければ -1
    val reloadT = if (wReloadAll <= 0f || wReloadLeft <= 0f) -1f else
      (1f - wReloadLeft / wReloadAll)
    // 武器を下げる量: リロード、壁、downT、スロット切替の分を足していく
    var cockY = if (reloadT < 0f) 0f else
      (sin(PI * reloadT).toFloat() * 1.6f).coerceAtMost(1f) * h * 0.45f
    cockY += wWall * h * 0.35f
    if (downT >= 0f) cockY += smooth01(downT / 0.5f) * h * 1.3f
    // スロット切替: 前半は旧武器(旧 rest フレーム)を下げ、後半は新武器を上げる
    var cur = wImage
    var frameOv = -1
    // While wSwapLeft falls from 0.24 to 0.12, the old image is lowered from 0 to 1.1h. From 0.12
    // to 0 the new image rises from 1.1h back to 0.
    if (wSwapLeft > 0f) {
      val half = SWAP_S / 2f
      when {
        wSwapLeft > half -> {
          cur = wPrev; frameOv = wPrevRest
          cockY += smooth01((SWAP_S - wSwapLeft) / half) * h * 1.1f // 下げていく
        }
        else -> cockY += smooth01(wSwapLeft / half) * h * 1.1f // 上がってくる
      }
    }
    // 旧画像のテクスチャが無ければ現画像で描く
    if (synchronized(lock) { textures[cur] } == null) cur = wImage
    val base = if (frameOv >= 0) frameOv else when {
      // リロード中は wReload のフレームを進捗に合わせて選ぶ
      reloadT >= 0f -> if (wReload.isNotEmpty())
        // Maps progress to a frame. Example: reloadT 0.5 with 4 frames gives index 2. minOf keeps
        // the index in range if reloadT reaches 1.
        wReload[minOf(wReload.size - 1, (reloadT * wReload.size).toInt())]
      else (if (firing) wFire else wRest)
      firing -> wFire
      else -> wRest
    }
    val x = effW * wAt + wob * effH * 0.012f + wSwayX * effH * 0.03f + wTwist * effH * 0.02f
    val y = effH - h / 2f + abs(wob) * effH * 0.012f + effH * 0.03f + wKick * h * 0.16f -
        wKickV * 0.0f + wSwayY * effH * 0.02f + cockY
    val art = "[{\"id\":\"weapon_view\",\"shape\":\"image\",\"image\":\"$cur\"," +
        "\"frame\":$base,\"z\":3,\"ms\":0," +
        "\"x\":$x,\"y\":$y,\"w\":${w * (1f + wKick * 0.05f)}," +
        "\"h\":${h * (1f + wKick * 0.05f)}}"
    // 発砲フラッシュは銃口位置に出す
    val flashX = x - w / 2f + wMuzzle[0] * w
    val flashY = y - h / 2f + wMuzzle[1] * h
    // Fades the flash over the last 0.09 s. Example: wFireLeft 0.045 gives alpha 0.5 and size
    // h*0.39.
    val flashAlpha = (wFireLeft / 0.09f).coerceIn(0f, 1f)
    val flashSize = h * (0.28f + 0.22f * flashAlpha)
    // リロード中・下げ中・切替中はフラッシュを出さない
    val canShoot = firing && reloadT < 0f && downT < 0f && wSwapLeft <= 0f
    val flashPart = if (canShoot) {
      // The first two hex digits are alpha, so the colour reads #AARRGGBB. Full alpha gives 200,
      // which is "c8".
      val flashC = "#" + hex((200 * flashAlpha).toInt()) + "fff2b0"
      ",{\"id\":\"weapon_flash\",\"shape\":\"oval\",\"color\":\"$flashC\"," +
          "\"glow\":${flashSize * 1.4f},\"z\":4,\"ms\":0," +
          "\"x\":$flashX,\"y\":$flashY," +
          "\"w\":${flashSize * 0.55f},\"h\":${flashSize * 0.4f},\"hide\":false}"
    } else {
      ",{\"id\":\"weapon_flash\",\"shape\":\"oval\",\"hide\":true,\"ms\":0," +
          "\"x\":$flashX,\"y\":$flashY,\"w\":1,\"h\":1}"
    }
    // 被弾ティック: 画面中央の上下左右に出す(色は hitKind)
    val thick = effH * 0.005f
    val reach = effH * 0.026f
    val cx = effW / 2f
    val cy = effH / 2f
    val drawn = if (hitLeft > 0f) {
      // The gap from the centre starts at 0.028*effH for hitLeft 0.2 and shrinks toward
      // 0.018*effH.
      val off = effH * (0.018f + hitLeft / 0.2f * 0.010f)
      val col = when (hitKind) { 3 -> "#ffff3b30"; 2 -> "#ffffc83c"; else -> "#ffffffff" }
      val sz = if (hitKind >= 2) reach else effH * 0.020f
      val t = thick
      fun tick(name: String, tx: Float, ty: Float, tw: Float, th: Float) =
        ",{\"id\":\"$name\",\"shape\":\"rect\",\"color\":\"$col\",\"z\":6,\"ms\":0," +
          "\"hide\":false,\"x\":$tx,\"y\":$ty,\"w\":$tw,\"h\":$th}"
      // Centres are pushed out by off + sz/2, so the inner end of each tick sits at distance off
      // from the screen centre.
      val l = tick("hit_l", cx - off - sz / 2f, cy, sz, t)
      val r = tick("hit_r", cx + off + sz / 2f, cy, sz, t)
      val u = tick("hit_u", cx, cy - off - sz / 2f, t, sz)
      val d = tick("hit_d", cx, cy + off + sz / 2f, t, sz)
      "$art$flashPart$l$r$u$d]"
    } else {
      var s = art + flashPart
      for (name in arrayOf("hit_l", "hit_r", "hit_u", "hit_d"))
        // Hidden ticks are sent as 1x1 entries rather than removed, so they stay registered and
        // later hits only toggle hide.
        s += ",{\"id\":\"$name\",\"shape\":\"rect\",\"hide\":true,\"ms\":0,\"x\":$cx,\"y\":$cy,\"w\":1,\"h\":1}"
      "$s]"
    }
    // Applies only when the JSON string differs. Clearing wDrawn to "" or "none" forces the next
    // draw to apply.
    if (drawn != wDrawn) {
      wDrawn = drawn
      hud.apply(drawn)
    }
  }

  private fun hex(v: Int): String {
    val h = Integer.toHexString(v.coerceIn(0, 255))
    // Pads to two digits (5 becomes "05") so the colour string always has 8 hex digits.
    return if (h.length == 1) "0$h" else h
  }

  // 被弾方向を記録する(直近 4 件まで)
  private fun painFrom(x: Float, z: Float) {
    pains.add(Pain(
      x,
      z
    ))
    if (pains.size > 4) pains.removeAt(0)
  }

  // 被弾: 怯み・揺れ・血飛沫・効果音
  fun hurt(json: String) {
    val j = obj(json)
    val rawAmount = j.optDouble("amount", 10.0).toFloat().coerceAtLeast(0f)
    val rawArmor = j.optDouble("armor", 0.0).toFloat().coerceIn(0f, 1f)
    val type = j.optString("type", "ballistic")
    // Example: amount 20 with armor 0.25 gives 15. Armor 1 gives 0, so no splats and no grunt.
    val combined = rawAmount * (1f - rawArmor) // アーマー吸収後 = 数値ダメージ
    synchronized(lock) {
      val pl = ents[ctrlId]
      // hp が来ていれば採用し、hpMax を合わせる
      if (j.has("hp") && pl != null) {
        pl.hp = j.optDouble("hp").toFloat()
        // Without hpMax, it is raised to hp so that hp never exceeds it.
        if (j.has("hpMax")) pl.hpMax = j.optDouble("hpMax").toFloat() else if (pl.hpMax < pl.hp) pl.hpMax = pl.hp
      }
      // 強度: 最大HPの 1/4 (不明なら 25) に対する比
      val refDmg = if (pl != null && pl.hpMax > 0f) pl.hpMax * 0.25f else 25f
      // The ratio is clamped to 0.15..1, so even a tiny hit still flinches. Example: hpMax 100
      // gives refDmg 25, and combined 10 gives strength 0.4.
      val strength = (combined / refDmg).coerceIn(0.15f, 1f)
      val hitter = ents[j.optString("from")]
      // NaN marks an unknown attacker when neither "from" nor "x" is given.
      val ax = hitter?.x ?: j.optDouble("x", Double.NaN).toFloat() // 攻撃者の位置
      val az = hitter?.z ?: j.optDouble("z", Double.NaN).toFloat()
      // 怯む向き: 攻撃者の位置が分かればその方向、無ければランダム
      var impactSign = if (Math.random() < 0.5) 1f else -1f
      if (!ax.isNaN() && pl != null) {
        painFrom(ax, az)
        val toAtt = Physics3.yawTo(pl.x, pl.z, ax, az)
        // Wraps the bearing difference into -180..180 so the sign gives the side. Example: toAtt
        // 10, eyeYaw 350 gives (10-350+540)%360-180 = 20, which is positive, so impactSign is -1.
        impactSign = if ((toAtt - eyeYaw + 540f) % 360f - 180f > 0f) -1f else 1f
      }
      hitYaw += impactSign * (2f + 6f * strength)
      kick += 3f * strength
      wKickV += 6f + 8f * strength
      wTwist += impactSign * 2f * strength
      when (type) {
        "explosive" -> {
          shakeLeft = maxOf(shakeLeft, 0.25f + 0.5f * strength)
          kick += 4f * strength
        }
        "energy" -> {
          energyFlash = 0.35f
          shakeLeft = maxOf(shakeLeft, 0.12f)
        }
        else -> shakeLeft = maxOf(shakeLeft, 0.10f + 0.15f * strength)
      }
      // 血飛沫: energy 以外で実ダメージがあるとき、強度に応じた数だけ画面に散らす
      if (type != "energy" && combined > 0f) {
        // Example: strength 0.15 gives 1 splat and strength 1 gives 6.
        val count = (1 + strength * 5f).toInt()
        repeat(count) {
          val yaw = Math.random() * PI * 2
          // Radius 0.36..0.5 around the screen centre, narrowed by 0.9 horizontally, keeps splats
          // in a ring between 0.05 and 0.95.
          val d = Math.random() * 0.14 + 0.36
          splats.add(Splat(
            (cos(yaw) * d * 0.9 + 0.5).toFloat(),
            (sin(yaw) * d + 0.5).toFloat(),
            (strength * 0.1f + 0.06f) * (Math.random().toFloat() * 0.6f + 0.6f),
            if (Math.random() < 0.5) "b0000a" else "7a0006"
          ))
        }
        // The oldest splats are dropped first.
        while (splats.size > 14) splats.removeAt(0)
      }
      if (rawArmor > 0f) armorFlash = 0.3f
    }
    when (type) {
      "explosive" -> {
        hud.beep("explode")
        hud.effect("ring", 0.6f, 0f) // 爆発は画面リング
      }
      "energy" -> hud.beep("zap")
      else -> hud.beep("hurt")
    }
    if (rawArmor > 0f) hud.beep("clang")
    if (combined > 0f) hud.effect("grunt", 0.7f, 0f)
  }

}
