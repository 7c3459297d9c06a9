package org.nortador.sharedui.search

import com.lordcodes.turtle.shellRun

import java.io.File

import javafx.geometry.Rectangle2D
import javafx.scene.Cursor
import javafx.scene.SnapshotParameters
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.paint.Color
import javafx.stage.Screen

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.javafx.JavaFx

import mu.KLogger
import mu.KotlinLogging

import org.nortador.sharedui.annotations.DRAWABLE_OVERLAY_CANVAS_OPACITY
import org.nortador.sharedui.utils.SpotlightEvents
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase

class CaptureProcessor(
    private val screenCapture: ScreenCapture,
    val screenCaptureUseCase: ScreenCaptureUseCase,
    val spotlightEvents: SpotlightEvents,
    private val uiSupervisorScope: CoroutineScope = CoroutineScope(Dispatchers.JavaFx + SupervisorJob())
) {
    private val logger: KLogger = KotlinLogging.logger {}
    var control: SpotlightControl? = null

    private var captureAndProcessJob: Job? = null
    private var processJob: Job? = null

    /**
     * Captura y procesa la imagen capturada de una sección de la pantalla,
     * una vez procesada se cierra el spotlight automáticamente
     */
    fun captureAndProcess(
        canvas: Canvas,
        screen: Screen,
        canvasRect: Rectangle2D,
        screenRect: PercentageRect,
        applyMask: GraphicsContext.() -> Unit
    ) {
        // Only one capture may run at a time; a new request cancels the previous one before it can
        // close or clear the control.
        captureAndProcessJob?.cancel()
        var close = false

        captureAndProcessJob = uiSupervisorScope.launch {
            runCatching {
                // Captura de la imagen; el procesamiento se hace en una coroutina diferente
                val screenCapturePngFile = capture(
                    canvas,
                    screen,
                    canvasRect,
                    screenRect,
                    applyMask
                )

                // Abrir la imagen capturada para depuración
                if (DEBUG_CAPTURE) shellRun { files.openFile(screenCapturePngFile) }

                // Processing runs as a child of the capture job, so cancelling
                // captureAndProcessJob also cancels it, while cancelCaptureAndProcess can stop
                // processing alone without discarding the capture result.
                var processError: Throwable? = null
                processJob = launch {
                    try {
                        screenCaptureUseCase.processScreenCapture(screenCapturePngFile)
                        spotlightEvents.trackSpotlightSearch()
                        close = true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        processError = e
                    }
                }
                // Waiting here keeps the parent job alive until processing finishes, so a new
                // captureAndProcess call cancels both jobs through line 55.
                processJob?.join()
                processJob = null
                processError?.let { throw it }
            }.onFailure { error ->
                // A capture cancelled by a newer one reports nothing and leaves the job references
                // and the control to it.
                if (!isActive) return@launch
                logger.error(error) { "Unable to capture the screen, probably due to permissions" }
                screenCaptureUseCase.processScreenCaptureError(error)
                spotlightEvents.trackSpotlightPermissionError()
            }
            // Cleared on every path so later cancels never target a finished job.
            processJob = null
            captureAndProcessJob = null
            // close is set only after processing and tracking succeed inside the child job; on
            // failure or cancellation the spotlight is only cleared, not closed.
            if (close) control?.close()
            control?.clear()
        }
    }

    fun cancelCaptureAndProcess() {
        // While the capture step is still running there is no process job yet, so the whole
        // capture is stopped instead; a cancelled capture returns without clearing, so the control
        // is cleared here.
        if (processJob == null) captureAndProcessJob?.let {
            it.cancel()
            captureAndProcessJob = null
            control?.clear()
        }
        processJob?.cancel()
        processJob = null
        // The cancel notice is sent on the UI scope even when no process job was running.
        uiSupervisorScope.launch {
            screenCaptureUseCase.processScreenCaptureCancel()
        }
    }

    /**
     * Dibuja el efecto spotlight sobre el canvas a partir de la máscara
     */
    private fun drawWithSpotlightEffect(
        canvas: Canvas,
        canvasRect: Rectangle2D,
        applyMask: GraphicsContext.() -> Unit,
    ) {
        // Crear un canvas fuera de pantalla para trabajar con la máscara
        val maskCanvas = Canvas(canvasRect.width, canvasRect.height)
        val maskGraphicsContext = maskCanvas.graphicsContext2D
        applyMask(maskGraphicsContext)

        // Obtener la imagen instantanea del canvas
        val maskParams = SnapshotParameters().apply {
            // A transparent fill keeps unpainted mask areas at alpha 0, which invertAlpha turns
            // into the opaque cover.
            fill = Color.TRANSPARENT
        }
        val maskImage = maskCanvas.snapshot(maskParams, null)

        // Recorrer la imagen y ajustar la opacidad del canvas
        val x0 = canvasRect.minX.toInt()
        val y0 = canvasRect.minY.toInt()
        val graphicsContext = canvas.graphicsContext2D.apply {
            fill = MASK_COVER_COLOR
            fillRect(0.0, 0.0, canvas.width, canvas.height)
        }
        val maskImageReader = maskImage.pixelReader
        val pixelWriter = graphicsContext.pixelWriter
        for (y in 0 until maskImage.height.toInt()) {
            for (x in 0 until maskImage.width.toInt()) {
                val argb = maskImageReader.getArgb(x, y)
                // Each mask pixel is offset by canvasRect's origin, so a mask drawn at (0,0) lands
                // at (minX, minY) on the full canvas.
                pixelWriter.setArgb(
                    x + x0,
                    y + y0,
                    argb.invertAlpha()
                )
            }
        }
    }

    /**
     * Captura la imagen de la pantalla con el spotlight oculto, luego vuelve a mostrar
     * el spotlight
     */
    private suspend fun capture(
        canvas: Canvas,
        screen: Screen,
        canvasRect: Rectangle2D,
        screenRect: PercentageRect,
        applyMask: GraphicsContext.() -> Unit
    ): File {
        // Ocultar efecto spotlight
        delay(0.1.seconds)
        // The canvas is redrawn with the mask inverted and shown at full opacity before the screen
        // is captured; the 0.1 second delays give the scene time to render that state.
        drawWithSpotlightEffect(canvas, canvasRect, applyMask)
        canvas.opacity = 1.0
        canvas.cursor = Cursor.NONE
        try {
            if (DEBUG_CAPTURE_MASK) delay(2.seconds)

            // Capturar imagen como archivo PNG
            delay(0.1.seconds)
            return screenCapture.capture(
                screen,
                screenRect.x,
                screenRect.y,
                screenRect.w,
                screenRect.h
            )
        } finally {
            // Nuevamente mostrar efecto spotlight, also when the capture is cancelled
            canvas.opacity = DRAWABLE_OVERLAY_CANVAS_OPACITY
            canvas.cursor = Cursor.CROSSHAIR
        }
    }

    companion object {
        private const val DEBUG_CAPTURE = false
        private const val DEBUG_CAPTURE_MASK = false
        val MASK_HOLE_COLOR: Color = Color.BLACK
        val MASK_COVER_COLOR: Color = Color.BLACK
    }
}
