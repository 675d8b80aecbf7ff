package cz.dorvezo.placeholder.service.jni

import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.Xml
import cz.dorvezo.ali.belts.BeltJNI

import java.util.HashMap

object NativePlaceholderService {

    /**
     * @param placeholder The placeholder to be replaced.
     * @param xml The account for which replacement must be done, or null for none.
     * @param params An optional set of key/value which contains the set of values associating the prefix of the placeholder to its replacement.
     * Each set is formatted removing surrounding `<<` and `>>`.
     * E.g: a replacement `<<acr.cloudphone.anotherAccountId.msisdn>>` in the `placeholder` param would look into the replacement for the `$acr.cloudphone.anotherAccountId.msisdn` key
     *
     * @return The replaced placeholder
     */
    @JNI
    @JvmStatic
    external fun replace(
        placeholder: String, xml: Xml?, params: HashMap<String, String>?
    ): String

    /**
     * See [replace]. Same docs for other params
     */
    @JNI
    @JvmStatic
    external fun replaceOnBelt(placeholder: String, xml: Xml?, params: HashMap<String, String>?): BeltJNI<String?>
}
