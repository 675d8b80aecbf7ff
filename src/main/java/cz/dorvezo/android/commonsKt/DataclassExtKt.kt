/*
 * Re-indents an object's toString() output by depth of brackets. Each opening bracket and each
 * comma starts a new line indented four spaces per level, and each closing bracket goes on its own
 * line one level out. For example, "A(x=1, y=2)" becomes "A(", "    x=1,", "    y=2", ")".
 */
package cz.dorvezo.android.commonsKt

fun Any.toPrettyString(): String {
    val originalStr = this.toString()
    var depth = 0
    val result = StringBuilder()
    var wasComma = false

    for (char in originalStr) {
        when (char) {
            ' ' -> {
                // The one space right after a comma is dropped because the comma already ended the
                // line. Other spaces are kept.
                if (!wasComma) {
                    result.append(char)
                }
                wasComma = false
            }

            ',' -> {
                result.append(char)
                result.append('\n')
                result.append(padding(depth, paddingSize = 4))
                wasComma = true
            }

            '[', '{', '(' -> {
                depth++
                result.append(char)
                result.append('\n')
                result.append(padding(depth, paddingSize = 4))
            }

            ']', '}', ')' -> {
                result.append('\n')
                // Depth is decremented before padding so the closer lines up with its opener's
                // line.
                result.append(padding(--depth, paddingSize = 4))
                result.append(char)
            }

            else -> {
                result.append(char)
                wasComma = false
            }
        }
    }
    return result.toString()
}

private fun padding(depth: Int, paddingSize: Int): String {
    return "".padStart(depth * paddingSize)
}
