package cz.dorvezo.config

import cz.dorvezo.ali.JNI

class CloudphoneBuildConfig private constructor() {
    companion object {
        /**
         * Obtains the library version.
         * @return the library version number
         */
        @JNI
        @JvmStatic
        @Suppress("KotlinJniReferences")
        fun getLibraryVersion(): String {
            return "25.3.79"
        }
    }
}
