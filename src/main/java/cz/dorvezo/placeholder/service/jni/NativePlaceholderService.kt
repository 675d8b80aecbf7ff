package cz.dorvezo.placeholder.service.jni

import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.Xml
import cz.dorvezo.ali.belts.BeltJNI

import java.util.HashMap

object NativePlaceholderService {

    /**
     * @param placeHolder The placeholder to be replaced.
     * @param account The account for which replacement must be done.
     * @param params A set of key/value which contains the set of values associating the prefix of the placeholder to its replacement.
     * Each set is formatted removing surrounding `<<` and `>>`.
     * E.g: a replacement `<<acr.cloudphone.anotherAccountId.msisdn>>` in the `placeHolder` param would look into the replacement for the `$acr.cloudphone.anotherAccountId.msisdn` key
     *
     * @return The replaced placeholder or null
     */
    @JNI
    @JvmStatic
    external fun replace(
        placeHolder: String, account: Xml, params: HashMap<String, String>
    ): String?

    /**
     * See [replace]. Same docs for other params
     */
    @JNI
    @JvmStatic
    external fun replaceOnBelt(placeHolder: String, account: Xml, params: HashMap<String, String>): BeltJNI<String?>
}
