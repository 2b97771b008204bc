/*
 * Launches the app through AppHarness, walks the visible views of the first screen and prints each
 * TextView's text, then renders the decor view into a bitmap and writes it out as a PNG.
 */
package com.daldania.bozhu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * 启动命令（README）：替身服务器 + Robolectric 里启动 MainActivity（prefs.baseUrl 指向替身），
 * 打印首屏上看得见的文字并存截图 target/start-screen.png。不属于测试套件：名字不合 surefire 的
 * 默认匹配，只用 `mvn -B -q test -Dtest=StartApp` 跑。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppHarness() {
    @Test fun start() {
        val a = launch()
        println("== 替身服务器 ${server.baseUrl}，首屏「${a.b.topBar.title}」：")
        fun walk(v: View) {
            // isShown is false when the view or any ancestor is not visible, so returning here
            // also skips the whole hidden subtree.
            if (!v.isShown) return
            // A blank TextView falls back to its hint. For other views the chain yields null and
            // toString() gives "null", which is never printed because the next line also requires
            // a TextView.
            val t = (v as? TextView)?.let { it.text.ifBlank { it.hint ?: "" } }.toString().replace("\n", " / ")
            if (v is TextView && t.isNotBlank()) println("  ${v.javaClass.simpleName}: $t")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        val root = a.window.decorView
        walk(root)
        // Uses the decor view's laid-out size, so launch must have laid the window out; a zero
        // width or height makes createBitmap throw.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The relative path resolves against the JVM's working directory, and the target folder
        // must already exist or outputStream throws.
        val out = File("target/start-screen.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== 截图：${out.absolutePath}（${root.width}x${root.height}）")
    }
}
