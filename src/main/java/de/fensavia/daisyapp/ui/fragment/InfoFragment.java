/*
 * Shows the info screen as a plain vertical list whose rows all come from RecyclerViewInfoAdapter;
 * the fragment keeps no state and registers no listeners.
 */
package de.fensavia.daisyapp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.ui.adapter.RecyclerViewInfoAdapter;

/**
 * Fragment to display the info screen.
 */
public class InfoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.info_fragment_layout, container, false);

        RecyclerView mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter is built from the activity alone, so this fragment passes no data into the
        // list.
        mRecyclerView.setAdapter(new RecyclerViewInfoAdapter(getActivity()));

        return rootView;
    }
}
