/*
 * Shows a transparent, always-on-top JavaFX window with a stretched background image, a
 * continuously spinning icon and a welcome text. The companion object keeps at most one instance:
 * show() builds and shows a window only when none is recorded, and hide() hides the recorded
 * window and clears the reference. Because these calls create and show a Stage, they must run on
 * the JavaFX application thread.
 */
package org.nortador.sharedui.splash

import javafx.animation.Animation
import javafx.animation.Interpolator
import javafx.animation.RotateTransition
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.Text
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.util.Duration

import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings

class SplashScreen : Stage(StageStyle.TRANSPARENT) {
    companion object {
        /**
         * The single shown instance; null means no splash is currently up.
         */
        private var splash: SplashScreen? = null

        fun isSplashVisible() = splash != null

        fun show() {
            // A repeated show() while a splash is up does nothing, so no second window appears.
            if (isSplashVisible()) {
                return
            }

            SplashScreen().apply {
                show()
                splash = this
            }
        }

        fun hide() {
            // hide() with no splash up is a no-op.
            if (!isSplashVisible()) {
                return
            }

            splash?.hide()
            // Clearing the reference lets the next show() build a fresh window.
            splash = null
        }
    }

    init {
        isAlwaysOnTop = true

        // Null when the font resource is not on the classpath.
        val fontUrl = javaClass.getResource("/fonts/CircularXX-Regular.otf")?.toExternalForm()

        val backgroundImageView = ImageView(ImageResources.splashBackground).apply {
            // The bindings stretch the background to the window, which the Scene sizes to 452×280.
            fitWidthProperty().bind(this@SplashScreen.widthProperty())
            fitHeightProperty().bind(this@SplashScreen.heightProperty())
        }

        val loadingMessage = Text(Strings.SPLASHSCREEN_WELCOME_TEXT).apply {
            font = Font.loadFont(fontUrl, 32.0)
            fill = Color.WHITE
        }

        val spinnerImageView = ImageView(ImageResources.splashSpinner).apply {
            fitWidth = 68.0
            fitHeight = 68.0
        }

        // One full turn per second, repeated forever at constant speed.
        val rotateTransition = RotateTransition(Duration.seconds(1.0), spinnerImageView).apply {
            byAngle = 360.0
            cycleCount = Animation.INDEFINITE
            interpolator = Interpolator.LINEAR
        }
        // The animation is started here and never stopped in this class.
        rotateTransition.play()

        val root = StackPane().apply {
            // Child order is drawing order: background first, so the spinner and text sit on top
            // of it.
            children.addAll(backgroundImageView, spinnerImageView, loadingMessage)
        }
        StackPane.setAlignment(spinnerImageView, Pos.TOP_CENTER)
        // The spinner is top-centred, 76 px below the top edge.
        StackPane.setMargin(spinnerImageView, Insets(76.0, 0.0, 0.0, 0.0))
        StackPane.setAlignment(loadingMessage, Pos.BOTTOM_CENTER)
        // The text is bottom-centred, 58 px above the bottom edge.
        StackPane.setMargin(loadingMessage, Insets(0.0, 0.0, 58.0, 0.0))

        scene = Scene(root, 452.0, 280.0).apply {
            // A transparent fill together with the TRANSPARENT stage style leaves no window frame
            // or backdrop behind the image.
            fill = Color.TRANSPARENT
        }
        title = "Acme Beacon Splash"
    }
}
