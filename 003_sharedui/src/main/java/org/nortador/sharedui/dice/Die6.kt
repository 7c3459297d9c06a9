/*
 * Models a six-sided die as a Group of six textured square meshes forming a cube and animates it
 * to show a chosen face. The constructor builds each face with buildQuad, gives it one of six
 * images and moves it into place, then attaches three rotations to the whole group; roll animates
 * those rotations to per-side target angles plus random whole turns.
 */
package org.nortador.sharedui.dice

import javafx.animation.Interpolator
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.scene.Group
import javafx.scene.image.Image
import javafx.scene.paint.Color
import javafx.scene.paint.PhongMaterial
import javafx.scene.shape.MeshView
import javafx.scene.shape.TriangleMesh
import javafx.scene.transform.Rotate
import javafx.scene.transform.Translate
import javafx.util.Duration
import kotlin.random.Random

class Die6(dieSize: Double = SIZE) : Group() {

    /**
     * Attached to the group by the constructor and animated by roll; each starts at zero.
     */
    private val rotateX = Rotate(0.0, Rotate.X_AXIS)
    private val rotateY = Rotate(0.0, Rotate.Y_AXIS)
    private val rotateZ = Rotate(0.0, Rotate.Z_AXIS)

    init {
        val materials = listOf(
            PhongMaterial().apply {
                diffuseMap = Image(javaClass.getResourceAsStream("/dice/die1.png"))
                specularColor = Color.WHITE
            },
            PhongMaterial().apply {
                diffuseMap = Image(javaClass.getResourceAsStream("/dice/die2.png"))
                specularColor = Color.WHITE
            },
            PhongMaterial().apply {
                diffuseMap = Image(javaClass.getResourceAsStream("/dice/die3.png"))
                specularColor = Color.WHITE
            },
            PhongMaterial().apply {
                diffuseMap = Image(javaClass.getResourceAsStream("/dice/die4.png"))
                specularColor = Color.WHITE
            },
            PhongMaterial().apply {
                diffuseMap = Image(javaClass.getResourceAsStream("/dice/die5.png"))
                specularColor = Color.WHITE
            },
            PhongMaterial().apply {
                diffuseMap = Image(javaClass.getResourceAsStream("/dice/die6.png"))
                specularColor = Color.WHITE
            }
        )

        // Each face's quad is first pushed half a side along its own z axis and then turned, so
        // with the default size of 50, face 3 sits on the +x side at x = 25.
        val transforms = listOf(
            listOf(Translate(0.0, 0.0, dieSize / 2)), // 1
            listOf(Rotate(180.0, Rotate.Y_AXIS), Translate(0.0, 0.0, dieSize / 2)), // 2
            listOf(Rotate(90.0, Rotate.Y_AXIS), Translate(0.0, 0.0, dieSize / 2)), // 3
            listOf(Rotate(-90.0, Rotate.Y_AXIS), Translate(0.0, 0.0, dieSize / 2)), // 4
            listOf(Rotate(-90.0, Rotate.X_AXIS), Translate(0.0, 0.0, dieSize / 2)), // 5
            listOf(Rotate(90.0, Rotate.X_AXIS), Translate(0.0, 0.0, dieSize / 2))  // 6
        )

        for (i in 0 until 6) {
            val face = buildQuad(dieSize).apply {
                material = materials[i]
                this.transforms.addAll(transforms[i])
            }
            children.add(face)
        }

        // Added after the faces so they turn the whole cube; the X, Y, Z order matters because
        // rotations do not commute.
        this.transforms.addAll(rotateX, rotateY, rotateZ)
    }

    fun roll(endSide: Int) {
        require(endSide in 1..6) { "endSide must be between 1 and 6" }

        val finalRotations = getFinalRotationsForSide(endSide)
        // A single key frame animates each angle from its current value to an absolute target; the
        // added whole turns leave the final pose unchanged, e.g. side 5 may end at X = -90 + 720 =
        // 630.
        val timeline = Timeline(
            KeyFrame(Duration.millis(ROLLING_TIME),
                KeyValue(rotateX.angleProperty(), finalRotations.first + randomTurns(), Interpolator.EASE_OUT),
                KeyValue(rotateY.angleProperty(), finalRotations.second + randomTurns(), Interpolator.EASE_OUT),
                KeyValue(rotateZ.angleProperty(), finalRotations.third + randomTurns(), Interpolator.EASE_OUT)
            )
        )
        timeline.play()
    }

    companion object {
        const val SIZE = 50.0
        const val ROLLING_TIME = 1500.0
    }

    /**
     * Returns 360 or 720, since nextInt's upper bound is exclusive.
     */
    private fun randomTurns() = 360.0 * Random.nextInt(1, 3)

    /**
     * For sides 1 to 6, only the X or the Y angle is ever nonzero, and side 2 leaves the group
     * unrotated.
     */
    private fun getFinalRotationsForSide(side: Int): Triple<Double, Double, Double> {
        return when (side) {
            1 -> Triple(0.0, 180.0, 0.0)
            2 -> Triple(0.0, 0.0, 0.0)
            3 -> Triple(0.0, 90.0, 0.0)
            4 -> Triple(0.0, -90.0, 0.0)
            5 -> Triple(-90.0, 0.0, 0.0)
            6 -> Triple(90.0, 0.0, 0.0)
            else -> Triple(0.0, 0.0, 0.0)
        }
    }

    /**
     * Builds a flat square of side size, centred on the origin in the z = 0 plane, with the
     * texture covering it once.
     */
    private fun buildQuad(size: Double): MeshView {
        val h = size.toFloat() / 2
        val points = floatArrayOf(
            -h, -h, 0f,
            h, -h, 0f,
            h, h, 0f,
            -h, h, 0f
        )
        val texCoords = floatArrayOf(
            0f, 0f,
            1f, 0f,
            1f, 1f,
            0f, 1f,
        )
        // Each pair is a point index then a texture index, giving triangles 0-1-2 and 0-2-3; with
        // default back-face culling this winding decides which side is drawn.
        val faces = intArrayOf(0, 0, 1, 1, 2, 2, 0, 0, 2, 2, 3, 3)
        val mesh = TriangleMesh().apply {
            this.points.setAll(*points)
            this.texCoords.setAll(*texCoords)
            this.faces.setAll(*faces)
        }
        return MeshView(mesh)
    }
}
