/*
 * Being sealed, a colour request is always one of these two cases: a theme colour id or a hex
 * text.
 */
package cz.dorvezo.libsoftphone.data

/**
 * A colour the engine asks for: a colour of the installed theme by id, or a hex value.
 */
sealed class ColorRequest {
    data class IdColorRequest(val colorId: String) : ColorRequest()

    data class HexColorRequest(val hexColor: String) : ColorRequest()
}
