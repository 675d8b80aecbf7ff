package cz.dorvezo.widget.decor

/**
 * How a screen reacts to the on-screen keyboard.
 */
enum class InsetsBehavior {
    /** The content keeps its size; the keyboard covers it. */
    Overlay,

    /** The content shrinks to the space the keyboard leaves. */
    SquishContent,
}
