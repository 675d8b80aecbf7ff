package cz.dorvezo.softphone.functions.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.CallObjectId
import cz.dorvezo.libsoftphone.event.GroupObjectId

/**
 * Representation of current UI state.
 */
data class NativeFunctionsScope @JNI constructor(
    @get:JNI val data: NativeScopeType?,
    @get:JNI val global: NativeGlobalScope
) {
    /**
     * wraps all possible types of scopes (different types may be provided with function executions)
     */
    @JNI interface NativeScopeType

    /**
     * Carries no fields and does not implement NativeScopeType, so it can never be passed as data;
     * every scope always holds one in the non-null global property, while data may be null when no
     * screen-specific scope is provided.
     */
    class NativeGlobalScope @JNI constructor()

    /**
     * current 'smartlink' scope containing the smartlink params
     */
    class NativeSmartLinkScope @JNI constructor(
        @get:JNI val params: Map<String, String>
    ) : NativeScopeType

    /**
     * current 'call screen' scope representing call currently focused on the call screen (so the one which can be affected by functions)
     */
    data class NativeCallScreenScope @JNI constructor(
        @get:JNI val groupId: GroupObjectId,
        @get:JNI val callObjectId: CallObjectId?
    ) : NativeScopeType

    /**
     * current 'home screen' scope representing home screen where the call screen is possibly dismissed/minimized
     */
    class NativeHomeScreenScope @JNI constructor() : NativeScopeType

    /**
     * current 'keypad' scope representing keypad screen
     */
    class NativeKeypadScope @JNI constructor() : NativeScopeType
}
