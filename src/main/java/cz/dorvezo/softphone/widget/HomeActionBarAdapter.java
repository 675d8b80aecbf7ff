/*
 * Wires the home screen toolbar to the selected tab fragment. The constructor lays a SearchView
 * over the toolbar's parent frame and builds the action menu as LiveData that combines the search
 * view's state with the provider's menu list. Each call to onFragmentSelected shows the history or
 * contact filter button for that tab and hands the fragment's search client, or null, to the
 * search view. That changes the search state, and so the menu: while search is enabled, a search
 * item is appended whose action starts a search.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.commons.livedata.FluentLiveData;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActionMenuProvider;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.softphone.widget.search.SearchClient;
import cz.dorvezo.softphone.widget.search.SearchSupport;
import cz.dorvezo.softphone.widget.search.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

public class HomeActionBarAdapter {

    /**
     * Menu item id for the appended search entry. It is passed to HomeActionMenuItem with the
     * other items.
     */
    private static final int SEARCH_MENU_ITEM = 10001;

    private final Toolbar mToolbar;
    private final FrameLayout mToolbarFrame;
    private final SearchView mSearchView;
    private final TextView mHistoryFilter;
    private final TextView mContactFilter;

    private final MutableLiveData<SearchClient> mSearchClient;

    private final LiveData<List<HomeActionMenuProvider.HomeActionMenuItem>> mActionMenu;

    public HomeActionBarAdapter(Context context, Toolbar toolbar, HomeActionMenuProvider layoutActionMenu) {
        mToolbar = toolbar;
        // The toolbar's parent must be a FrameLayout or this cast throws. The search view is added
        // as the frame's last child, so it is drawn above the toolbar and, with MATCH_PARENT,
        // covers it.
        mToolbarFrame = (FrameLayout) mToolbar.getParent();
        mSearchView = new SearchView(context);
        mSearchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mToolbarFrame.addView(mSearchView);

        mHistoryFilter = toolbar.findViewById(R.id.button_history_filter);
        mContactFilter = toolbar.findViewById(R.id.button_contact_filter);

        CheatSheet.setup(mContactFilter);
        CheatSheet.setup(mHistoryFilter);

        mSearchClient = new MutableLiveData<>(null);
        // Rebuilds the menu through createActionMenu from the latest search state and the latest
        // provider list, so the menu changes when either source changes.
        mActionMenu = FluentLiveData.of(mSearchView.getState())
                .combineLatest(FluentLiveData.of(layoutActionMenu.getActionMenu()), this::createActionMenu)
                .get();
    }

    public void onFragmentSelected(HomeFragment fragment) {
        showTabControls(fragment);
    }

    public LiveData<List<HomeActionMenuProvider.HomeActionMenuItem>> observeActionMenu() {
        return mActionMenu;
    }

    public List<HomeActionMenuProvider.HomeActionMenuItem> getActionMenu() {
        // Returns an empty list instead of null while the combined LiveData has no value yet.
        return mActionMenu.getValue() != null ? mActionMenu.getValue() : Collections.emptyList();
    }

    public TextView getContactFilter() {
        return mContactFilter;
    }

    public TextView getHistoryFilterTextView() {
        return mHistoryFilter;
    }

    private void showTabControls(HomeFragment fragment) {
        // Both filters are hidden first so that at most one is visible for the new tab. The
        // contact filter is shown only when there is more than one contact source.
        mContactFilter.setVisibility(View.GONE);
        mHistoryFilter.setVisibility(View.GONE);

        if (fragment instanceof BaseHistoryFragment) {
            mHistoryFilter.setVisibility(View.VISIBLE);
        } else if (fragment instanceof ContactsFragment) {
            if (ContactFilterHelper.isMultipleContactSources()) {
                mContactFilter.setVisibility(View.VISIBLE);
            }
        }

        // Fragments that do not implement SearchSupport clear the client. SearchView maps a null
        // client to the Disabled state, which removes the search item from the menu.
        SearchClient searchClient = null;
        if (fragment instanceof SearchSupport) {
            searchClient = ((SearchSupport) fragment).getSearchClient();
        }
        mSearchView.setClient(searchClient);
    }


    private List<HomeActionMenuProvider.HomeActionMenuItem> createActionMenu(SearchClient.SearchState searchState, List<HomeActionMenuProvider.HomeActionMenuItem> layoutActionMenu) {
        // Copies the provider's list so appending the search item never changes the list the
        // provider emitted.
        List<HomeActionMenuProvider.HomeActionMenuItem> actionMenu = new ArrayList<>(layoutActionMenu);
        if (searchState.isEnabled()) {
            Context context = mToolbar.getContext();
            String title = context.getString(cz.dorvezo.gui.R.string.search);
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_search_white_24px);
            // The action returns Unit.INSTANCE because the item's callback is a Kotlin function
            // type returning Unit.
            actionMenu.add(new HomeActionMenuProvider.HomeActionMenuItem(SEARCH_MENU_ITEM, title, icon, () -> {
                mSearchView.startSearch();
                return Unit.INSTANCE;
            }));
        }
        return actionMenu;
    }

    public interface HomeActionBarActivity {

        HomeActionBarAdapter getHomeActionBarAdapter();
    }
}
