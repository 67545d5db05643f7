/*
 * Runs ComposeUtils against a real composition under Robolectric, with a ComposeView showing a
 * column of four 200 x 80 leaves that each carry a different mix of test tag, layout id, semantics
 * text and drawing. Helpers find the inner AndroidComposeView, walk its layout nodes depth first
 * and drop the root and column to reach the leaves in order. The tests check descriptors against
 * the redacted and allowed lists, hiding and restoring a node, drawing and bounds of one leaf, and
 * the naming and text rules descriptors rest on.
 */
package com.bravemex.core.compose

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Places its children one under the other, 100 px apart, with room to take their own size. */
class ColumnPolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Resetting the minimums to zero lets each FixedPolicy leaf keep its 200 x 80 size instead
        // of being held to the parent's minimum.
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        return layout(constraints.maxWidth, constraints.maxHeight) {
            // Leaf i sits at y = i * 100, so the second leaf (i = 1) spans y 100 to 180, the
            // bounds givesBoundsInRoot expects.
            placeables.forEachIndexed { i, placeable -> placeable.place(0, i * 100) }
        }
    }
}

/** A leaf of 200 x 80 px, over the minimum touch target. */
class FixedPolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult =
        layout(200, 80) {}
}

/**
 * givesBoundsInRoot is not its user; rulesTheDescriptionRestsOn passes this bare element to
 * updateNodeDescriptor and expects its text on the descriptor.
 */
class TextModifier(val text: String) : Modifier.Element

/**
 * A top-level anonymous object gives a generated class name for checking how
 * getNameFromMeasurePolicy trims it.
 */
private val synthetic = object {}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeUtilsTest {
    /**
     * "both" is on both lists, so the leaf with layout id "both" checks that redaction wins over
     * allowing.
     */
    private val redacted = listOf<Any>("secret", "both")
    private val allowed = listOf<Any>("card", "open", "both")

    /** Shows four leaves in a column and gives the AndroidComposeView found in the window. */
    private fun show(): View {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(ComposeView(activity).apply {
            setContent {
                Layout({
                    Layout({}, Modifier.testTag("secret"), FixedPolicy())
                    Layout({}, Modifier.layoutId("card").drawBehind { drawRect(Color.Red) }, FixedPolicy())
                    Layout({}, Modifier.testTag("open").layoutId("both"), FixedPolicy())
                    Layout({}, Modifier.semantics { text = AnnotatedString("Hello") }, FixedPolicy())
                }, Modifier, ColumnPolicy())
            }
        })
        // Runs pending main-looper work so composition and the first layout finish before the view
        // tree is searched.
        ShadowLooper.idleMainLooper()
        val views = views(activity.window.decorView)
        // The ComposeView passed to setContentView is not itself an AndroidComposeView, and single
        // fails unless exactly one is found beneath the decor view.
        assertTrue(views.any { it is ComposeView && !ComposeUtils.isAndroidComposeView(it) })
        return views.single { ComposeUtils.isAndroidComposeView(it) }
    }

    /**
     * Pre-order list of the view and all its descendants.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Pre-order, so the root comes first, then the column, then the leaves in composition order;
     * null children are skipped.
     */
    private fun nodes(node: Any): List<Any> =
        listOf(node) + ComposeUtils.getChildrenNodes(node).filterNotNull().flatMap { nodes(it) }

    private fun leaves(): List<Any> = nodes(ComposeUtils.getRootNode(show())).drop(2)

    @Test
    fun supportedOnTheComposeTheAppShips() {
        assertNull(ComposeUtils.getUnsupportedReason())
        assertTrue(ComposeUtils.isSupported())
    }

    @Test
    fun walksEveryComposedNode() {
        val root = ComposeUtils.getRootNode(show())
        // the root, the column and its four leaves
        assertEquals(6, nodes(root).size)
    }

    @Test
    fun describesTagIdAndTextWithRedactionFirst() {
        // Destructuring depends on the order from leaves: the secret, card, open/both and Hello
        // leaves.
        val (secret, card, both, hello) = leaves().map { ComposeUtils.getNodeDescriptor(it, redacted, allowed) }
        assertEquals("FixedPolicy", secret.name)
        assertEquals("secret", secret.testTag)
        assertTrue(secret.isRedacted)
        assertFalse(secret.isAllowed)

        assertEquals("card", card.layoutId)
        assertFalse(card.isRedacted)
        assertTrue(card.isAllowed)

        // its tag allows it, its id is on both lists
        assertEquals("open", both.testTag)
        assertEquals("both", both.layoutId)
        assertTrue(both.isRedacted)
        assertFalse(both.isAllowed)

        // With no tag or id on either list, the Hello leaf is neither redacted nor allowed.
        assertEquals("Hello", hello.text)
        assertNull(hello.testTag)
        assertFalse(hello.isRedacted)
        assertFalse(hello.isAllowed)
    }

    @Test
    fun hidesAndRestoresANode() {
        val node = leaves()[0]
        val hidden = mutableListOf<Any>()
        assertTrue(ComposeUtils.isLayoutNodePlaced(node))
        // redactNode is expected to unplace the node and append it to the list it is given.
        ComposeUtils.redactNode(node, hidden)
        assertFalse(ComposeUtils.isLayoutNodePlaced(node))
        assertEquals(listOf(node), hidden)
        ComposeUtils.unredactNode(node)
        assertTrue(ComposeUtils.isLayoutNodePlaced(node))
    }

    @Test
    fun drawsANodeWhereItIs() {
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        ComposeUtils.drawToCanvas(leaves()[1], ComposeUtils.getAndroidCanvas(Canvas(bitmap)))
        // Leaf 1 covers (0,100)-(200,180) of the 300 x 300 bitmap, so (100,140) is inside it,
        // while (100,50) in the first leaf and (250,140) to its right stay transparent.
        assertEquals(android.graphics.Color.RED, bitmap.getPixel(100, 140))
        assertEquals(0, bitmap.getPixel(100, 50))
        assertEquals(0, bitmap.getPixel(250, 140))
    }

    @Test
    fun givesBoundsInRoot() {
        assertEquals(RectF(0f, 100f, 200f, 180f), ComposeUtils.getLayoutNodeBounds(leaves()[1]))
    }

    @Test
    fun rulesTheDescriptionRestsOn() {
        assertEquals("ColumnPolicy", ComposeUtils.getNameFromMeasurePolicy(ColumnPolicy::class.java))
        // ComposeUtilsTestKt$synthetic$1
        assertEquals("ComposeUtilsTest", ComposeUtils.getNameFromMeasurePolicy(synthetic.javaClass))
        assertEquals("", ComposeUtils.getNameFromMeasurePolicy(null))

        val descriptor = LayoutNodeDescriptor("Leaf")
        ComposeUtils.updateNodeDescriptorText(descriptor, listOf("first", "second"))
        assertEquals("first", descriptor.text)
        // An empty list and a non-text value such as 42 both leave the earlier text in place.
        ComposeUtils.updateNodeDescriptorText(descriptor, emptyList<String>())
        assertEquals("first", descriptor.text)
        ComposeUtils.updateNodeDescriptorText(descriptor, "plain")
        assertEquals("plain", descriptor.text)
        ComposeUtils.updateNodeDescriptorText(descriptor, AnnotatedString("styled"))
        assertEquals("styled", descriptor.text)
        ComposeUtils.updateNodeDescriptorText(descriptor, 42)
        assertEquals("styled", descriptor.text)

        ComposeUtils.updateNodeDescriptor(descriptor, TextModifier("typed"), redacted, allowed)
        assertEquals("typed", descriptor.text)
    }
}
