/*
 * Holds stroke and brush data for annotated pages. StrokeStore keeps each page's strokes together
 * with the canvas size they were drawn at, and rescales them to the size they are read at.
 * PdfAnnotationViewModel exposes settings and the store as state flows, plus plain page counters.
 */
package com.milero.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

data class BrushSettings(val color: Int = 0xFF202020.toInt(), val width: Float = 6f)

data class Stroke(val points: List<Offset>, val brush: BrushSettings)

class StrokeStore {
  private val pages = mutableMapOf<Int, Pair<List<Stroke>, Size>>()

  fun setStrokesPerPage(page: Int, strokes: List<Stroke>, size: Size) {
    pages[page] = strokes to size
  }

  fun getStrokes(page: Int, size: Size): List<Stroke> {
    val (strokes, from) = pages[page] ?: return emptyList()
    // Each axis scales separately: (10,20) stored at 100x200 and read at 200x100 becomes (20,10).
    return strokes.map { s ->
      s.copy(points = s.points.map { Offset(it.x * size.width / from.width, it.y * size.height / from.height) })
    }
  }
}

class PdfAnnotationViewModel : ViewModel() {
  val brushSettings = MutableStateFlow(BrushSettings())
  val drawWithFinger = MutableStateFlow(true)
  val strokes = MutableStateFlow(StrokeStore())
  val backgroundColor = MutableStateFlow<Int?>(null)
  var page = 0
  var pageCount = 0
}
