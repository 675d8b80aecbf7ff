/*
 * A search bar view that mirrors the state of whichever SearchClient is set and sends user input
 * back to it. setClient stores the client in mClient. mState switches to that client's state
 * LiveData, or to a constant Disabled state when the client is null, and drops repeated equal
 * states. Observation starts after the first global layout, and updateState then shows or hides
 * the bar, the keyboard, and the clear or voice icon. Typed text is debounced by 250 ms before
 * onTextQuery. The back and voice buttons call onNavigateBack and onVoiceQuery on the current
 * client.
 */
package cz.dorvezo.softphone.widget.search;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.commons.livedata.FluentLiveData;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;

import java.util.Objects;

public class SearchView  extends FrameLayout {

    private final ViewGroup mContainer;
    private final ImageView mClearView;
    private final ImageView mVoiceInputView;
    private EditText mEditText;

    private final MutableLiveData<SearchClient> mClient;
    private final LiveData<SearchClient.SearchState> mState;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Inflated with attachToRoot false, then added explicitly with WRAP_CONTENT params.
        // Because of that, the findViewById calls below only work after addView.
        mContainer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.contact_searchview, this, false );
        mContainer.setLayoutParams(layoutParams);
        addView(mContainer);

        ImageView backIcon = findViewById(R.id.back_icon);
        mClearView = findViewById(R.id.clear_btn);
        mVoiceInputView = findViewById(R.id.voice_search);
        mEditText = findViewById(R.id.search_input);

        // Tapping anywhere on the bar focuses the text field and shows the keyboard.
        mContainer.setOnClickListener(v -> showInput());
        backIcon.setOnClickListener(v -> onBackPressed());
        mClearView.setOnClickListener(v -> clear());
        mVoiceInputView.setOnClickListener(v -> onVoiceSearchClicked());

        mEditText.addTextChangedListener((TextChangedListener) this::onQueryChanged);

        CheatSheet.setup(this, AndroidUtil.getResources().getString(android.R.string.search_go));
        CheatSheet.setup(mClearView, mClearView.getContentDescription());
        CheatSheet.setup(mVoiceInputView, mVoiceInputView.getContentDescription());

        int color = AndroidUtil.getColor(cz.dorvezo.gui.R.color.contact_detail_number_color);
        DrawableUtil.setDrawableColor(mClearView.getDrawable(), color);
        DrawableUtil.setDrawableColor(mVoiceInputView.getDrawable(), color);
        DrawableUtil.setDrawableColor(backIcon.getDrawable(), color);
        mEditText.setTextColor(color);
        mEditText.setHintTextColor(color);
        mEditText.setSingleLine();

        mClient = new MutableLiveData<>(null);
        // For example, switching from a client to null makes mState emit Disabled. Switching
        // between clients follows the new client's state. distinctUntilChanged stops an equal
        // state from running updateState again.
        mState = FluentLiveData.of(mClient)
                .switchMap(client -> client != null
                        ? client.getState()
                        : new MutableLiveData<>(SearchClient.SearchState.Disabled.INSTANCE))
                .distinctUntilChanged()
                .get();

        // Observing waits for a layout pass because it needs the view tree's lifecycle owner.
        // requireNonNull throws if no owner is set on the tree by then.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every layout pass. Removing the listener first ensures
                // that mState is observed only once.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mState.observe(Objects.requireNonNull(ViewTreeLifecycleOwner.get(SearchView.this)), state -> updateState(state));
            }
        });
    }

    public void startSearch() {
        SearchClient client = getClient();
        if (client != null) {
            // Only asks the client to begin a text search with an empty query. The view itself
            // changes when the client's state comes back through mState.
            client.onTextQuery("");
        }
    }

    public LiveData<SearchClient.SearchState> getState() {
        return mState;
    }

    public void setClient(SearchClient client) {
        mClient.setValue(client);
    }

    private SearchClient getClient() {
        return mClient.getValue();
    }

    private void updateState(SearchClient.SearchState state) {
        // Text search shows the enabled bar with the query and the keyboard. Voice search keeps
        // the bar visible but disabled, without the keyboard. Idle hides the bar. Any other state,
        // such as Disabled, also hides it and empties the text field.
        if (state.isTextSearch()) {
            String query = ((SearchClient.SearchState.TextSearch) state).getQuery();
            showContainer(true);
            setEnabled(true);
            setQuery(query);
            // The clear button appears only for a non-empty query. Otherwise the voice button
            // takes its place.
            updateClearIcon(!query.isEmpty());
            showInput();
        } else if (state.isVoiceSearch()) {
            showContainer(true);
            hideInput();
            setEnabled(false);
            updateClearIcon(false);
        } else if (state.isIdle()) {
            showContainer(false);
            hideInput();
            setEnabled(false);
            updateClearIcon(false);
        } else {
            showContainer(false);
            hideInput();
            setEnabled(false);
            updateClearIcon(false);
            clear();
        }
    }

    private void showInput() {
        // Each keystroke can produce a new TextSearch state. Returning early when the field
        // already has focus avoids asking for focus and the keyboard again every time.
        if (mEditText.hasFocus()) return;
        mEditText.requestFocusFromTouch();

        InputMethodManager inputMethodManager = (InputMethodManager) AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) return;
        inputMethodManager.showSoftInput(mEditText, 0);
    }

    private void hideInput() {
        // Focus is cleared before hiding the keyboard. If the input service is unavailable, only
        // the focus is cleared.
        mEditText.clearFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) return;
        inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Also enables or disables the container and the text field, not only this frame. In the
        // disabled states the field cannot be edited.
        super.setEnabled(enabled);
        mContainer.setEnabled(enabled);
        mEditText.setEnabled(enabled);
    }

    private void onQueryChanged(String queryString) {
        SearchClient client = getClient();
        if (client != null) {
            // This view is the callback token, so each change cancels the previous pending query.
            // For example, typing "a" then "b" 100 ms later cancels the "a" post, and only "ab" is
            // sent, 250 ms after the second key.
            AndroidUtil.handler.removeCallbacksAndMessages(this);
            AndroidUtil.handler.postAtTime(() -> client.onTextQuery(queryString), this, SystemClock.uptimeMillis() + 250);
        }
    }

    private void showContainer(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateClearIcon(boolean hasQuery) {
        if (hasQuery) {
            mClearView.setVisibility(View.VISIBLE);
            mVoiceInputView.setVisibility(View.GONE);
        } else {
            mClearView.setVisibility(View.GONE);
            mVoiceInputView.setVisibility(View.VISIBLE);
        }

    }

    private void  onVoiceSearchClicked() {
        SearchClient client = getClient();
        if (client != null) {
            client.onVoiceQuery();
        }
    }

    private void  onBackPressed() {
        hideInput();
        SearchClient client = getClient();
        if (client != null) {
            client.onNavigateBack();
        }
    }

    private void setQuery(String queryString) {
        // Returns early when the text already matches, for example when the client echoes back
        // what the user just typed. Setting the same text again would run the text watcher once
        // more and reset the cursor.
        if (mEditText.getText().toString().equals(queryString)) {
            return;
        }
        mEditText.setText(queryString);
        // Puts the cursor after the last character of the new query.
        mEditText.setSelection(queryString.length());
    }

    private void clear() {
        mEditText.setText("");
    }
}
