package cz.dorvezo.placeholder.service.jni;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.belts.BeltJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the engine's placeholder replacement (native): each {@code <<prefix.key>>} token
 * takes the value of the parameter named "prefix.key", else for prefix "account" the account's
 * value "key"; a token with neither stays as it is.
 */
@Implements(className = "cz.dorvezo.placeholder.service.jni.NativePlaceholderService", callNativeMethodsByDefault = true)
public class ShadowNativePlaceholderService {
	private static final Pattern TOKEN = Pattern.compile("<<([^<>]+)>>");
	private static final String ACCOUNT_PREFIX = "account.";

	@Implementation
	protected static String replace(String placeholder, Xml xml, HashMap<String, String> params) {
		Matcher m = TOKEN.matcher(placeholder);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String name = m.group(1);
			String value = params != null ? params.get(name) : null;
			if (value == null && xml != null && name.startsWith(ACCOUNT_PREFIX)) {
				value = xml.getChildValue(name.substring(ACCOUNT_PREFIX.length()));
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}

	@Implementation
	protected static BeltJNI<String> replaceOnBelt(String placeholder, Xml xml, HashMap<String, String> params) {
		return new BeltJNI<>(replace(placeholder, xml, params));
	}
}
