/*
 * Shows two vertical wheel-style lists, one of fee schedules and one of the entries of the
 * schedule in the type wheel's selection slot, plus buttons that open a schedule's list or the
 * selected entry. In both wheels the selection slot is the item two rows below the first
 * completely visible one, and every click handler, snap and save uses that "+2" rule. When a wheel
 * stops scrolling, CenterLockListener snaps the view nearest the wheel's vertical center to it,
 * then calls updateQuickSelectionButton. That rebuilds the article wheel whenever the type wheel
 * moved and relabels the quick selection button. Wheel scroll positions go into the saved state
 * and are read back in onCreateView.
 */
package de.fensavia.daisyapp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.DataManager;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.model.FeeScheduleEntry;
import de.fensavia.daisyapp.ui.activity.ListActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;
import de.fensavia.daisyapp.ui.adapter.WheelAdapter;
import de.fensavia.daisyapp.ui.listener.RecyclerItemClickListener;

import java.util.List;
import java.util.Objects;

/**
 * The Class StartFragment allows the user to select categories and to browse through different articles.
 */
public class StartFragment extends Fragment {

    /** The Constant SCROLL_POSITION_TYPE_WHEEL_KEY. */
    private final String SCROLL_POSITION_TYPE_WHEEL_KEY = "scrollPositionTypeWheelKey";

    /** The Constant SCROLL_POSITION_TYPE_ARTICLE_KEY. */
    private final String SCROLL_POSITION_TYPE_ARTICLE_KEY = "scrollPositionArticleWheelKey";

    /** The Constant SCROLLING_OFFSET_IN_DP. */
    private final float SCROLLING_OFFSET_IN_DP = 2.f;

    /** The m type recycler view. */
    private RecyclerView mTypeRecyclerView;

    /** The m article recycler view. */
    private RecyclerView mArticleRecyclerView;

    /** The m type adapter. */
    private WheelAdapter<FeeSchedule> mTypeAdapter;

    /** The m article adapter. */
    private WheelAdapter<FeeScheduleEntry> mArticleAdapter;

    /** The m type layout manager. */
    private LinearLayoutManager mTypeLayoutManager;

    /** The m article layout manager. */
    private LinearLayoutManager mArticleLayoutManager;

    /** The m type list repetition offset. */
    private int mTypeListRepetitionOffset = 1250;

    /** The m article list repetition offset. */
    private int mArticleListRepetitionOffset = 20;

    /** The m quick selection button. */
    AppCompatButton mQuickSelectionButton;

    /** The m scrolling offset in pixels. */
    private float mScrollingOffsetInPixels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Converts the 2 dp offset to pixels for this display, e.g. 6 px at a density of 3.0;
        // CenterLockListener subtracts it from each view's measured center before snapping.
        mScrollingOffsetInPixels = TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        SCROLLING_OFFSET_IN_DP,
                        getResources()
                                .getDisplayMetrics()
                );

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // -1 means "no saved position". findFirstCompletelyVisibleItemPosition also returns -1
        // when no item is fully visible, so a saved -1 falls back to the default start position
        // too.
        int scrollPositionTypeWheel = -1;
        int scrollPositionArticleWheel = -1;
        if (savedInstanceState != null) {
            scrollPositionTypeWheel = savedInstanceState.getInt(SCROLL_POSITION_TYPE_WHEEL_KEY);
            scrollPositionArticleWheel = savedInstanceState.getInt(SCROLL_POSITION_TYPE_ARTICLE_KEY);
        }

        View view = inflater.inflate(R.layout.start_fragment_layout, container, false);

        final AppCompatButton bemaButton = view.findViewById(R.id.bema_button);
        final AppCompatButton goäButton2 = view.findViewById(R.id.bema_goä_button);
        final AppCompatButton bema_fz_Button = view.findViewById(R.id.bema_fz_button);
        final AppCompatButton bema_bel_Button = view.findViewById(R.id.bema_bel_button);
        final AppCompatButton gozButton = view.findViewById(R.id.goz_button);
        final AppCompatButton goäButton = view.findViewById(R.id.goä_button);
        final AppCompatButton bebButton = view.findViewById(R.id.beb_button);
        mQuickSelectionButton = view.findViewById(R.id.quick_selection_button);

        // Labels come from getFeeSchedules indices 0 to 3, so that list needs at least four
        // entries. The click targets come from getGkvFeeSchedules and getPkvFeeSchedules, so a
        // label matches its target only while the lists keep matching orders.
        bemaButton.setText(DataManager.getFeeSchedules().get(0).getCompactName());
        goäButton2.setText(DataManager.getFeeSchedules().get(1).getCompactName());
        gozButton.setText(DataManager.getFeeSchedules().get(2).getCompactName());
        goäButton.setText(DataManager.getFeeSchedules().get(3).getCompactName());


        bemaButton.setOnClickListener(v -> openList(DataManager.getGkvFeeSchedules().get(0)));
        goäButton2.setOnClickListener(v -> openList(DataManager.getGkvFeeSchedules().get(1)));
        gozButton.setOnClickListener(v -> openList(DataManager.getPkvFeeSchedules().get(0)));
        goäButton.setOnClickListener(v -> openList(DataManager.getPkvFeeSchedules().get(1)));
        mTypeRecyclerView = view.findViewById(R.id.recycler_view_type);
        mTypeRecyclerView.setHasFixedSize(true);

        mTypeLayoutManager = new LinearLayoutManager(getActivity());

        mTypeRecyclerView.setLayoutManager(mTypeLayoutManager);

        // The center pivot needs the measured height, which exists only after layout, so the
        // snapping listener is added on the first global layout and the observer removes itself to
        // run once. The pivot is half the height, e.g. 300 for a 600 px wheel, in the same
        // parent-relative coordinates as child getTop and getBottom.
        mTypeRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mTypeRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int centerPivot = Math.abs(mTypeRecyclerView.getBottom() - mTypeRecyclerView.getTop()) / 2;
                mTypeRecyclerView.addOnScrollListener(new CenterLockListener(centerPivot, mTypeLayoutManager));
            }
        });

        mArticleRecyclerView = view.findViewById(R.id.recycler_view_article);
        mArticleRecyclerView.setHasFixedSize(true);

        mArticleLayoutManager = new LinearLayoutManager(getActivity());

        mArticleRecyclerView.setLayoutManager(mArticleLayoutManager);

        mArticleRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mArticleRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int centerPivot = Math.abs(mArticleRecyclerView.getBottom() - mArticleRecyclerView.getTop()) / 2;
                mArticleRecyclerView.addOnScrollListener(new CenterLockListener(centerPivot, mArticleLayoutManager));
            }
        });

        List<FeeSchedule> feeScheduleList = DataManager.getFeeSchedules();
        mTypeAdapter = new WheelAdapter<>(getActivity(), feeScheduleList);
        mTypeRecyclerView.setAdapter(mTypeAdapter);
        // Half the number of times the list fits into getItemCount, e.g. 10000 items over 4
        // schedules gives 1250. Starting near the middle leaves room to scroll both ways. The list
        // must be non-empty because its size is a divisor.
        mTypeListRepetitionOffset = mTypeAdapter.getItemCount() / feeScheduleList.size() / 2;


        if (scrollPositionTypeWheel == -1) {
            // With 4 schedules and an offset of 1250 this is 4998, so the selection slot two rows
            // below is 5000, a multiple of the list size.
            scrollPositionTypeWheel = feeScheduleList.size() * mTypeListRepetitionOffset - 2;
        }

        mTypeLayoutManager.scrollToPosition(scrollPositionTypeWheel);

        mTypeRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), (itemView, position) -> {
                    // A tap above the slot aims two rows beyond the tapped item upward, and a tap
                    // below aims two rows beyond it downward. smoothScrollToPosition stops once
                    // its target is visible, so this carries the tapped item toward the middle,
                    // and the center snap then aligns it. A tap on the slot itself does nothing in
                    // this wheel.
                    int currentIndex = mTypeLayoutManager.findFirstCompletelyVisibleItemPosition() + 2;

                    if (position < currentIndex) {
                        position -= 2;
                        mTypeLayoutManager.smoothScrollToPosition(mTypeRecyclerView,
                                null, position);
                    } else if (position > currentIndex) {
                        position += 2;
                        mTypeLayoutManager.smoothScrollToPosition(mTypeRecyclerView,
                                null, position);
                    }
                })
        );

        // The article wheel starts with the entries of the schedule in the type wheel's slot,
        // found from the restored or default type position plus 2. An empty entry list would
        // divide by zero on the next lines.
        List<FeeScheduleEntry> feeScheduleEntryList = mTypeAdapter.getItemAtPosition(scrollPositionTypeWheel + 2)
                .getEntries();
        mArticleAdapter = new WheelAdapter<>(getActivity(), feeScheduleEntryList);
        mArticleRecyclerView.setAdapter(mArticleAdapter);
        mArticleListRepetitionOffset = mArticleAdapter.getItemCount() / feeScheduleEntryList.size() / 2;

        if (scrollPositionArticleWheel == -1) {
            scrollPositionArticleWheel = feeScheduleEntryList.size() * mArticleListRepetitionOffset - 2;
        }

        mArticleRecyclerView.scrollToPosition(scrollPositionArticleWheel);

        mArticleRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), (itemView, position) -> {
                    // Same tap handling as the type wheel, except that a tap on the slot itself
                    // opens that article.
                    int currentIndex = mArticleLayoutManager.findFirstCompletelyVisibleItemPosition() + 2;

                    if (position < currentIndex) {
                        position -= 2;
                        mArticleLayoutManager.smoothScrollToPosition(mArticleRecyclerView,
                                null, position);
                    } else if (position > currentIndex) {
                        position += 2;
                        mArticleLayoutManager.smoothScrollToPosition(mArticleRecyclerView,
                                null, position);
                    } else {
                        openArticle();
                    }
                })
        );

        // Labels the quick selection button from the article wheel's slot; a null entry leaves the
        // layout's label in place.
        final FeeScheduleEntry feeScheduleEntry = mArticleAdapter.getItemAtPosition(scrollPositionArticleWheel + 2);
        if (feeScheduleEntry != null) mQuickSelectionButton.setText(feeScheduleEntry.getName());
        mQuickSelectionButton.setOnClickListener(v -> openArticle());
        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Stores the first fully visible position, not the slot, because onCreateView scrolls to
        // the stored value and adds 2 itself.
        outState.putInt(SCROLL_POSITION_TYPE_WHEEL_KEY,
                mTypeLayoutManager.findFirstCompletelyVisibleItemPosition());

        outState.putInt(SCROLL_POSITION_TYPE_ARTICLE_KEY,
                mArticleLayoutManager.findFirstCompletelyVisibleItemPosition());

        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the WebViewActivity with the selected article.
     */
    private void openArticle() {
        // Reads the slot at call time rather than a tapped position. From the click listener the
        // two agree, since openArticle runs only when the tapped position equals the slot.
        int currentIndex = mArticleLayoutManager.findFirstCompletelyVisibleItemPosition();
        currentIndex += 2;
        FeeScheduleEntry feeScheduleEntry = mArticleAdapter.getItemAtPosition(currentIndex);
        Intent i = new Intent(getActivity(), WebViewActivity.class);
        i.putExtra("feeScheduleEntry", feeScheduleEntry);
        // getActivity is null while the fragment is detached, and then no activity is started.
        if (getActivity() != null) getActivity().startActivity(i);
    }

    /**
     * When called for the type wheel, the article wheel gets a new adapter with the entries of the
     * schedule now in the slot. It is reset to its default start, and its previous position is
     * dropped. The button then takes the schedule's color and the name of the entry in the article
     * slot.
     */
    private void updateQuickSelectionButton(final LinearLayoutManager layoutManager) {
        int typePos = mTypeLayoutManager.findFirstCompletelyVisibleItemPosition();
        // A -1 (nothing fully visible) falls back to position 0 instead of the slot.
        if (typePos != -1) typePos += 2;
        else typePos = 0;
        FeeSchedule feeSchedule = mTypeAdapter.getItemAtPosition(typePos);

        if (layoutManager == mTypeLayoutManager) {
            List<FeeScheduleEntry> articleList = feeSchedule.getEntries();
            mArticleAdapter = new WheelAdapter<>(getActivity(), articleList);
            mArticleRecyclerView.setAdapter(mArticleAdapter);
            mArticleListRepetitionOffset = mArticleAdapter.getItemCount() / articleList.size() / 2;
            mArticleRecyclerView.scrollToPosition(articleList.size() * mArticleListRepetitionOffset - 2);

        }

        int articlePos = mArticleLayoutManager.findFirstCompletelyVisibleItemPosition();
        // The slot is read after the reset scroll above, so it reflects whatever layout the
        // manager reports at this moment.
        if (articlePos != -1) articlePos += 2;
        else articlePos = 0;
        FeeScheduleEntry feeScheduleEntry = mArticleAdapter.getItemAtPosition(articlePos);

        mQuickSelectionButton.setBackgroundColor(feeSchedule.getColor());
        mQuickSelectionButton.setText(feeScheduleEntry.getName());

    }

    /**
     * set the recycler view article and type wheel to the middle after scrolling
     *
     * @param layoutManager The recyclerview layout manager.
     */
    private void setScrollViewPositionToMiddleOfWheel(final LinearLayoutManager layoutManager) {

        if (layoutManager.findFirstCompletelyVisibleItemPosition() == -1) return;

        if (layoutManager == mTypeLayoutManager) {
            int middle = mTypeLayoutManager.findFirstCompletelyVisibleItemPosition() % mTypeAdapter.getActualItemCount();
            mTypeLayoutManager.scrollToPosition(mTypeAdapter.getActualItemCount() * mTypeListRepetitionOffset + middle);
        } else if (layoutManager == mArticleLayoutManager) {
            int middle = (mArticleLayoutManager.findFirstCompletelyVisibleItemPosition() + 2) % mArticleAdapter.getActualItemCount();
            mArticleLayoutManager.scrollToPosition(mArticleAdapter.getActualItemCount() * mArticleListRepetitionOffset + 2 + middle);
        }
    }

    /**
     * Opens the ListActivity with a chosen schedule.
     *
     * @param feeSchedule the selected fee schedule.
     */
    private void openList(final FeeSchedule feeSchedule) {
        Intent intent = new Intent(getActivity(), ListActivity.class);
        intent.putExtra("feeSchedule", feeSchedule);
        startActivity(intent);
    }

    /**
     * The listener called when the recycler view is stopped scrolling.
     */
    public class CenterLockListener extends RecyclerView.OnScrollListener {

        /** The m center pivot. Center of the recycler view. */
        private final int mCenterPivot;

        /** The m layout manager. The layout manager of the recycler view. */
        private final LinearLayoutManager mLayoutManager;

        /**
         * The Constructor of the Listener.
         *
         * @param centerPivot   1/2 the recycler view height
         * @param layoutManager the recycler view layout manager
         */
        public CenterLockListener(final int centerPivot, final LinearLayoutManager layoutManager) {
            // Each wheel gets its own listener instance, holding that wheel's pivot and layout
            // manager.
            mCenterPivot = centerPivot;
            mLayoutManager = layoutManager;
        }

        /**
         * Works only when scrolling becomes idle. It finds the view nearest the pivot and scrolls
         * by the difference between its offset-adjusted center and the pivot. That smooth scroll
         * ends in another idle event, so the check repeats until the gap is exactly 0, and only
         * then is the button updated.
         */
        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Set a view in the middle of screen
            final LinearLayoutManager layoutManager = (LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager());
            Log.d("onScrollStateChanged", "newState " + newState);
            boolean moving = newState == RecyclerView.SCROLL_STATE_DRAGGING
                    || newState == RecyclerView.SCROLL_STATE_SETTLING;
            if (!moving) {

                // -1 means no item is visible, e.g. an empty adapter, so there is nothing to
                // center.
                if (layoutManager.findFirstVisibleItemPosition() == -1) return;
                final View centerView = findCenterView(layoutManager);
                // The center is computed in integers and the pixel offset subtracted as a float,
                // then truncated. For example, a view from 300 to 360 has center 330, and with a 6
                // px offset this gives 324.
                int viewCenter = (int) (((centerView.getTop() + centerView.getBottom()) / 2) - mScrollingOffsetInPixels);
                Log.d("onScrollStateChanged", "View Center: " + viewCenter);
                Log.d("onScrollStateChanged", "mCenterPivot: " + mCenterPivot);
                // With pivot 300 and viewCenter 324 this is 24, and a positive dy moves the
                // content up by 24 px so the view rises toward the center.
                int scrollNeeded = viewCenter - mCenterPivot;
                Log.d("scrollNeeded", "scroll needed: " + scrollNeeded);

                if (scrollNeeded == 0) {
                    updateQuickSelectionButton(mLayoutManager);
                } else {
                    recyclerView.smoothScrollBy(0, scrollNeeded);
                }

            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        /**
         * Walks the visible views from the first, measuring each center's distance to the pivot
         * along the list's orientation. Down a list the distances fall and then rise, so the walk
         * stops at the first view farther than the best so far. The first view is always kept,
         * even though minDistance starts at 0. Because the test is strict, the later of two
         * equally distant views wins.
         */
        private View findCenterView(final LinearLayoutManager layoutManager) {
            int minDistance;
            int position = layoutManager.findFirstVisibleItemPosition();
            View targetView = null;
            minDistance = 0;
            boolean found = true;
            for (int i = position; i <= layoutManager.findLastVisibleItemPosition() && found; i++) {
                // requireNonNull throws if a position inside the visible range has no laid-out
                // view.
                View view = Objects.requireNonNull(layoutManager.findViewByPosition(i));
                //The view center in an arranged layout
                int center;
                if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    center = (view.getLeft() + view.getRight()) / 2;
                } else {
                    center = (view.getTop() + view.getBottom()) / 2;
                }

                int newDistance = Math.abs(mCenterPivot - center);
                if (newDistance > minDistance && i != layoutManager.findFirstVisibleItemPosition()) {
                    found = false;//break loop!
                } else {
                    minDistance = newDistance;
                    targetView = view;
                }
            }
            return targetView;
        }
    }
}
