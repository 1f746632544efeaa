/*
 * Holds a mutable rectangle in chart coordinates described by four edges. The edges can be reset
 * with setBounds, copied from another Viewport or shifted with translate. Height is top minus
 * bottom, so a positive height needs top to be larger than bottom. For example, left 0, top 10,
 * right 5 and bottom 2 give width 5 and height 8.
 */
package ch.braravex.daysy.chart.data

/**
 * Indicates the size and limits of the viewport
 */
class Viewport(
        var left: Float,
        var top: Float,
        var right: Float,
        var bottom: Float) {

    constructor() : this(0f, 0f, 0f, 0f)

    val width: Float
    get() = right - left

    val height: Float
    get() = top - bottom

    val leftEdge: Float
        get() = left

    val topEdge: Float
        get() = top

    val rightEdge: Float
        get() = right

    val bottomEdge: Float
        get() = bottom

    fun setBounds(left: Float, top: Float, right: Float, bottom: Float) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    fun copyFrom(viewport: Viewport) {
        this.left = viewport.left
        this.top = viewport.top
        this.right = viewport.right
        this.bottom = viewport.bottom
    }

    /**
     * Moves all four edges by the same amounts, so width and height stay unchanged.
     */
    fun translate(dx: Float, dy: Float) {
        this.left += dx
        this.top += dy
        this.right += dx
        this.bottom += dy
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Viewport) return false

        // Float.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the Float.hashCode values combined in hashCode, so equal viewports always hash alike.
        if (left.compareTo(other.left) != 0) return false
        if (top.compareTo(other.top) != 0) return false
        if (right.compareTo(other.right) != 0) return false
        if (bottom.compareTo(other.bottom) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = left.hashCode()
        result = 31 * result + top.hashCode()
        result = 31 * result + right.hashCode()
        result = 31 * result + bottom.hashCode()
        return result
    }

    override fun toString(): String {
        return "Viewport(left=$left, top=$top, right=$right, bottom=$bottom)"
    }
}
