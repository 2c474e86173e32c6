/*
 * Lets the user draw ink over a single page by connecting the view model's brush, finger-drawing,
 * stroke-store and background state to a stroke-authoring state and touch listener. Finished
 * strokes are saved to page 0 of the store with the current canvas size. The store's strokes for
 * that size are loaded back whenever the state, store or size changes. A native in-progress
 * strokes view, no larger than the display, is moved under the pointer on touch-down, and a shared
 * transform keeps events aligned with its shifted position.
 */
package com.milero.viewer

import android.graphics.Matrix
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import com.milero.canvas.InkCanvas
import com.milero.canvas.rememberInProgressStrokesView
import com.milero.canvas.rememberStrokeAuthoringState
import com.milero.canvas.rememberStrokeAuthoringTouchListener
import com.milero.model.PdfAnnotationViewModel

/**
 * The opt-in is required by pointerInteropFilter, which feeds raw MotionEvents to the touch
 * listener.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun CanvasAnnotationView(viewModel: PdfAnnotationViewModel) {
  val brushSettings by viewModel.brushSettings.collectAsState()
  val drawWithFinger by viewModel.drawWithFinger.collectAsState()
  val strokeStore by viewModel.strokes.collectAsState()
  val bgColor by viewModel.backgroundColor.collectAsState()

  val configuration = LocalConfiguration.current
  val inProgressStrokesView = rememberInProgressStrokesView(configuration.orientation)
  val motionEventToLocalTransform = remember { Matrix() }
  // Window size follows the canvas size, capped at the display size
  var size by remember { mutableStateOf(IntSize.Zero) }
  val displayMetrics = LocalContext.current.resources.displayMetrics
  val windowSize =
    remember(size, configuration) {
      // Each side uses the measured size capped at the display, or the display size while
      // unmeasured; e.g. canvas 1200x0 on a 1080x2340 display gives 1080x2340.
      IntSize(
        if (size.width > 0) minOf(size.width, displayMetrics.widthPixels)
        else displayMetrics.widthPixels,
        if (size.height > 0) minOf(size.height, displayMetrics.heightPixels)
        else displayMetrics.heightPixels,
      )
    }
  // Holds the inverse of the view's translation and is shared by repositionInkWindow, the view
  // factory and the update block.
  val motionToViewTransform = remember { Matrix() }

  val strokeAuthoringState =
    rememberStrokeAuthoringState(
      inProgressStrokesView,
      motionEventToLocalTransform,
      brushSettings,
      onStrokesFinished = { strokes ->
        strokeStore.setStrokesPerPage(0, strokes, Size(size.width.toFloat(), size.height.toFloat()))
      },
    )

  val touchListener =
    rememberStrokeAuthoringTouchListener(
      strokeAuthoringState,
      brushSettings,
      motionEventToLocalTransform,
      drawWithFinger,
    )
  // Load page 0's ink into the in-progress canvas
  LaunchedEffect(strokeAuthoringState, strokeStore, size.width, size.height) {
    // Replaces the authoring state's finished strokes each time a key changes; before the first
    // layout the size is 0x0.
    strokeAuthoringState.finishedStrokes.value =
      strokeStore.getStrokes(0, Size(size.width.toFloat(), size.height.toFloat()))
  }
  // This view shows a single page
  LaunchedEffect(Unit) {
    viewModel.page = 0
    viewModel.pageCount = 1
  }

  // Center the ink window over the pointer, kept inside the canvas, while no stroke is in progress
  fun repositionInkWindow(x: Float, y: Float) {
    // Moving the view is skipped while it still shows any stroke, so visible ink doesn't jump.
    if (
      !inProgressStrokesView.hasUnfinishedStrokes() &&
        inProgressStrokesView.finishedStrokes.isEmpty()
    ) {
      // Example: canvas 1500x3000, window 1080x2340, pointer (100, 2900) gives maxX 420 and maxY
      // 660, so the translation is (0, 660).
      val maxX = maxOf(0f, (size.width - windowSize.width).toFloat())
      val maxY = maxOf(0f, (size.height - windowSize.height).toFloat())
      val translateX = (x - windowSize.width / 2f).coerceIn(0f, maxX)
      val translateY = (y - windowSize.height / 2f).coerceIn(0f, maxY)
      inProgressStrokesView.translationX = translateX
      inProgressStrokesView.translationY = translateY
      // The negative offset maps canvas-relative event coordinates into the moved view's own
      // coordinates.
      motionToViewTransform.setTranslate(-translateX, -translateY)
      inProgressStrokesView.setMotionEventToViewTransform(motionToViewTransform)
    }
  }

  Box(
    modifier =
      Modifier.fillMaxSize()
        .background(Color(bgColor ?: 0))
        .onSizeChanged { size = it }
  ) {
    InkCanvas(
      modifier =
        Modifier.fillMaxSize().pointerInteropFilter { me ->
          if (me.actionMasked == MotionEvent.ACTION_DOWN) {
            // Repositioning runs before the down event is forwarded, so the new stroke starts in
            // the view's updated coordinates.
            repositionInkWindow(me.x, me.y)
          }
          // With no listener, the event is reported as not consumed.
          touchListener?.onTouch(inProgressStrokesView, me) ?: false
        },
      strokeAuthoringState,
    )
    // Keying on the instance recreates the AndroidView whenever a different strokes view is
    // returned.
    key(inProgressStrokesView) {
      val density = LocalDensity.current
      AndroidView(
        factory = {
          inProgressStrokesView.apply {
            // Layout params take the window size only when the view is created; afterwards the
            // size modifier tracks changes.
            layoutParams = FrameLayout.LayoutParams(windowSize.width, windowSize.height)
            setMotionEventToViewTransform(motionToViewTransform)
          }
        },
        modifier =
          Modifier.size(
            density.run { DpSize(windowSize.width.toDp(), windowSize.height.toDp()) }
          ),
        update = { canvasView ->
          canvasView.setMotionEventToViewTransform(motionToViewTransform)
          canvasView.invalidate()
        },
      )
    }
  }
}
