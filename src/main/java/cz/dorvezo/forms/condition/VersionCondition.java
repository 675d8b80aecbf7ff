/*
 * Makes a form condition true when the fixed version 25.3.79 lies within the optional minimum and
 * maximum read from the condition's JSON, with both bounds inclusive.
 */
package cz.dorvezo.forms.condition;

import com.vdurmont.semver4j.Semver;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.util.Types;

public class VersionCondition extends Condition {
    private String mMinimum, mMaximum;

    public VersionCondition(Json.Dict json) {
        super(json);
        if (json != null) {
            mMinimum = Types.getString(json.get(Attributes.MINIMUM));
            mMaximum = Types.getString(json.get(Attributes.MAXIMUM));
        }
    }

    @Override
    protected boolean evaluate() {
        Semver currentVersion = new Semver("25.3.79");

        // Example: minimum "25.3.80" fails here, while minimum "25.3.79" passes because equal
        // versions are not lower.
        if (mMinimum != null && currentVersion.isLowerThan(new Semver(mMinimum))) {
            return false;
        }

        // A missing maximum leaves the range open above; maximum "25.3.79" still passes.
        return mMaximum == null || !currentVersion.isGreaterThan(new Semver(mMaximum));
    }

    @Override
    public void bind(Item item) {
    }


    public static class Attributes extends Condition.Attributes {
        public static final String MINIMUM = "minimum";
        public static final String MAXIMUM = "maximum";
    }
}
