// Temporary scaffold, not a stand-in for anything outside: it takes the place of the first-commit
// NativeSoftphoneGuiAndroidSoftphoneAppInterface.java while that file is still pending (its GUI
// targets belong to the URL command / engine-calls-into-the-GUI area), so that
// GuiSoftphonePreferences.createSoftphoneAppInterface() compiles. Delete this file in the same
// commit that unpends the real one.
package cz.dorvezo.softphone.content

import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface

open class NativeSoftphoneGuiAndroidSoftphoneAppInterface : NativeGuiAndroidSoftphoneAppInterface()
