/*
 * Builds the home screen around the activity's shared tab strip. On view creation it refills the
 * strip with one tab per module and selects the last chosen tab, or the nearest one that exists.
 * Each selection replaces this fragment's own FrameLayout with that module's screen and sets the
 * toolbar title. Because the strip belongs to the activity, this fragment clears others' listeners
 * on setup and removes its own when its view goes.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.actson.mobile.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;

/** The home screen: one tab per module in the activity's tab strip, the chosen module's screen as its child. */
public class ParentFeedFragment extends Fragment implements ParentFragmentMarker, TabLayout.OnTabSelectedListener {
    private TabLayout tabLayout;
    /**
     * Kept in the fragment instance, so a view rebuilt after returning from the back stack reopens
     * the same tab.
     */
    private int selectedTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(requireContext());
        frame.setId(R.id.parent_feed_content);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        tabLayout = requireActivity().findViewById(R.id.home_tab_pager_tab);
        // The strip outlives this view, so stale listeners and tabs from an earlier view are
        // cleared first.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        for (Module module : appContext.db.getModules()) {
            // Passing false keeps the first added tab from being auto-selected while the strip is
            // still being filled.
            tabLayout.addTab(tabLayout.newTab().setText(module.getName()).setTag(module), false);
        }
        tabLayout.addOnTabSelectedListener(this);
        // The index is clamped to the last tab, e.g. a saved 4 with 3 tabs selects tab 2. With no
        // tabs the index is -1, getTabAt returns null, and nothing is selected.
        TabLayout.Tab tab = tabLayout.getTabAt(Math.min(selectedTab, tabLayout.getTabCount() - 1));
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.setTabStripVisibility(View.VISIBLE);
        mainActivity.resetToolbar();
        mainActivity.refreshUnreadCounts();
    }

    @Override
    public void onDestroyView() {
        // Without this the activity's strip would keep calling into a fragment whose view is gone.
        tabLayout.removeOnTabSelectedListener(this);
        super.onDestroyView();
    }

    /** Selects the module's tab and replaces its screen, also where the tab is selected already. */
    public void openModule(long moduleId) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (((Module) tab.getTag()).getModuleId() == moduleId) {
                // Selecting an already selected tab only reaches onTabReselected, which does
                // nothing, so the screen is rebuilt directly.
                if (tab.isSelected()) {
                    onTabSelected(tab);
                } else {
                    tab.select();
                }
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        selectedTab = tab.getPosition();
        Module module = (Module) tab.getTag();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.parent_feed_content, MainActivity.createModuleFragment(module, false))
                .commit();
        ((MainActivity) requireActivity()).setToolbarTitle(module.getName());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
