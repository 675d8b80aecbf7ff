/*
 * Loads a form definition from a JSON asset and turns it into a read-only list of items. load maps
 * each entry through createItem by its type and skips entries of unknown type. When an entry has a
 * condition object, load builds that condition by reflection and attaches it to the item before
 * keeping the item. A missing file or any malformed JSON yields a form titled with its name and no
 * items, not an exception.
 */
package cz.dorvezo.forms;

import android.content.Context;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.widget.BackupWidget;
import cz.dorvezo.forms.widget.CallIntegrationWidget;
import cz.dorvezo.forms.widget.RuleEditorItem;
import cz.dorvezo.forms.widget.SwitchWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A form: a title and a list of items, read from the definition shipped as assets/forms/NAME.json:
 * {"title": "...", "items": [{"type": "switch", "key": "...", "title": "...", "storage": "...",
 * "condition": {"type": "...", ...}}, ...]}.
 */
public class Form {
	private static final Log LOG = new Log(Form.class);
	public static final String ASSET_DIR = "forms/";

	private final String mName;
	private final String mTitle;
	private final List<Item> mItems;

	Form(String name, String title, List<Item> items) {
		mName = name;
		mTitle = title;
		mItems = Collections.unmodifiableList(items);
	}

	/** Reads the form NAME; an unknown or broken definition gives an empty form. */
	public static Form load(Context context, String name) {
		try (InputStream in = context.getAssets().open(ASSET_DIR + name + ".json")) {
			JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JSONArray array = json.optJSONArray("items");
			List<Item> items = new ArrayList<>();
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject definition = array.getJSONObject(i);
				Item item = createItem(definition);
				if (item != null) {
					JSONObject condition = definition.optJSONObject("condition");
					if (condition != null) {
						// A condition that cannot be built throws JSONException, which turns the
						// whole form into the empty fallback instead of skipping just this item.
						createCondition(condition).attach(item);
					}
					items.add(item);
				}
			}
			return new Form(name, json.optString("title", name), items);
		} catch (IOException | JSONException e) {
			LOG.error("Cannot read form %s: %s", name, e);
			return new Form(name, name, new ArrayList<>());
		}
	}

	/** The item of the definition's "type"; null (and logged) for an unknown type. */
	static Item createItem(JSONObject json) {
		// An entry without "type" becomes a plain Item.
		String type = json.optString("type", "item");
		switch (type) {
			case "item":
				return new Item(json);
			case "switch":
				return new SwitchWidget(json);
			case "callIntegration":
				return new CallIntegrationWidget(json);
			case "eventHistoryBackup":
				return new BackupWidget(json);
			case "numberRewriting":
				return new RuleEditorItem(json);
			default:
				LOG.warning("Unknown form item type %s", type);
				return null;
		}
	}

	/** The condition class the definition's "type" names, built from the definition. */
	static Condition createCondition(JSONObject json) throws JSONException {
		String type = json.getString(Condition.Attributes.TYPE);
		try {
			// The type must name a class in Condition's own package that has a public constructor
			// taking a Json.Dict. A missing class, a missing constructor, a failing constructor,
			// or a class that is not a Condition all become a JSONException.
			return (Condition) Class.forName(Condition.class.getPackage().getName() + "." + type)
					.getConstructor(Json.Dict.class).newInstance(toDict(json));
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new JSONException("Unknown condition " + type + ": " + e);
		}
	}

	static Json.Dict toDict(JSONObject json) throws JSONException {
		Json.Dict dict = new Json.Dict();
		for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
			String name = it.next();
			Object value = json.get(name);
			// Nested objects become nested Dicts and JSON null becomes Java null; arrays and all
			// other values are stored exactly as org.json returns them.
			dict.put(name, value instanceof JSONObject ? toDict((JSONObject) value) : value == JSONObject.NULL ? null : value);
		}
		return dict;
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public List<Item> getItems() {
		return mItems;
	}

	/** The item whose "key" is KEY, or null. */
	public Item findItem(String key) {
		for (Item item : mItems) {
			// KEY must not be null, since equals is called on it; items whose getKey is null never
			// match.
			if (key.equals(item.getKey())) {
				return item;
			}
		}
		return null;
	}
}
