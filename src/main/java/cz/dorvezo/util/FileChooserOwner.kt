/*
 * Lets a page reach its host screen's file chooser, if the screen has one.
 */
package cz.dorvezo.util

/**
 * A screen that lets pages pick files; null when it cannot.
 */
interface FileChooserOwner {
    val fileChooser: FileChooser?
}
