/*
 * Lists chat sessions under the title set in onCreated; tapping one opens TaskDetailsActivity for
 * that session's ItemID on page index 1, with request code 10601.
 */
package com.mellatra.lawyer.task;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mellatra.im.AbstractGroupActivity;
import com.mellatra.model.EChatSession;

public class MsgListActivity extends AbstractGroupActivity {

    @Override
    public void Init() {

    }
    @Override
    public void onCreated() {
        setTitle("我的咨询");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        EChatSession item = (EChatSession) parent
                .getItemAtPosition(position);
        Intent intent = new Intent(this, TaskDetailsActivity.class);
        // The session's ItemID goes under the same TaskID key that the task list uses.
        intent.putExtra("TaskID", item.ItemID);
        intent.putExtra("PageIndex", 1);
        startActivityForResult(intent, 10601);
    }

}
