/*
 * Displays one stored message, looked up by the id passed in the "id" extra. Its HTML title goes
 * into the action bar, and the three text views show the title, the full save time and the HTML
 * content.
 */
package com.belvolix.blasttools.activity.hxgc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.BaseActivity;
import com.belvolix.blasttools.model.hxgc.MsgRecorder;

/**
 * 消息内容显示
 */

public class MsgRecorderContentActivity extends BaseActivity {

    private TextView title, time, content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_recorder_content);

        title = findViewById(R.id.title);
        time = findViewById(R.id.time);
        content = findViewById(R.id.content);

        // A missing extra gives 0. When no message is found for the id, the views keep their
        // layout text and the action bar title is not set.
        int id = getIntent().getIntExtra("id", 0);
        MsgRecorder msgRecorder = MsgRecorder.getMsgRecorder(id);
        if (msgRecorder != null) {
            setActionBar(Html.fromHtml(msgRecorder.getTitle()));
            title.setText(Html.fromHtml(msgRecorder.getTitle()));
            time.setText(msgRecorder.getSaveTime());
            content.setText(Html.fromHtml(msgRecorder.getContent()));
        }
    }

    /**
     * 启动Activity，并传入信息
     */
    public static void actionStart(Context context, int id) {
        Intent intent = new Intent(context, MsgRecorderContentActivity.class);
        // The "id" key must match the one read in onCreate.
        intent.putExtra("id", id);
        context.startActivity(intent);
    }
}
