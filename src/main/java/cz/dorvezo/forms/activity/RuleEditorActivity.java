/*
 * Builds its screen in code: a vertical list of the chosen rule parts above an add button. The
 * button opens a picker filled from RuleItem.available for the rule type and the current
 * selection. Choosing an entry appends it to mSelected and adds a row with its title. select is
 * what adds to both the list and the rows, so they grow in the same order.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import cz.dorvezo.app.Activity;

import cz.dorvezo.data.nrewrite.RuleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one number-rewriting rule: the parts chosen so far, and a picker offering the parts that
 * fit the rule's list type ({@link #EXTRA_RULE_TYPE}) and the parts already chosen.
 */
public class RuleEditorActivity extends Activity {
	public static final String EXTRA_RULE_TYPE = "RULE_TYPE";

	private final List<RuleItem> mSelected = new ArrayList<>();
	private int mType;
	private LinearLayout mSelectedView;
	private AlertDialog mPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = getIntent().getIntExtra(EXTRA_RULE_TYPE, RuleItem.TYPE_REWRITE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mSelectedView = new LinearLayout(this);
		mSelectedView.setOrientation(LinearLayout.VERTICAL);
		Button add = new Button(this);
		add.setText(cz.dorvezo.gui.R.string.rule_editor_add);
		add.setOnClickListener(v -> showPicker());
		root.addView(mSelectedView);
		root.addView(add);
		setContentView(root);
	}

	public List<RuleItem> getSelected() {
		return mSelected;
	}

	/** The parts the picker offers now. */
	public List<RuleItem> getAvailable() {
		return RuleItem.available(mType, mSelected);
	}

	public AlertDialog getPicker() {
		return mPicker;
	}

	private void showPicker() {
		// The list is taken once per opening and kept by the click lambda. The index which
		// therefore points into the same list the titles were built from, even if mSelected
		// changes while the picker is open.
		List<RuleItem> available = getAvailable();
		CharSequence[] titles = new CharSequence[available.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = available.get(i).getTitle();
		}
		mPicker = new AlertDialog.Builder(this)
				.setItems(titles, (dialog, which) -> select(available.get(which)))
				.show();
	}

	public void select(RuleItem item) {
		mSelected.add(item);
		TextView row = new TextView(this);
		// These paddings are raw pixels, not dp, so rows look tighter on denser screens.
		row.setPadding(32, 24, 32, 24);
		row.setText(item.getTitle());
		mSelectedView.addView(row);
	}
}
