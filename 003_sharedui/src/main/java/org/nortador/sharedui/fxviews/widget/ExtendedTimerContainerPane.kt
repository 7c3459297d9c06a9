/*
 * Hosts an ExtendedTimerPane in its own transparent, undecorated, always-on-top window and keeps
 * that window in step with a stream of ExtendedTimer values. Construction builds the pane with a
 * listener that forwards each button click to the matching suspend callback on viewModelScope. It
 * then wraps the pane in a Scene and a Stage. The init block starts three coroutines: one eases
 * the stage toward drag targets, one ties the stage size to the scene size and publishes it, and
 * one applies each timer value's visibility and state on the JavaFX thread.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.application.Platform
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.StageStyle
import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.timers.domain.ExtendedTimer

class ExtendedTimerContainerPane (
	val timer: Flow<ExtendedTimer>,
	val viewModelScope: CoroutineScope,
	private val localizationContextFlow: StateFlow<LocalizationContext>,
	internal val onTimerPlayPauseClicked: suspend () -> Unit,
	internal val onTimerCompactClick: suspend () -> Unit,
	internal val onTimerExpandClick: suspend () -> Unit,
	internal val onTimerCloseClicked: suspend () -> Unit,
	internal val onTimerHideClicked: suspend () -> Unit
): SoloMeasurable {
	private val logger = KotlinLogging.logger { }

	// ------------------------------------------------------------------------------------------
	// INTERNAL FLOWS
	// ------------------------------------------------------------------------------------------
	private val _calculatedWidthFlow = MutableStateFlow(0.0)
	/**
	 * Holds the last scene width written by the width listener in init; it stays 0.0 until the
	 * scene width first changes.
	 */
	override val calculatedWidth: Double
		get() = _calculatedWidthFlow.value

	private val _calculatedHeightFlow = MutableStateFlow(0.0)
	override val calculatedHeight: Double
		get() = _calculatedHeightFlow.value

	/**
	 * Moves the window directly; the drag animation in init calls this once per frame.
	 */
	fun setPosition(x: Double, y: Double) {
		timerStage.x = x
		timerStage.y = y
	}
	fun getPosition(): Pair<Double, Double> {
		return Pair(timerStage.x, timerStage.y)
	}
	/**
	 * Returns at once; the stage is shown only when the launched coroutine runs.
	 */
	fun show() {
		viewModelScope.launch {
			timerStage.show()
		}
	}

	fun hide() {
		viewModelScope.launch {
			// A failure from hide is logged as a warning instead of escaping the coroutine.
			runCatching { timerStage.hide() }.getOrElse { exception ->
				logger.warn(exception) { "Averted a race condition crash while hiding the timer" }
			}
		}
	}

	/**
	 * Only Visible shows the window; every other visibility value hides it.
	 */
	internal fun setStageVisibility(extendedTimer: ExtendedTimer) {
		if (extendedTimer.visibility == ExtendedTimer.Visibility.Visible) {
			show()
		} else {
			hide()
		}
	}

	private fun getTimerScene(timerPane: ExtendedTimerPane): Scene {
		val timerScene = Scene(timerPane)
		timerScene.fill = Color.TRANSPARENT
		//MUST BE RELATIVE TO THE FILE IN "RESOURCES" -- DON'T INCLUDE "RESOURCES/" IN THE PATH
		timerScene.stylesheets.add(this::class.java.classLoader.getResource("styles/solo.css")?.toExternalForm())
		return timerScene
	}

	private fun buildExtendedTimerPane(listener: TimerListener): ExtendedTimerPane {
		return ExtendedTimerPane(listener, localizationContextFlow, viewModelScope)
	}

	private fun getTimerStage(timerScene: Scene): Stage {
		val timerStage = Stage() // Create a new stage
		timerStage.initStyle(StageStyle.TRANSPARENT)
		timerStage.isResizable = false
		timerStage.isAlwaysOnTop = true
		timerStage.scene = timerScene
		timerStage.title = "Nortador Origin Timer"

		return timerStage
	}

	/**
	 * The listener closures read timerStage only when a click arrives, by which time init has set
	 * it.
	 */
	internal val timerPane = buildExtendedTimerPane(object: TimerListener {
		override fun onTimerPlayPauseClicked() {
			viewModelScope.launch{ this@ExtendedTimerContainerPane.onTimerPlayPauseClicked() }
		}

		override fun onTimerCompactClicked() {
			viewModelScope.launch{ 
				onTimerCompactClick()
				viewModelScope.launch{ 
					// Waits 100 ms after the compact callback finishes before refitting the
					// window, giving the pane time to take its new size.
					delay(100.milliseconds)
					timerStage.sizeToScene()
				}
			}
		}

		override fun onTimerCloseClicked() {
			viewModelScope.launch{ this@ExtendedTimerContainerPane.onTimerCloseClicked() }
		}

		override fun onTimerExpandClicked() {
			viewModelScope.launch{ 
				onTimerExpandClick()
				viewModelScope.launch{ 
					delay(100.milliseconds)
					timerStage.sizeToScene()
				}
			}
		}

		// The callback runs first, then the window is hidden here, whatever the callback does.
		override fun onTimerHideClicked() {
			viewModelScope.launch{
				this@ExtendedTimerContainerPane.onTimerHideClicked()
				hide()
			}
		}
	})

	internal lateinit var timerStage: Stage

	init {
		// This must stay first in init, because every coroutine below reads timerStage.
		timerStage = getTimerStage(getTimerScene(timerPane))

		viewModelScope.launch{
			// The first value is the pane's starting (0, 0), not a drag: skipped, so the window
			// stays where it was placed
			timerPane.dragTargetPosition.drop(1).collectLatest { (targetX, targetY) ->
				// Smoothly animate towards the drag target
                var currentX = timerStage.x
                var currentY = timerStage.y
                // Each 16 ms step covers 20% of the remaining gap, so from 0 toward 100 the path
                // is 20, 36, 48.8 and so on. It stops once both axes are within 0.5 px.
                // collectLatest cancels a running animation when a new target arrives, and the
                // next one starts from the current stage position.
                while (abs(currentX - targetX) > 0.5 || abs(currentY - targetY) > 0.5) {
					currentX += (targetX - currentX) * 0.2 // Linear interpolation
					currentY += (targetY - currentY) * 0.2
					setPosition(currentX, currentY)
					delay(16.milliseconds)
				}
			}
		}

		viewModelScope.launch{
			// Resize the stage to its scene whenever the stage height changes,
			// and mirror the scene size into the stage and the calculated size flows
			timerStage.heightProperty().addListener { _, _, _ -> timerStage.sizeToScene() }
			// Width and height are handled the same way: each scene change updates the published
			// size and forces the stage to match.
			timerStage.scene.widthProperty().addListener { _, _, newValue ->
				_calculatedWidthFlow.update { newValue.toDouble() }
				timerStage.width = newValue.toDouble()
			}
			timerStage.scene.heightProperty().addListener { _, _, newValue ->
				_calculatedHeightFlow.update { newValue.toDouble() }
				timerStage.height = newValue.toDouble()
			}
		}

		viewModelScope.launch {
			timer.collectLatest { extendedTimer ->
				Platform.runLater {
					setStageVisibility(extendedTimer)
					// hide and show are passed as references so the pane can toggle this window
					// itself.
					timerPane.setTimerState(extendedTimer, ::hide, ::show)
				}
			}
		}
	}
}
