/*
 * Main screen for call interception. A switch turns the feature on or off, and six rows open its
 * settings, permissions, black list, white list, labels and do-not-disturb screens. The switch
 * state is stored in preferences under interceptToggle and mirrored in interceptEnabled, which
 * gates every row click. Each time the screen is created, a background task also asks LabelStore
 * to insert its default labels.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.BaseActivity;
import com.priravo.preventfraud.callIntercept.LabelStore;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;

public class InterceptActivity extends BaseActivity implements View.OnClickListener
{
    private boolean interceptEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercept);
        bindViews();
        // The labels are inserted off the main thread. The task is a static class, so it holds no
        // reference to the activity.
        new InterceptInitTask().execute();
    }

    private void bindViews()
    {
        findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        findViewById(R.id.intercept_layout_setting).setOnClickListener(this);
        findViewById(R.id.intercept_layout_permissions).setOnClickListener(this);
        findViewById(R.id.intercept_layout_black).setOnClickListener(this);
        findViewById(R.id.intercept_layout_white).setOnClickListener(this);
        findViewById(R.id.intercept_layout_label).setOnClickListener(this);
        findViewById(R.id.intercept_layout_noDisturb).setOnClickListener(this);
        Switch toggle = findViewById(R.id.intercept_switch_toggle);
        // The value is read before the listener is attached, so setting the initial checked state
        // does not write the preference back.
        interceptEnabled = PreferenceHelper.getBoolean("interceptToggle", false);
        toggle.setChecked(interceptEnabled);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The stored value and the field change together, so row clicks respond at once
                // without reading preferences again.
                PreferenceHelper.putValue("interceptToggle", isChecked);
                interceptEnabled = isChecked;
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        // While interception is off, every row ignores clicks.
        if (interceptEnabled == false) return;
        switch (view.getId())
        {
            case R.id.intercept_layout_setting:
                startActivity(new Intent(InterceptActivity.this, InterceptSettingActivity.class));
                break;
            case R.id.intercept_layout_permissions:
                startActivity(new Intent(InterceptActivity.this, InterceptPermissionActivity.class));
                break;
            case R.id.intercept_layout_black:
                Intent intentBlack = new Intent(InterceptActivity.this, InterceptContactActivity.class);
                // The same contact screen is opened from both the black and white rows: the black
                // row sends state 1 and the white row sends state 0.
                intentBlack.putExtra("state", 1);
                startActivity(intentBlack);
                break;
            case R.id.intercept_layout_white:
                Intent intentWhite = new Intent(InterceptActivity.this, InterceptContactActivity.class);
                intentWhite.putExtra("state", 0);
                startActivity(intentWhite);
                break;
            case R.id.intercept_layout_label:
                startActivity(new Intent(InterceptActivity.this, InterceptLabelActivity.class));
                break;
            case R.id.intercept_layout_noDisturb:
                startActivity(new Intent(InterceptActivity.this, NoHarassActivity.class));
                break;
        }
    }

    /**
     * The task reports no result or progress; it only runs the insert.
     */
    private static class InterceptInitTask extends AsyncTask<Void, Integer, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            LabelStore repository = new LabelStore();
            repository.insertDefaultLabels();
            return null;
        }
    }
}
