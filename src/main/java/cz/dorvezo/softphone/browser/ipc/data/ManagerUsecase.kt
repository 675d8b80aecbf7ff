package cz.dorvezo.softphone.browser.ipc.data

/**
 * What the page of a web tab uses the native mediator for.
 */
enum class ManagerUsecase {
    General,
    Messaging,
    Conferencing,
}
