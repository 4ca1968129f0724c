/*
 * Builds a dialog listing the tasks saved as done, reusing the base tab layout with its add button
 * hidden and a purple background. The constructor reads the saved list once from the activity's
 * settings as a JSON array string, using the private or normal key according to
 * HomeActivity.isPrivateMode. Tapping a row passes the task and its position to showDetails, and a
 * long press passes them to editDetails; both then dismiss the dialog. The context must be a
 * HomeActivity, because it is cast to one for the settings and for both callbacks.
 */
package com.bridarix.smartreminder;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoneDialog extends Dialog {

    private final BaseTabArrayAdapter adapter;

    public DoneDialog(final Context context) {
        super(context);

        setCanceledOnTouchOutside(true);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_base_tab_done);

        ((TextView) findViewById(R.id.tabHead)).setText(R.string.done_header_text);
        findViewById(R.id.addButton).setVisibility(View.GONE);
        ((ListView) findViewById(R.id.tabList)).setEmptyView(findViewById(R.id.emptyDone));
        ArrayList<TaskObject> arrayList = new ArrayList<>();

        findViewById(R.id.tabContainer).setBackgroundColor(context.getResources().getColor(R.color.purple));


        // A missing key yields "{}", which the check below treats as an empty list instead of
        // parsing it as an array.
        String jsonList = ((HomeActivity) context).settings.getString(HomeActivity.isPrivateMode ? HomeActivity.KEY_DONE_LIST_PRIVATE : HomeActivity.KEY_DONE_LIST, "{}");

        try {
            // Load the saved done tasks, "{}" means none were stored
            JSONArray taskJsonArray = new JSONArray();

            if (!jsonList.contentEquals("{}"))
                taskJsonArray = new JSONArray(jsonList);


            for (int i = 0; i < taskJsonArray.length(); i++) {

                TaskObject taskObject = new TaskObject(((JSONObject) taskJsonArray.get(i)).toString());
                arrayList.add(taskObject);
            }
        } catch (Exception e) {
            // A parse failure is only logged, so the dialog still opens, showing the tasks read
            // before the bad entry, or the empty view.
            e.printStackTrace();
        }

        adapter = new BaseTabArrayAdapter(context, arrayList);

        ((ListView) findViewById(R.id.tabList)).setAdapter(adapter);


        ((ListView) findViewById(R.id.tabList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((HomeActivity) context).showDetails(BaseTabFragment.TYPE.DONE, adapter.getItem(position), position);
                DoneDialog.this.dismiss();
            }
        });


        ((ListView) findViewById(R.id.tabList)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((HomeActivity) context).editDetails(BaseTabFragment.TYPE.DONE, adapter.getItem(position), position);
                DoneDialog.this.dismiss();
                return true;
            }
        });


        adapter.notifyDataSetChanged();


    }
}
