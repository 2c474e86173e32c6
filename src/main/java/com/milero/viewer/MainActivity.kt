/*
 * Hosts the annotation screen in a ComposeView backed by an activity-scoped ViewModel that
 * survives recreation such as rotation.
 */
package com.milero.viewer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.ui.platform.ComposeView
import com.milero.model.PdfAnnotationViewModel

class MainActivity : ComponentActivity() {
  /**
   * Internal so tests in this module can read the model.
   */
  internal val viewModel: PdfAnnotationViewModel by viewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(ComposeView(this).apply { setContent { CanvasAnnotationView(viewModel) } })
  }
}
