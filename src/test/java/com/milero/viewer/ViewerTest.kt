/*
 * Robolectric tests that drive MainActivity with synthetic single-pointer touches and check what
 * lands on page 0 of the model's stroke store; a separate test checks StrokeStore's scaling on its
 * own. The draw helper both dispatches the touches and returns the stroke they should produce, so
 * tests build their expected lists while drawing.
 */
package com.milero.viewer

import android.os.Looper.getMainLooper
import android.view.MotionEvent
import android.view.MotionEvent.TOOL_TYPE_FINGER
import android.view.MotionEvent.TOOL_TYPE_STYLUS
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.milero.model.BrushSettings
import com.milero.model.Stroke
import com.milero.model.StrokeStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val model get() = controller.get().viewModel
  private val content get() = controller.get().findViewById<View>(android.R.id.content)!!
  /**
   * Sets the model's brush, so expected strokes compare equal to the recorded ones.
   */
  private val brush = BrushSettings(width = 9f).also { model.brushSettings.value = it }

  private fun stroke(vararg xy: Float) = Stroke(xy.toList().chunked(2) { Offset(it[0], it[1]) }, brush)

  // After each test too, as a Compose dispatch left queued would stall the next test.
  @After fun idle() = shadowOf(getMainLooper()).idle()

  private fun draw(tool: Int, vararg xy: Float) =
    stroke(*xy).also { s ->
      s.points.forEachIndexed { i, p ->
        idle()
        // A two-point stroke is sent as a down then an up; a one-point stroke would send only a
        // down.
        val action = if (i == 0) 0 else if (i == s.points.lastIndex) 1 else 2 // down, up, move
        val props = MotionEvent.PointerProperties().apply { toolType = tool }
        val coords = MotionEvent.PointerCoords().apply { x = p.x; y = p.y }
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, 0, 0))
      }
    }

  /**
   * Reads at the content view's size, so strokes stored at that size come back unscaled.
   */
  private fun page0() = model.strokes.value.getStrokes(0, content.run { Size(width.toFloat(), height.toFloat()) })

  @Test
  fun touchesWriteStrokesOnPage0() {
    val strokes = listOf(draw(TOOL_TYPE_FINGER, 1f, 2f, 3f, 4f, 5f, 6f), draw(TOOL_TYPE_FINGER, 200f, 300f, 9f, 9f))
    model.drawWithFinger.value = false
    draw(TOOL_TYPE_FINGER, 5f, 5f, 9f, 9f)
    // The stylus stroke is drawn while the expectation is evaluated, before page0 reads the store,
    // and the ignored finger stroke must be absent.
    assertEquals(strokes + draw(TOOL_TYPE_STYLUS, 7f, 7f, 8f, 8f), page0())
  }

  @Test
  fun opensOnOnePageAndKeepsInkWhenRecreated() {
    val first = draw(TOOL_TYPE_FINGER, 1f, 1f, 2f, 2f)
    assertEquals(0 to 1, model.page to model.pageCount)
    // Recreation keeps the ViewModel, so earlier ink remains and new ink is appended after it.
    controller.recreate()
    assertEquals(listOf(first, draw(TOOL_TYPE_FINGER, 3f, 3f, 4f, 4f)), page0())
  }

  @Test
  fun storeScalesStrokesToTheCanvasAndUnsetPagesAreEmpty() {
    val store = StrokeStore().apply { setStrokesPerPage(1, listOf(stroke(10f, 20f)), Size(100f, 200f)) }
    assertEquals(listOf(stroke(20f, 10f)), store.getStrokes(1, Size(200f, 100f)))
    assertEquals(listOf<Stroke>(), store.getStrokes(0, Size(200f, 100f)))
  }
}
