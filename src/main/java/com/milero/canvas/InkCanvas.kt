/*
 * Collects touch input into polyline strokes and draws them. A touch listener maps each pointer's
 * position through a matrix and appends it to that pointer's stroke in InProgressStrokesView. When
 * a pointer lifts, its stroke moves to the view's finished list and onStrokesFinished fires. The
 * callback installed by rememberStrokeAuthoringState copies those strokes into
 * StrokeAuthoringState, drops them from the view and redraws, and InkCanvas renders that state
 * through the same drawStroke helper. The listener must be attached to an InProgressStrokesView,
 * since it casts the view it receives.
 */
package com.milero.canvas

import android.content.Context
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import com.milero.model.BrushSettings
import com.milero.model.Stroke

class InProgressStrokesView(context: Context) : View(context) {
  /**
   * Keyed by pointer id, so several fingers or a stylus can draw at once; an entry exists only
   * between a pointer's first point and its lift or a cancel.
   */
  private val strokes = mutableMapOf<Int, Stroke>()
  private var motionEventToView = Matrix()
  val finishedStrokes = mutableListOf<Stroke>()
  var onStrokesFinished: (List<Stroke>) -> Unit = {}

  fun hasUnfinishedStrokes() = strokes.isNotEmpty()

  fun setMotionEventToViewTransform(transform: Matrix) {
    motionEventToView = transform
  }

  fun addToStroke(pointerId: Int, point: Offset, brush: BrushSettings) {
    // The first point for an id starts a new stroke with the given brush, and later points append
    // to a copy, so an ongoing stroke keeps the brush it started with; for example (1,2) then
    // (3,4) gives [(1,2),(3,4)].
    strokes[pointerId] = strokes[pointerId]?.run { copy(points = points + point) } ?: Stroke(listOf(point), brush)
    invalidate()
  }

  fun finishStroke(pointerId: Int) {
    // An id with no live stroke does nothing, so a repeated up for the same pointer is ignored.
    strokes.remove(pointerId)?.let {
      finishedStrokes += it
      onStrokesFinished(listOf(it))
    }
  }

  fun cancelStrokes() = strokes.clear().also { invalidate() }

  override fun onDraw(canvas: android.graphics.Canvas) {
    // Applied before drawing, so finished and live strokes both go through the same transform.
    canvas.concat(motionEventToView)
    (finishedStrokes + strokes.values).forEach { canvas.drawStroke(it) }
  }
}

private val paint =
  Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
  }

/**
 * Reuses the shared paint, setting its colour and width for each stroke; the first point starts
 * the path and each later point adds a straight segment.
 */
private fun android.graphics.Canvas.drawStroke(stroke: Stroke) {
  paint.color = stroke.brush.color
  paint.strokeWidth = stroke.brush.width
  val path = Path()
  stroke.points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
  drawPath(path, paint)
}

/**
 * Keyed on orientation, so a rotation yields a fresh view with no live strokes.
 */
@Composable
fun rememberInProgressStrokesView(orientation: Int) =
  LocalContext.current.let { remember(orientation) { InProgressStrokesView(it) } }

class StrokeAuthoringState {
  val finishedStrokes = mutableStateOf(emptyList<Stroke>())
}

@Composable
fun rememberStrokeAuthoringState(
  inProgressStrokesView: InProgressStrokesView,
  motionEventToLocalTransform: Matrix,
  brushSettings: BrushSettings,
  onStrokesFinished: (List<Stroke>) -> Unit,
): StrokeAuthoringState =
  remember(inProgressStrokesView) {
    // Keyed on the view only, so the callback is installed once per view instance.
    StrokeAuthoringState().also { state ->
      inProgressStrokesView.onStrokesFinished = { strokes ->
        state.finishedStrokes.value += strokes
        inProgressStrokesView.finishedStrokes.removeAll(strokes)
        inProgressStrokesView.invalidate()
        onStrokesFinished(state.finishedStrokes.value)
      }
    }
  }

@Composable
fun rememberStrokeAuthoringTouchListener(
  state: StrokeAuthoringState,
  brushSettings: BrushSettings,
  motionEventToLocalTransform: Matrix,
  drawWithFinger: Boolean,
): View.OnTouchListener =
  remember(brushSettings, motionEventToLocalTransform, drawWithFinger) {
    View.OnTouchListener { view, me ->
      val i = me.actionIndex
      // Returning false leaves a finger event unconsumed when finger drawing is off; only the
      // pointer at actionIndex is checked.
      if (!drawWithFinger && me.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER) return@OnTouchListener false
      view as InProgressStrokesView
      for (j in 0 until me.pointerCount) {
        // mapPoints rewrites the array in place, turning event coordinates into local ones.
        val p = floatArrayOf(me.getX(j), me.getY(j)).also { motionEventToLocalTransform.mapPoints(it) }
        // Every pointer's current position is appended on every event, so the up event's point
        // lands in the stroke before it is finished below.
        view.addToStroke(me.getPointerId(j), Offset(p[0], p[1]), brushSettings)
      }
      when (me.actionMasked) {
        MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> view.finishStroke(me.getPointerId(i))
        MotionEvent.ACTION_CANCEL -> view.cancelStrokes()
      }
      true
    }
  }

@Composable
fun InkCanvas(modifier: Modifier, state: StrokeAuthoringState) {
  Canvas(modifier) { state.finishedStrokes.value.forEach { drawContext.canvas.nativeCanvas.drawStroke(it) } }
}
