/*
 * Two theme variants, matching the light and dark sides of an asset request.
 */
package cz.dorvezo.libsoftphone.assets

/** Which variant of an asset request is shown. */
enum class AssetTheming {
    Light,
    Dark,
}
