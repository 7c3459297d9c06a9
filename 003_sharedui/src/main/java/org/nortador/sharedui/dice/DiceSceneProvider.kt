/*
 * Builds a transparent JavaFX Scene showing one six-sided die rolling to a given result; the die
 * and two lights share a Group rendered through a depth-buffered SubScene with its own perspective
 * camera.
 */
package org.nortador.sharedui.dice

import javafx.scene.AmbientLight
import javafx.scene.Group
import javafx.scene.PerspectiveCamera
import javafx.scene.PointLight
import javafx.scene.Scene
import javafx.scene.SceneAntialiasing
import javafx.scene.SubScene
import javafx.scene.paint.Color

class DiceSceneProvider {
    fun createDiceScene(result: Int, width: Double = 600.0, height: Double = 600.0): Scene {
        val die = Die6()
        // The roll animation starts here, before the die is attached to any scene, so it is
        // already running when the Scene is returned.
        die.roll(result)

        val pointLight = PointLight(Color.WHITE).apply {
            translateX = -200.0
            translateY = -200.0
            translateZ = -400.0
        }

        val ambientLight = AmbientLight(Color.rgb(100, 100, 100))

        val camera = PerspectiveCamera(true).apply {
            translateZ = -500.0
            nearClip = 0.1
            farClip = 1000.0
        }

        val root = Group(die, pointLight, ambientLight)
        val subScene = SubScene(root, width, height, true, SceneAntialiasing.BALANCED).apply {
            this.camera = camera
            fill = Color.TRANSPARENT
        }

        return Scene(Group(subScene)).apply {
            fill = Color.TRANSPARENT
        }
    }
}
