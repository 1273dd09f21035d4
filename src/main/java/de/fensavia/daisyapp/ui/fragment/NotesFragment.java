/*
 * Shows the stored notes in a list the user can reorder by dragging, and reloads that list when
 * NoteManager reports changes. The adapter is built over a copy of the manager's entries and has
 * setOpenNote(true) applied. An observer turns row removals into cleared notes on the manager's
 * own items that the adapter dropped, and row moves into NoteManager.moveEntry, so the order lasts. NoteManager calls onNotesChanged while the view exists, which reloads the adapter and
 * re-applies the activity's filter selection.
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
import de.fensavia.daisyapp.model.FilterType;
import de.fensavia.daisyapp.model.NoteItem;
import de.fensavia.daisyapp.ui.activity.MainActivity;
import de.fensavia.daisyapp.ui.adapter.RecyclerViewSortedItemsAdapter;
import de.fensavia.daisyapp.ui.view.EmptyRecyclerView;
import de.fensavia.daisyapp.util.NoteManager;
import de.fensavia.daisyapp.util.draganddrop.OnStartDragListener;
import de.fensavia.daisyapp.util.draganddrop.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display and manage note items.
 */
public class NotesFragment extends Fragment implements OnStartDragListener, NoteManager.OnNotesChangedListener{

    /**
     * Set up in onCreateView; onStartDrag depends on it, so drags can start only after the view is
     * created.
     */
    private ItemTouchHelper mItemTouchHelper;
    private RecyclerViewSortedItemsAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notes_fragment_layout, container, false);

        EmptyRecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        if(getActivity() != null) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }

        TextView emptyView = rootView.findViewById(R.id.no_items_message);
        emptyView.setText(getString(R.string.no_notes_message));
        recyclerView.setEmptyView(emptyView);

        ((MainActivity)getActivity()).registerOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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

        List<NoteItem> items = new ArrayList<>(NoteManager.getEntries());
        mAdapter = new RecyclerViewSortedItemsAdapter(this, getActivity(), items);
        mAdapter.setOpenNote(true);
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // A removed row does not delete the item; instead its note is set to null. The
                // removed items are the manager's entries that the adapter no longer holds, as a
                // filter or an earlier change can make adapter and manager positions differ.
                List<NoteItem> items = new ArrayList<>(NoteManager.getEntries());
                items.removeAll(mAdapter.getData());
                for (NoteItem item : items) {
                    item.setNote(null);
                }
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                NoteItem item = NoteManager.getEntries().get(fromPosition);
                NoteManager.moveEntry(item, toPosition);
            }
        });
        recyclerView.setAdapter(mAdapter);

        // ItemTouchHelper gestures go through the adapter, and its removal and move notifications reach the
        // observer above.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // Register updates
        NoteManager.registerOnNotesChangedListener(this);

        // Apply the current filter selection
        filterList(((MainActivity)getActivity()).getCurrentFilterSelection());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Without this, onNotesChanged would keep calling refreshList on an adapter whose view is
        // gone.
        NoteManager.removeOnNotesChangedListener(this);
    }

    /**
     * Refresh the list, when the notes have been changed
     */
    private void refreshList() {
        mAdapter.clear();
        // Copied as in onCreateView, so the adapter never holds the manager's own list.
        List<NoteItem> items = new ArrayList<>(NoteManager.getEntries());
        mAdapter.addAll(items);

        // Re-applies the current filter to the reloaded rows. This is skipped when the fragment is
        // detached, because getActivity() then returns null.
        if(getActivity() != null) {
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
    public void onNotesChanged() {
        refreshList();
    }
}
