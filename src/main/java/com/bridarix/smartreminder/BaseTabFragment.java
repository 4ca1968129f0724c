/*
 * Shows one task list as a colored tab. The list type travels in the fragment arguments and is
 * read back in onCreate. It then chooses the header color and text, and the shared-preferences key
 * whose JSON array fills the list. That key also depends on HomeActivity.isPrivateMode, so each
 * type has a plain and a private list. Taps, long taps, header taps and the add controls all call
 * back into the host, which every handler casts to HomeActivity, and reloadList refills the
 * existing adapter from the same key only after onCreateView has run.
 */
package com.bridarix.smartreminder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link com.bridarix.smartreminder.BaseTabFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BaseTabFragment extends Fragment {
    // Argument key for the tab type
    private static final String TAB_TYPE = "TYPE";

    /**
     * Created in onCreateView. reloadList and the item listeners read it, so none of them may run
     * before the view exists.
     */
    private BaseTabArrayAdapter adapter;

    /**
     * DONE is the one type without add controls or an empty-list view.
     */
    enum TYPE {RED, GREEN, YELLOW, BLUE, DONE}

    /**
     * Null when the fragment was made without arguments; the header then keeps its layout defaults
     * and no list is loaded.
     */
    public TYPE type;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BaseTabFragment.
     */
    public static BaseTabFragment newInstance(TYPE type) {
        // The type goes into the arguments Bundle rather than a field, because the framework keeps
        // arguments when it re-creates the fragment through the empty constructor.
        BaseTabFragment fragment = new BaseTabFragment();
        Bundle args = new Bundle();
        args.putSerializable(TAB_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so state
     * must come from the arguments.
     */
    public BaseTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read here so type is set before onCreateView, which uses it for colors, keys and
            // listeners.
            type = (TYPE) getArguments().getSerializable(TAB_TYPE);
            switch (type) {
                case RED:

                    break;
                case BLUE:

                    break;
                case DONE:

                    break;
                case GREEN:

                    break;
                case YELLOW:

                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_base_tab, container, false);
        if (type != null) {
            switch (type) {
                case RED:
                    view.findViewById(R.id.tabContainer).setBackgroundColor(getResources().getColor(R.color.red));
                    ((TextView) view.findViewById(R.id.tabHead)).setText(R.string.imp_urg_text);
                    break;
                case BLUE:
                    view.findViewById(R.id.tabContainer).setBackgroundColor(getResources().getColor(R.color.blue));
                    ((TextView) view.findViewById(R.id.tabHead)).setText(R.string.nimp_nurg_text);
                    break;
                case DONE:
                    // DONE shares the red background with RED; only the header text differs.
                    view.findViewById(R.id.tabContainer).setBackgroundColor(getResources().getColor(R.color.red));
                    ((TextView) view.findViewById(R.id.tabHead)).setText(R.string.done_header_text);
                    break;
                case GREEN:
                    view.findViewById(R.id.tabContainer).setBackgroundColor(getResources().getColor(R.color.green));
                    ((TextView) view.findViewById(R.id.tabHead)).setText(R.string.imp_nurg_text);
                    break;
                case YELLOW:
                    view.findViewById(R.id.tabContainer).setBackgroundColor(getResources().getColor(R.color.yellow));
                    ((TextView) view.findViewById(R.id.tabHead)).setText(R.string.nimp_urg_text);
                    break;
            }
        }


        // Add controls and the empty-list view are wired for every type but DONE. A null type also
        // passes this test, and rawType is then set to null.
        if (type != TYPE.DONE) {
            ((ListView) view.findViewById(R.id.tabList)).setEmptyView(view.findViewById(android.R.id.empty));
            // rawType is written before addItem runs, so the host already holds this tab's type
            // during that call. The addButton handler below does the same.
            view.findViewById(R.id.addItem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeActivity) getActivity()).rawType = type;
                    ((HomeActivity) getActivity()).addItem();
                }
            });

            view.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeActivity) getActivity()).rawType = type;
                    ((HomeActivity) getActivity()).addItem();
                }
            });
        }


        ArrayList<TaskObject> values = new ArrayList<>();

        try {
            if (type != null) {
                // The switch covers every TYPE, so this placeholder is always replaced. A missing
                // key falls back to "[]", an empty list.
                String jsonList = "{}";
                switch (type) {
                    case RED:
                        jsonList = ((HomeActivity) getActivity()).settings.getString(HomeActivity.isPrivateMode ?
                                HomeActivity.KEY_RED_LIST_PRIVATE : HomeActivity.KEY_RED_LIST, "[]");
                        break;
                    case GREEN:
                        jsonList = ((HomeActivity) getActivity()).settings.getString(HomeActivity.isPrivateMode ?
                                HomeActivity.KEY_GREEN_LIST_PRIVATE : HomeActivity.KEY_GREEN_LIST, "[]");
                        break;
                    case YELLOW:
                        jsonList = ((HomeActivity) getActivity()).settings.getString(HomeActivity.isPrivateMode ?
                                HomeActivity.KEY_YELLOW_LIST_PRIVATE : HomeActivity.KEY_YELLOW_LIST, "[]");
                        break;
                    case BLUE:
                        jsonList = ((HomeActivity) getActivity()).settings.getString(HomeActivity.isPrivateMode ?
                                HomeActivity.KEY_BLUE_LIST_PRIVATE : HomeActivity.KEY_BLUE_LIST, "[]");
                        break;
                    case DONE:
                        jsonList = ((HomeActivity) getActivity()).settings.getString(HomeActivity.isPrivateMode ?
                                HomeActivity.KEY_DONE_LIST_PRIVATE : HomeActivity.KEY_DONE_LIST, "[]");
                        break;
                }
                // A malformed array, or an element that is not a JSON object, throws to the catch
                // below. values then holds the tasks parsed before the failure.
                JSONArray jsonArray = new JSONArray(jsonList);
                for (int i = 0; i < jsonArray.length(); i++) {
                    TaskObject taskObject = new TaskObject(((JSONObject) jsonArray.get(i)).toString());
                    values.add(taskObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter is built even when loading failed, so the tab still shows, with an empty or
        // partial list.
        adapter = new BaseTabArrayAdapter(getActivity(), values);
        ((ListView) view.findViewById(R.id.tabList)).setAdapter(adapter);
        ((ListView) view.findViewById(R.id.tabList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes the adapter's list, which follows the stored array order because
            // tasks were added in that order.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((HomeActivity) getActivity()).showDetails(type, adapter.getItem(position), position);
            }
        });

        ((ListView) view.findViewById(R.id.tabList)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((HomeActivity) getActivity()).editDetails(type, adapter.getItem(position), position);
                // Returning true marks the long press as handled, so the item's plain click does
                // not fire as well.
                return true;
            }
        });
        view.findViewById(R.id.tabHead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).fullScreen(type);
            }
        });
        return view;
    }

    /**
     * Refills the list the adapter already holds, in place, from the same key as onCreateView,
     * then notifies the adapter and scrolls to the last row. isPrivateMode is read again, so a
     * mode change shows up here, and an empty list gives a scroll target of -1.
     */
    public void reloadList() {
        ArrayList<TaskObject> values = adapter.values;
        try {
            if (type != null) {
                String jsonList = "{}";
                switch (type) {
                    case RED:
                        jsonList = ((HomeActivity) getActivity()).settings.getString(HomeActivity.isPrivateMode ?
                                HomeActivity.KEY_RED_LIST_PRIVATE : HomeActivity.KEY_RED_LIST, "[]");
                        break;
                    case GREEN:
                        jsonList = ((HomeActivity) getActivity()).settings.getString(HomeActivity.isPrivateMode ?
                                HomeActivity.KEY_GREEN_LIST_PRIVATE : HomeActivity.KEY_GREEN_LIST, "[]");
                        break;
                    case YELLOW:
                        jsonList = ((HomeActivity) getActivity()).settings.getString(HomeActivity.isPrivateMode ?
                                HomeActivity.KEY_YELLOW_LIST_PRIVATE : HomeActivity.KEY_YELLOW_LIST, "[]");
                        break;
                    case BLUE:
                        jsonList = ((HomeActivity) getActivity()).settings.getString(HomeActivity.isPrivateMode ?
                                HomeActivity.KEY_BLUE_LIST_PRIVATE : HomeActivity.KEY_BLUE_LIST, "[]");
                        break;
                    case DONE:
                        jsonList = ((HomeActivity) getActivity()).settings.getString(HomeActivity.isPrivateMode ?
                                HomeActivity.KEY_DONE_LIST_PRIVATE : HomeActivity.KEY_DONE_LIST, "[]");
                        break;
                }
                JSONArray jsonArray = new JSONArray();
                // jsonList stays "{}" only if no case matched; then the empty array is used and
                // the list is simply cleared.
                if (!jsonList.equalsIgnoreCase("{}")) {
                    jsonArray = new JSONArray(jsonList);
                }
                // Cleared only after the array parsed, so a malformed stored string leaves the old
                // items on screen. A bad element later in the loop leaves a partial list.
                values.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    TaskObject taskObject = new TaskObject(((JSONObject) jsonArray.get(i)).toString());
                    values.add(taskObject);
                }
                // Without this call the ListView would keep drawing the old rows while the backing
                // list has changed.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((ListView) getView().findViewById(R.id.tabList)).smoothScrollToPosition(values.size() - 1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Nothing from the activity is cached. Each handler casts getActivity() when it runs, so the
     * host must be a HomeActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
