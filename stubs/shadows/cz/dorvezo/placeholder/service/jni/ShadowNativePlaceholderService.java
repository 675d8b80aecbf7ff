package cz.dorvezo.placeholder.service.jni;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.belts.BeltJNI;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.support.Listeners;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the engine's placeholder replacement (native): each {@code <<prefix.key>>} token
 * takes the value of the parameter named "prefix.key", else for prefix "account" the account's
 * value "key" (empty when the account holds it empty); a token with neither stays as it is. A belt
 * replaces again, for as long as it is observed, when a save of its account changes the replacement.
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
			Xml held = value == null && xml != null && name.startsWith(ACCOUNT_PREFIX) ? xml.getChild(name.substring(ACCOUNT_PREFIX.length())) : null;
			if (held != null) {
				value = held.getValue() == null ? "" : held.getValue();
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}

	@Implementation
	protected static BeltJNI<String> replaceOnBelt(String placeholder, Xml xml, HashMap<String, String> params) {
		String accountId = xml == null ? null : xml.getChildValue("id");
		return new BeltJNI<String>(replace(placeholder, xml, params)) {
			@Override
			public Disposable observe(Consumer<String> observer) {
				Disposable saves = Listeners.add((Listeners.OnAccountSettingsChanged) id -> {
					AccountXml account = id.equals(accountId) ? Instance.Registration.getAccount(id) : null;
					String replaced = account == null ? null : replace(placeholder, account.getXml(), params);
					if (replaced != null && !replaced.equals(get())) {
						push(replaced);
					}
				});
				Disposable observation = super.observe(observer);
				return () -> {
					observation.dispose();
					saves.dispose();
				};
			}
		};
	}
}
