package cz.dorvezo.content;

/**
 * The engine's entry into the GUI: what the engine asks the app's screens to do.
 */
public class NativeGuiAndroidSoftphoneAppInterface {
}
