/*
 * Turns a hand-drawn, rectangle or ellipse selection on the overlay into a screen capture handed
 * to CaptureProcessor. Three paint strategies are passed to DrawableOverlayScreen, each paired
 * with a DrawingTool and an icon. When the mouse is released, each strategy turns the drawing
 * state into a canvas rectangle and a screen-percentage rectangle and drops selections under the
 * minimum size. It then asks the processor to capture, passing a lambda that paints the selected
 * shape in MASK_HOLE_COLOR. The init block gives the processor a SpotlightControl that leads back
 * into this screen. Hide and undo both cancel any capture still in progress.
 */
package org.nortador.sharedui.search

import javafx.geometry.Point2D
import javafx.scene.canvas.GraphicsContext
import javafx.scene.input.MouseEvent
import javafx.scene.shape.FillRule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.javafx.JavaFx

import org.nortador.sharedui.annotations.DrawableOverlayScreen
import org.nortador.sharedui.annotations.DrawingTool
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.utils.SpotlightEvents
import org.nortador.sharedui.utils.SpotlightToDrawableEventsAdapter
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase

/**
 * uiScope defaults to the JavaFX immediate dispatcher, so the permission-error handling in
 * checkPermissionsAndShow runs at once when it is already on the FX thread.
 */
class SpotlightOverlayScreen(

    private val currentScreenState: CurrentScreenState,

    private val spotlightEvents: SpotlightEvents,

    private val screenCapture: ScreenCapture,

    private val screenCaptureUseCase: ScreenCaptureUseCase,

    private val captureProcessor: CaptureProcessor,

    private val isWindows: Boolean,

    private val uiScope: CoroutineScope = CoroutineScope(Dispatchers.JavaFx.immediate),

) : DrawableOverlayScreen(
    currentScreenState,
    SpotlightToDrawableEventsAdapter(spotlightEvents),
    isWindows,
    listOf(
        Triple(DrawingTool.HandDraw, ImageResources.icHandDrawTool, AiSearchHandDrawPaintStrategy(currentScreenState, captureProcessor)),
        Triple(DrawingTool.Rectangle, ImageResources.icRectangleTool, AiSearchRectanglePaintStrategy(currentScreenState, captureProcessor)),
        Triple(DrawingTool.Ellipse, ImageResources.icEllipseTool, AiSearchEllipsePaintStrategy(currentScreenState, captureProcessor)),
    ),
    null,
    4.0,
    false,
) {

    /**
     * Runs at construction, so the processor can call back from its first capture: clear goes to
     * the parent's clear(false), and close reaches onCloseClicked only when a listener is set.
     */
    init {
        captureProcessor.control = object : SpotlightControl {
            override fun clear() {
                this@SpotlightOverlayScreen.clear(false)
            }

            override fun close() {
                this@SpotlightOverlayScreen.listener?.onCloseClicked()
            }
        }
    }

    /**
     * Without capture permission the overlay is never shown: the error is reported and tracked,
     * and the listener, if any, is told the show was canceled. With permission, the parent's show
     * runs directly.
     */
    fun checkPermissionsAndShow() {
        if (!screenCapture.isPermissionGranted()) {
            uiScope.launch {
                screenCaptureUseCase.processScreenCaptureError(IllegalStateException("screen capture permission missing"))
                spotlightEvents.trackSpotlightPermissionError()
                listener?.onShowCanceled()
            }
        } else {
            show()
        }
    }

    class AiSearchHandDrawPaintStrategy(
        private val currentScreenState: CurrentScreenState,
        private val captureProcessor: CaptureProcessor,
    ) : HandDrawPaintStrategy() {
        override fun onEnd(event: MouseEvent, initial: Point2D) {
            // Set before the size check, so it is set even when the selection is rejected.
            drawingState.paintOperationEmpty = true
            val screen = currentScreenState.currentScreenState.value
            val screenRect = drawingState.toPercentageRect(screen)
            val canvasRect = drawingState.toRectangle2D()
            // A selection narrower or shorter than MINIMUM_SEARCH_AREA is ignored; for example, a
            // 9 by 200 drag returns without capturing.
            if (canvasRect.width < MINIMUM_SEARCH_AREA || canvasRect.height < MINIMUM_SEARCH_AREA) return

            // Shifts each point so the selection's top-left becomes the origin, matching the mask,
            // which is drawn from 0,0. For example, (150, 80) with minimums (100, 50) becomes (50,
            // 30).
            val pointsX = points.map { it.x - drawingState.minX }.toDoubleArray()
            val pointsY = points.map { it.y - drawingState.minY }.toDoubleArray()

            captureProcessor.captureAndProcess(canvas!!, screen, canvasRect, screenRect) {
                // mask the image as hole (undraw the drawn hand draw area)
                fill = CaptureProcessor.MASK_HOLE_COLOR
                // EVEN_ODD decides what counts as inside for a freehand path that crosses itself:
                // regions enclosed an even number of times stay unfilled.
                fillRule = FillRule.EVEN_ODD
                fillPolygon(pointsX, pointsY, pointsX.size)
            }
        }

        /**
         * Ignores the segment coordinates: it clears the whole canvas and re-strokes the polyline
         * through every collected point, so the preview always shows the full path.
         */
        override fun GraphicsContext.draw(x1: Double, y1: Double, x2: Double, y2: Double) {
            clearRect(0.0, 0.0, this.canvas.width, this.canvas.height)
            val pointsX = points.map { it.x }.toDoubleArray()
            val pointsY = points.map { it.y }.toDoubleArray()
            drawDashed {
                strokePolyline(pointsX, pointsY, pointsX.size)
            }
        }
    }

    /**
     * The mask for this variant is the whole selection box, because the shape fills its own
     * bounds.
     */
    class AiSearchRectanglePaintStrategy(
        private val currentScreenState: CurrentScreenState,
        private val captureProcessor: CaptureProcessor,
    ) : RectanglePaintStrategy() {
        override fun onEnd(event: MouseEvent, initial: Point2D) {
            drawingState.paintOperationEmpty = true
            val screen = currentScreenState.currentScreenState.value
            val screenRect = drawingState.toPercentageRect(screen)
            val canvasRect = drawingState.toRectangle2D()
            if (canvasRect.width < MINIMUM_SEARCH_AREA || canvasRect.height < MINIMUM_SEARCH_AREA) return
            captureProcessor.captureAndProcess(canvas!!, screen, canvasRect, screenRect) {
                // mask the image as hole (undraw the drawn rect area)
                fill = CaptureProcessor.MASK_HOLE_COLOR
                // Starts at 0,0 because the mask is drawn relative to the selection's top-left, so
                // this covers canvasRect exactly.
                fillRect(0.0, 0.0, canvasRect.width, canvasRect.height)
            }
        }

        override fun GraphicsContext.drawRect(
            startX: Double, startY: Double, width: Double, height: Double
        ) {
            drawDashed { strokeRect(startX, startY, width, height) }
        }
    }

    /**
     * The mask for this variant is the oval inscribed in the selection box.
     */
    class AiSearchEllipsePaintStrategy(
        private val currentScreenState: CurrentScreenState,
        private val captureProcessor: CaptureProcessor,
    ) : EllipsePaintStrategy() {
        override fun onEnd(event: MouseEvent, initial: Point2D) {
            drawingState.paintOperationEmpty = true
            val screen = currentScreenState.currentScreenState.value
            val screenRect = drawingState.toPercentageRect(screen)
            val canvasRect = drawingState.toRectangle2D()
            if (canvasRect.width < MINIMUM_SEARCH_AREA || canvasRect.height < MINIMUM_SEARCH_AREA) return
            captureProcessor.captureAndProcess(canvas!!, screen, canvasRect, screenRect) {
                // mask the image as hole (undraw the drawn oval area)
                fill = CaptureProcessor.MASK_HOLE_COLOR
                fillOval(0.0, 0.0, canvasRect.width, canvasRect.height)
            }
        }

        override fun GraphicsContext.drawOval(
            startX: Double, startY: Double, width: Double, height: Double
        ) {
            drawDashed { strokeOval(startX, startY, width, height) }
        }
    }

    /**
     * After the parent hides the overlay, it tracks CANCEL and asks the processor to cancel any
     * capture in progress.
     */
    override fun hide() {
        super.hide()
        spotlightEvents.trackSpotlightAction(DrawableOverlayEvents.Action.CANCEL)
        captureProcessor.cancelCaptureAndProcess()
    }

    /**
     * Does not call super.undo(); it only tracks UNDO and cancels any capture in progress.
     */
    override fun undo() {
        spotlightEvents.trackSpotlightAction(DrawableOverlayEvents.Action.UNDO)
        captureProcessor.cancelCaptureAndProcess()
    }

    companion object {
        /**
         * Minimum width and height in canvas units, compared against Double sizes in each onEnd.
         */
        private const val MINIMUM_SEARCH_AREA = 10
    }
}
