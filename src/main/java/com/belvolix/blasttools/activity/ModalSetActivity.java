/*
 * Lets the user switch between a production and a test mode stored through ConfigUtils. On start,
 * the radio button for the stored mode is checked, and the description text then follows whichever
 * button is checked. The choice is saved only when OK is pressed, and the screen then closes.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.utils.ConfigUtils;

//模式设置
public class ModalSetActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_set);
        setActionBar("丹灵模式设置");
        // The stored flag is applied before the listener is attached, so no change event fires.
        // That is why describeUpdate is called explicitly afterwards to show the matching text.
        if (ConfigUtils.getTestModel()) {
            ((RadioButton) findViewById(R.id.test_radioButton)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.product_radioButton)).setChecked(true);
        }
        ((RadioGroup) findViewById(R.id.radiogroup)).setOnCheckedChangeListener(this);
        describeUpdate();

        findViewById(R.id.ok).setOnClickListener(this);
    }


    //描述更新
    private void describeUpdate() {
        // Reads the checked id from the group; if neither button is checked, the text is left as
        // it was.
        int checkedRadioButtonId = ((RadioGroup) findViewById(R.id.radiogroup)).getCheckedRadioButtonId();
        switch (checkedRadioButtonId) {
            case R.id.product_radioButton:
                ((TextView) findViewById(R.id.describe))
                        .setText("正式模式：需要爆破公司到丹灵公司进行备案，并根据备案的项目编号、合同ID等数据进行爆破作业设置。");
                break;
            case R.id.test_radioButton:
                ((TextView) findViewById(R.id.describe))
                        .setText("测试模式：仅适用于测试系统是否正常，非测试人员禁止使用!!!" +
                                "单位代码：3701004200003(营业性单位)，3701234300003(非营业性单位)");
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        describeUpdate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                // Leaving without pressing OK keeps the previous mode. If no button is checked,
                // the setting is untouched but the screen still closes.
                int id = ((RadioGroup) findViewById(R.id.radiogroup)).getCheckedRadioButtonId();
                switch (id) {
                    case R.id.product_radioButton:
                        ConfigUtils.setTestModel(false);
                        break;
                    case R.id.test_radioButton:
                        ConfigUtils.setTestModel(true);
                        break;
                }
                finish();
                break;
        }
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, ModalSetActivity.class);
        context.startActivity(intent);
    }

}
