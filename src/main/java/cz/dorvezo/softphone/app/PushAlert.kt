package cz.dorvezo.softphone.app

/**
 * An app push message: what it is about, the account it is for (selector) and its payload.
 */
data class PushAlert(
    val type: Type,
    val selector: String?,
    val message: String,
    val priority: Int,
    val data: Map<String, String>,
) {
    enum class Type {
        CALL_MISSED,
        CALL_ANSWERED_ELSEWHERE,
        MESSAGE,
    }
}
