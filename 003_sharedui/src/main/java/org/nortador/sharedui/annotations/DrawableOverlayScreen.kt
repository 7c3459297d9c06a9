/*
 * Provides a transparent, always-on-top stage that covers the current screen's visual bounds and
 * lets the user draw on it with pluggable paint strategies. A stroke is first drawn on a preview
 * canvas. On mouse release, in persistent mode, the stroke's padded bounding box is snapshotted
 * and copied onto a main canvas and pushed as an undo step; otherwise the preview is wiped. Undo
 * and redo move tiles between two stacks, and the main canvas is rebuilt by replaying the undo
 * stack. A coroutine follows screen changes, resizing and moving the stage and dropping all
 * drawings and history.
 */
package org.nortador.sharedui.annotations

import java.util.Stack
import javafx.event.EventHandler
import javafx.geometry.Point2D
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Scene
import javafx.scene.SnapshotParameters
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.image.WritableImage
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Background
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

/**
 * Both canvases show at half opacity; finishDrawOperation briefly raises the preview to full
 * opacity so the snapshot captures undimmed pixels.
 */
internal const val DRAWABLE_OVERLAY_CANVAS_OPACITY = 0.5

internal fun MouseEvent.toPoint2D() = Point2D(x, y)

/**
 * The returned value is used both as the stroke paint and as the color shown as selected in the
 * controls.
 */
fun AnnotationPenColor.toColor() = value

/**
 * The when is an expression with no else branch, so any new AnnotationTool must be mapped here
 * before the code compiles.
 */
fun AnnotationTool.toDrawingTool(): DrawingTool {
    return when(this) {
        AnnotationTool.HandDraw -> DrawingTool.HandDraw
        AnnotationTool.StraightLine -> DrawingTool.StraightLine
        AnnotationTool.Rectangle -> DrawingTool.Rectangle
        AnnotationTool.Ellipse -> DrawingTool.Ellipse
    }
}

/**
 * Gives the usable area's offset from the screen origin; with visualBounds.minY 40 and bounds.minY
 * 0 the result is (0, 40).
 */
fun Screen.toScreenOffset() =
    Pair(
        visualBounds.minX - bounds.minX,
        visualBounds.minY - bounds.minY
    )

abstract class DrawableOverlayScreen(
  private val currentScreenState: CurrentScreenState,
  private val drawableOverlayEvents: DrawableOverlayEvents,
  private val isWindows: Boolean,
  private val drawingTools: List<Triple<DrawingTool, String, PaintStrategy>>,
  private val colors: Array<AnnotationPenColor>?,
  private val strokeWidth: Double,
  private val isPersistent: Boolean,
  scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : Stage(StageStyle.TRANSPARENT) {

  val logger = KotlinLogging.logger {}

  // Receives close clicks from the controls pane; while it is null, close clicks do nothing.
  var listener: DrawableOverlayListener? = null

  private val root: StackPane
  // Exists only in persistent mode and holds committed strokes; when it is null, nothing is
  // committed, and repaint and the undo history have no effect on screen.
  private val mainCanvas: Canvas?
  private val currentCanvas: Canvas
  // Built once in init with or without undo, redo and clear actions, depending on isPersistent.
  private val controlsContainer: DrawingControlsPane
  private val clearColor = Color.TRANSPARENT
  // Fixes issue with transparent background on windows
  private val clearColorWindowsHack = Color(0.1, 0.1, 0.1, 0.01)
  // This is the first configured color, or RED when colors is null; a non-null colors array must
  // not be empty, or first() throws.
  private val initialPaintColor: AnnotationPenColor
  private var paintColor: AnnotationPenColor
  private var paintStrategy: PaintStrategy
  private var selectedDrawingTool: DrawingTool

  // Each committed stroke is stored as an image tile with its position; repaint replays this stack
  // in push order.
  private val undoStack = Stack<StackItem>()
  private val redoStack = Stack<StackItem>()

  private data class StackItem(val x: Double, val y: Double, val w: Double, val h: Double, val image: WritableImage)

  init {
    // The window is created borderless and transparent and stays above other windows so drawing
    // works over any application.
    isAlwaysOnTop = true
    // Inside this apply, width, height, minX and minY are the visual bounds, not the stage; the
    // stage's own properties are set through this@DrawableOverlayScreen.
    currentScreenState.currentScreenVisualBounds.apply {
      root = StackPane().apply {
        background = Background.EMPTY
      }
      initialPaintColor = colors?.first() ?: AnnotationPenColor.RED
      paintColor = initialPaintColor
      // drawingTools must not be empty; its first strategy and tool are the defaults.
      paintStrategy = drawingTools.first().third
      selectedDrawingTool = drawingTools.first().first
      // Canvases are created only after paintColor is set, since createFullscreenCanvas reads it
      // for the stroke color.
      mainCanvas = if (isPersistent) createFullscreenCanvas(width, height) else null
      currentCanvas = createFullscreenCanvas(width, height)
      // The handlers read paintStrategy each time an event fires, so later tool changes take
      // effect without registering them again.
      setCanvasDrawingListeners()
      controlsContainer = if (isPersistent) {
        DrawingControlsPane(
          drawingTools = drawingTools.map { it.first to it.second }, colors = colors,
          setPaintColor = ::setPaintColor, selectDrawingTool = ::setDrawingTool,
          undo = ::undo, redo = ::redo, clear = ::clear, close = { listener?.onCloseClicked() }
        )
      } else {
        // Without persistence there is no history, so the pane gets null undo, redo and clear
        // actions.
        DrawingControlsPane(
          drawingTools = drawingTools.map { it.first to it.second }, colors = colors,
          setPaintColor = ::setPaintColor, selectDrawingTool = ::setDrawingTool, undo = null,
          redo = null, clear = null, close = { listener?.onCloseClicked() }
        )
      }
      // These calls must come after controlsContainer is assigned, because both update its
      // selection. They also attach currentCanvas to the default strategy and report the initial
      // color and tool as events.
      setPaintColor(paintColor)
      setDrawingTool(selectedDrawingTool)
      StackPane.setAlignment(controlsContainer, Pos.BOTTOM_CENTER)
      // Order sets stacking: the main canvas at the bottom, the preview above it and the controls
      // on top, so clicks on controls do not reach the canvas.
      root.children.addAll(listOfNotNull(mainCanvas, currentCanvas, controlsContainer))
      // A transparent scene fill plus the transparent stage style lets the desktop show through
      // undrawn areas.
      val overlayScene = Scene(root, width, height).apply { fill = Color.TRANSPARENT }
      this@DrawableOverlayScreen.width = width
      this@DrawableOverlayScreen.height = height
      this@DrawableOverlayScreen.x = minX
      this@DrawableOverlayScreen.y = minY
      title = "Nortador Origin Drawable Overlay"
      scene = overlayScene
      setCursorChangeListeners()
      scope.launch {
        // On every screen state change both canvases are resized, the stage is moved to the new
        // visual bounds, and then the drawing and history are dropped, so the clear covers the new
        // size; the clear is passed false so it is tracked as not user initiated.
        currentScreenState.currentScreenState.collect {
          with(currentScreenState.currentScreenVisualBounds) {
            mainCanvas?.resizeFullscreenCanvas(width, height)
            currentCanvas.resizeFullscreenCanvas(width, height)
            setCanvasDrawingListeners()
            this@DrawableOverlayScreen.width = width
            this@DrawableOverlayScreen.height = height
            this@DrawableOverlayScreen.x = minX
            this@DrawableOverlayScreen.y = minY
            clear(false)
          }
        }
      }
    }
  }

  private fun setCanvasDrawingListeners() {
    currentCanvas.run {
      // Only a press with the primary button starts a stroke by calling onStart.
      onMousePressed = EventHandler { event ->
        if (event.isPrimaryButtonDown) paintStrategy.onStart(event)
      }
      // Drags are ignored until onStart has set currentPoint; the strategy receives that point as
      // the origin to draw from.
      onMouseDragged = EventHandler { event ->
        paintStrategy.drawingState.currentPoint?.let { initialPoint ->
          paintStrategy.onDrag(event, initialPoint)
          event.consume()
        }
      }
      // Runs once the primary button is no longer held: the stroke is finished, committed or
      // wiped, and its points cleared, so later drags do nothing until a new press.
      onMouseReleased = EventHandler { event ->
        if (!event.isPrimaryButtonDown) {
          paintStrategy.drawingState.currentPoint?.let { initialPoint ->
            paintStrategy.onEnd(event, initialPoint)
          }
          finishDrawOperation(mainCanvas, currentCanvas)
          paintStrategy.drawingState.clearPoints()
          event.consume()
        }
      }
    }
  }

  private fun setCursorChangeListeners() {
    // Setting null before CROSSHAIR makes the cursor property change even when it already holds
    // CROSSHAIR, because setting an equal value fires no update.
    this@DrawableOverlayScreen.onShown = EventHandler {
      currentCanvas.cursor = null
      currentCanvas.cursor = Cursor.CROSSHAIR
    }

    currentCanvas.onMouseEntered = EventHandler {
      currentCanvas.cursor = null
      currentCanvas.cursor = Cursor.CROSSHAIR
    }

    currentCanvas.onMouseMoved = EventHandler {
      currentCanvas.cursor = Cursor.CROSSHAIR
    }
  }

  // Commits a stroke from src to dst. With strokeWidth 10 and a stroke box of minX 100, minY 50,
  // width 200, height 80, the tile is x 90, y 40, w 220, h 100, clamped to the snapshot. The tile
  // is drawn on dst, cleared from src and pushed as a new undo step, and the redo history is
  // dropped.
  private fun finishDrawOperation(dst: Canvas?, src: Canvas) {
    if (!paintStrategy.drawingState.paintOperationEmpty && dst != null) {
      val params = SnapshotParameters().apply {
        fill = Color.TRANSPARENT
      }
      // At half opacity the snapshot would hold dimmed pixels, which would then be dimmed again on
      // the main canvas.
      src.opacity = 1.0
      val wi = src.snapshot(params, null)
      src.opacity = DRAWABLE_OVERLAY_CANVAS_OPACITY
      // x and y are kept inside the image, from 0 to size minus 1, so the tile origin is valid; w
      // and h are then limited to what remains to the right and below.
      var x: Double = (paintStrategy.drawingState.minX - strokeWidth).coerceIn(0.0, wi.width - 1.0)
      var y: Double = (paintStrategy.drawingState.minY - strokeWidth).coerceIn(0.0, wi.height - 1.0)
      val w: Double = (paintStrategy.drawingState.width + strokeWidth * 2).coerceIn(0.0, wi.width - x)
      val h: Double = (paintStrategy.drawingState.height + strokeWidth * 2).coerceIn(0.0, wi.height - y)
      // toInt truncates, so the tile can be up to one pixel smaller than the computed rectangle on
      // each axis.
      val i = WritableImage(wi.pixelReader, x.toInt(), y.toInt(), w.toInt(), h.toInt())
      dst.graphicsContext2D.drawImage(i, x, y)
      // Only the copied rectangle is cleared from the preview; anything outside it stays there.
      src.graphicsContext2D.clear(x, y, w, h)
      undoStack.push(StackItem(x, y, w, h, i))
      redoStack.clear()
    } else {
      // When nothing was drawn, or in non-persistent mode where dst is null, the whole preview is
      // wiped over the stage's size, so a non-persistent stroke vanishes on release.
      src.graphicsContext2D.clear(width, height)
    }
  }

  // Moves the latest tile to the redo stack and rebuilds the main canvas from the rest; on an
  // empty stack only the tracking and repaint happen.
  open fun undo() {
    drawableOverlayEvents.trackAction(DrawableOverlayEvents.Action.UNDO)
    undoStack.moveTo(redoStack)
    repaint()
  }

  // Moves the latest undone tile back to the undo stack and rebuilds the canvas, so it reappears
  // above earlier strokes.
  fun redo() {
    drawableOverlayEvents.trackAction(DrawableOverlayEvents.Action.REDO)
    redoStack.moveTo(undoStack)
    repaint()
  }

  // Each canvas starts cleared and with round caps and joins, so line ends and corners look
  // smooth; lineWidth is fixed here and never changed later.
  private fun createFullscreenCanvas(width: Double, height: Double) = Canvas().apply {
    this.width = width
    this.height = height
    opacity = DRAWABLE_OVERLAY_CANVAS_OPACITY
    graphicsContext2D.apply {
      clear(width, height)
      lineWidth = strokeWidth
      stroke = paintColor.toColor()
      lineCap = StrokeLineCap.ROUND
      lineJoin = StrokeLineJoin.ROUND
    }
  }

  // Only the size changes; the clear that follows in the screen collector wipes the old content.
  private fun Canvas.resizeFullscreenCanvas(width: Double, height: Double) {
    this.width = width
    this.height = height
  }

  // explicit defaults to true for clears from the controls pane, and screen changes pass false.
  // Both canvases are cleared and all history dropped, so a clear cannot be undone.
  fun clear(explicit: Boolean = true) {
    drawableOverlayEvents.trackAction(DrawableOverlayEvents.Action.CLEAR, explicit)
    mainCanvas?.graphicsContext2D?.clear(width, height)
    currentCanvas.graphicsContext2D.clear(width, height)
    undoStack.clear()
    redoStack.clear()
  }

  // Only the preview's stroke changes; the main canvas gets pixels through drawImage, so its own
  // stroke color is never used.
  fun setPaintColor(color: AnnotationPenColor) {
    paintColor = color
    currentCanvas.graphicsContext2D.stroke = paintColor.toColor()
    drawableOverlayEvents.trackColor(color.name.lowercase())
    controlsContainer.setSelectedColor(color.toColor())
  }

  // Attaches the chosen strategy to the preview canvas. A tool missing from drawingTools throws
  // IllegalStateException after the tool is tracked but before the selection or the pane changes.
  fun setDrawingTool(drawingTool: DrawingTool) {
    drawableOverlayEvents.trackTool(drawingTool.name)
    paintStrategy = drawingTools.firstOrNull { it.first == drawingTool }?.third
      ?.apply { canvas = currentCanvas }
      ?: throw IllegalStateException()
    selectedDrawingTool = drawingTool
    controlsContainer.setSelectedDrawingTool(selectedDrawingTool)
  }

  // After clearRect leaves pixels fully transparent, on Windows the area is also filled with the
  // near-invisible color at alpha 0.01.
  private fun GraphicsContext.clear(width: Double, height: Double) {
    fill = clearColor
    clearRect(0.0, 0.0, width, height)
    if (isWindows) {
      fill = clearColorWindowsHack
      fillRect(0.0, 0.0, width, height)
    }
  }

  // The same as the full clear but limited to one rectangle; it is used after a tile is committed.
  private fun GraphicsContext.clear(x: Double, y: Double, width: Double, height: Double) {
    fill = clearColor
    clearRect(x, y, width, height)
    if (isWindows) {
      fill = clearColorWindowsHack
      fillRect(x, y, width, height)
    }
  }

  // Moves only the top item; when the stack is empty, both stacks stay as they are.
  private fun Stack<StackItem>.moveTo(other: Stack<StackItem>) {
    if (empty()) return
    else other.push(pop())
  }

  // Redraws from scratch: the canvas is cleared, then every undo tile is drawn from bottom to top,
  // since Stack iterates in push order, so later strokes cover earlier ones.
  private fun repaint() {
    mainCanvas?.apply {
      graphicsContext2D?.apply {
        clear(width, height)
        undoStack.forEach {
          drawImage(it.image, it.x, it.y)
        }
      }
    }
  }

  // Freehand: each move strokes a segment from the point the overlay passes in to the pointer,
  // without clearing, so the segments build up into a path.
  open class HandDrawPaintStrategy : PaintStrategy() {

    /**
     * Holds every pointer position of the current stroke and is reset on each press; it is
     * protected so subclasses can reach it.
     */
    protected val points = mutableListOf<Point2D>()

    // in case of need to override only line drawing behavior
    protected open fun GraphicsContext.draw(x1: Double, y1: Double, x2: Double, y2: Double) {
      strokeLine(x1, y1, x2, y2)
    }

    override fun onStart(event: MouseEvent) {
      drawingState.setPoints(event.x, event.y)
      drawingState.paintOperationEmpty = true
      event.toPoint2D().apply {
        points.clear()
        points.add(this)
        // Drawing from the point to itself marks the stroke non-empty at once, so a click without
        // a drag is still committed.
        drawMovement(this, this)
      }
      event.consume()
    }

    override fun onDrag(event: MouseEvent, initial: Point2D) {
      event.toPoint2D().apply {
        points.add(this)
        drawMovement(initial, this)
      }
    }

    override fun onEnd(event: MouseEvent, initial: Point2D) {
    }

    private fun drawMovement(
      initial: Point2D,
      current: Point2D
    ) {

      canvas?.apply {
        graphicsContext2D.apply {
          draw(initial.x, initial.y, current.x, current.y)
          // update rectangle dimensions after movement
          drawingState.updatePoints(current.x, current.y)
          drawingState.paintOperationEmpty = false
        }
      }
    }
  }

  // Rounded rectangle: on each move the preview is cleared and the shape redrawn, so only the
  // latest shape is left at release.
  open class RectanglePaintStrategy : PaintStrategy() {

    protected open fun GraphicsContext.drawRect(startX: Double, startY: Double, width: Double, height: Double) {
      strokeRoundRect(startX, startY, width, height, 20.0, 20.0)
    }

    override fun onEnd(event: MouseEvent, initial: Point2D) {}

    override fun onStart(event: MouseEvent) {
      drawingState.setPoints(event.x, event.y)
      drawingState.paintOperationEmpty = true
      val initialPoint = event.toPoint2D()
      // The 1-pixel offset gives a bare click a 1×1 shape; a press at (30, 40) draws from (30, 40)
      // to (31, 41).
      val currentPoint = event.toPoint2D().add(1.0, 1.0)
      drawMovement(initialPoint, currentPoint)
      event.consume()
    }

    override fun onDrag(event: MouseEvent, initial: Point2D) {
      event.toPoint2D().apply {
        drawMovement(initial, this)
      }
    }

    private fun drawMovement(initial: Point2D, current: Point2D) {
      canvas?.apply {
        graphicsContext2D.apply {
          clearRect(0.0, 0.0, width, height)

          // Sorting the corners lets the drag go in any direction: a press at (100, 80) with the
          // pointer at (40, 120) gives a start of (40, 80) and a size of 60×40.
          val xStart: Double = initial.x.coerceAtMost(current.x)
          val yStart: Double = initial.y.coerceAtMost(current.y)
          val xEnd: Double = initial.x.coerceAtLeast(current.x)
          val yEnd: Double = initial.y.coerceAtLeast(current.y)

          val w = xEnd - xStart
          val h = yEnd - yStart

          drawRect(xStart, yStart, w, h)
          // The unpadded box goes to the drawing state; the stroke-width padding is added only
          // when the tile is cut.
          drawingState.updateMinAndMax(xStart, yStart, xEnd, yEnd)
          drawingState.paintOperationEmpty = false
        }
      }
    }
  }

  // Ellipse: like the rectangle, it clears and redraws on each move and draws the oval that fits
  // inside the dragged box.
  open class EllipsePaintStrategy : PaintStrategy() {

    protected open fun GraphicsContext.drawOval(startX: Double, startY: Double, width: Double, height: Double) {
      strokeOval(startX, startY, width, height)
    }

    override fun onStart(event: MouseEvent) {
      drawingState.setPoints(event.x, event.y)
      drawingState.paintOperationEmpty = true
      val initialPoint = event.toPoint2D()
      // Same 1-pixel offset as the rectangle, so a bare click still draws a tiny oval that can be
      // committed.
      val currentPoint = event.toPoint2D().add(1.0, 1.0)
      drawMovement(initialPoint, currentPoint)
      event.consume()
    }

    override fun onDrag(event: MouseEvent, initial: Point2D) {
      event.toPoint2D().apply {
        drawMovement(initial, this)
      }
    }

    override fun onEnd(event: MouseEvent, initial: Point2D) {}

    private fun drawMovement(initial: Point2D, current: Point2D) {

      canvas?.apply {
        graphicsContext2D.apply {
          clearRect(0.0, 0.0, width, height)

          // Corners are sorted as for the rectangle, so the oval fits the dragged box whichever
          // way the pointer moves.
          val startX: Double = initial.x.coerceAtMost(current.x)
          val startY: Double = initial.y.coerceAtMost(current.y)
          val endX: Double = initial.x.coerceAtLeast(current.x)
          val endY: Double = initial.y.coerceAtLeast(current.y)

          val w = endX - startX
          val h = endY - startY

          drawOval(startX, startY, w, h)
          drawingState.updateMinAndMax(startX, startY, endX, endY)
          drawingState.paintOperationEmpty = false
        }
      }
    }
  }
}
