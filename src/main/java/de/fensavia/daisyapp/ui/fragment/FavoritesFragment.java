/*
 * Shows the saved favorites in a list the user can reorder by dragging, and keeps FavoriteManager
 * in step with what happens in that list. onCreateView builds the adapter over a copy of the
 * manager's favorites. An adapter data observer then writes removals back to the manager by item
 * and moves by position. The manager in turn calls onFavoritesChanged, which rebuilds the adapter and
 * re-applies the activity's filter. The listener is registered in onCreateView and removed in
 * onDestroyView, so callbacks arrive only while the view exists.
 */
package de.fensavia.daisyapp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.FavoriteItem;
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.adapter.RecyclerViewSortedItemsAdapter;
import de.fensavia.daisyapp.ui.view.EmptyRecyclerView;
import de.fensavia.daisyapp.util.FavoriteManager;
import de.fensavia.daisyapp.util.draganddrop.OnStartDragListener;
import de.fensavia.daisyapp.util.draganddrop.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fragment to display and manage favorite items.
 */
public class FavoritesFragment extends Fragment implements OnStartDragListener,
        FavoriteManager.OnFavoritesChangedListener {

    /**
     * Created in onCreateView and used by onStartDrag, so a drag cannot start before the view
     * exists.
     */
    private ItemTouchHelper mItemTouchHelper;
    private RecyclerViewSortedItemsAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorites_fragment_layout, container, false);

        EmptyRecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // requireNonNull throws NullPointerException if the fragment has no activity at this
        // point, instead of skipping the divider.
        recyclerView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getActivity()), DividerItemDecoration.VERTICAL));

        TextView emptyView = rootView.findViewById(R.id.no_items_message);
        emptyView.setText(getString(R.string.no_favorites_message));
        recyclerView.setEmptyView(emptyView);

        ((MainActivity) getActivity()).registerOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int pos, long id) {
                // Spinner positions map 0 to ALL, 1 to GKV and 2 to PKV; any other position leaves
                // the current filter unchanged.
                switch (pos) {
                    case 0:
                        filterList(FilterType.ALL);
                        break;
                    case 1:
                        filterList(FilterType.GKV);
                        break;
                    case 2:
                        filterList(FilterType.PKV);
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Copied into a new ArrayList, so the adapter changes its own list and changes reach the
        // manager only through the observer below.
        List<FavoriteItem> items = new ArrayList<>(FavoriteManager.getFavorites());
        mAdapter = new RecyclerViewSortedItemsAdapter(this, getActivity(), items);
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // The removed favorites are those the adapter no longer holds, as a filter can
                // make adapter and manager positions differ.
                List<FavoriteItem> items = new ArrayList<>(FavoriteManager.getFavorites());
                items.removeAll(mAdapter.getData());
                for (FavoriteItem item : items) {
                    FavoriteManager.removeEntry(item);
                }
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Looks the item up at its old index and passes the new index to moveEntry, so a
                // drag from 0 to 3 moves the manager's first favorite to index 3.
                FavoriteItem item = FavoriteManager.getFavorites().get(fromPosition);
                FavoriteManager.moveEntry(item, toPosition);
            }
        });
        recyclerView.setAdapter(mAdapter);

        // ItemTouchHelper gestures go through the adapter, and its change notifications feed the
        // observer registered above.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // Registered updates
        FavoriteManager.registerOnFavoritesChangedListener(this);

        // Apply the current filter selection
        filterList(((MainActivity)getActivity()).getCurrentFilterSelection());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops onFavoritesChanged from calling refreshList on an adapter whose view has been torn
        // down.
        FavoriteManager.removeOnFavoritesChangedListener(this);
    }

    /**
     * Refresh the list, when the favorites have been changed
     */
    private void refreshList() {
        mAdapter.clear();
        List<FavoriteItem> items = new ArrayList<>(FavoriteManager.getFavorites());
        mAdapter.addAll(items);

        if(getActivity() != null) {
            // Re-applies the activity's current filter to the reloaded rows. This is skipped when
            // the fragment is detached, because getActivity() then returns null.
            filterList(((MainActivity) getActivity()).getCurrentFilterSelection());
        }
    }

    /**
     * Applies the given filter to the list.
     * @param filter filter type
     */
    public void filterList(FilterType filter) {
        mAdapter.applyFilter(filter);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onFavoritesChanged() {
        refreshList();
    }
}
