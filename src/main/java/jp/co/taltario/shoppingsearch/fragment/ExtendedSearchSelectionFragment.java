/*
 * Shows the facets of one search option, lets the user toggle them, and returns the whole list
 * with its selection flags to the fragment that opened it. newInstance packs the facets, a header
 * text and an optional target facet id into the arguments. onViewCreated reads them, picks an
 * adapter, and wires the list and the clear and set buttons. Toggling is left to the adapter, and
 * the buttons read and reset the same Facet objects the adapter shows.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.ColorChip;
import jp.co.taltario.shoppingsearch.model.entity.Facet;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.view.ExtendedSearchSelectionIconListAdapter;
import jp.co.taltario.shoppingsearch.view.ExtendedSearchSelectionListAdapter;

public class ExtendedSearchSelectionFragment extends BaseFragment {

    public static final String TARGET_FACET_ID = "target_facet_id";
    private List<Facet> facetList;
    private ExtendedSearchSelectionListAdapter adapter;
    /**
     * Cached header text, filled from the TEXT argument on the first resetHeaderTitle and reused
     * after that.
     */
    private String headerTitle = "";

    public static ExtendedSearchSelectionFragment newInstance(ArrayList<Facet> facetList,
                                                              String text, String targetFacetId,
                                                              Fragment callingFragment,
                                                              int requestCode) {
        ExtendedSearchSelectionFragment fragment = new ExtendedSearchSelectionFragment();
        Bundle args = new Bundle();
        args.putSerializable("FACET_LIST", facetList);
        args.putString("TEXT", text);
        args.putString(TARGET_FACET_ID, targetFacetId);
        fragment.setArguments(args);
        fragment.setTargetFragment(callingFragment, requestCode);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_extended_search_selection, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no target there is no one to return the list to, so nothing is set up.
        if (getTargetFragment() == null) {
            return;
        }

        Bundle args = getArguments();
        if (args != null) {
            facetList = (List<Facet>) args.getSerializable("FACET_LIST");
        }
        // When the arguments or the list are absent, an empty list is used, so the adapter and
        // buttons still work with no rows.
        if (facetList == null) {
            facetList = new ArrayList<>();
        }

        resetHeaderTitle();

        // Request code 3 gets the icon adapter, with one drawable per facet, built by ColorChip
        // from the facet id and in the same order as facetList.
        if (getTargetRequestCode() == 3) {
            List<Drawable> iconList = new ArrayList<>();
            for (Facet facet : facetList) {
                iconList.add(ColorChip.getDrawable(getContext(), facet.getId()));
            }
            adapter = new ExtendedSearchSelectionIconListAdapter(getContext(), facetList, iconList);
        } else {
            adapter = new ExtendedSearchSelectionListAdapter(getContext(), facetList);
        }

        setUpListView();

        findViewById(R.id.refinesearch_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the selection flags are reset; the rows stay, and the adapter is told to
                // redraw them.
                for (Facet facet : facetList) {
                    facet.setSelected(false);
                }
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.refinesearch_set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The list sent back is the one the adapter shows, so it carries every facet with
                // its current flag, not only the selected ones.
                data.putExtra("FACET_LIST", (ArrayList<Facet>) facetList);

                if (getArguments() != null) {
                    // The target facet id is passed back unchanged, and it is left out when none
                    // was given.
                    String targetFacetId = getArguments().getString(TARGET_FACET_ID);
                    if (targetFacetId != null) {
                        data.putExtra(TARGET_FACET_ID, targetFacetId);
                    }
                }

                getTargetFragment().onActivityResult(getTargetRequestCode(),
                                                     Activity.RESULT_OK,
                                                     data);
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack("stack_extended_search", 0);
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(),
                "advanced_search_option");
        LeanplumAnalyiticsUtil.advanceTo("AdvancedSearchOption");
    }

    @Override
    public void resetHeaderTitle() {
        // A null TEXT argument leaves headerTitle null, and the next call then reads the argument
        // again.
        if (headerTitle != null && !headerTitle.isEmpty()) {
            setHeaderTitle(headerTitle);
        } else if (getArguments() != null) {
            headerTitle = getArguments().getString("TEXT");
            setHeaderTitle(headerTitle);
        } else {
            setHeaderTitle("");
        }

        setBackButtonEnabled(true);
        hideHeaderIconsArea();
    }

    private void setUpListView() {
        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item clicks are handed to the adapter with the row position; this fragment
                // changes no facet itself here.
                adapter.onItemClickListener(parent, view, position);
            }
        });
    }

}
