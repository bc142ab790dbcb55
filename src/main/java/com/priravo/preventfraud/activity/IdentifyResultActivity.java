/*
 * Shows a scan result from the "result" list and the "date" string passed in the launching Intent.
 * Each result becomes an inflated row with its content and result text, with alternating
 * background colours. The header reads 发现威胁 if any row is marked as fraud, and 暂无危害 otherwise.
 */
package com.priravo.preventfraud.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.model.IdentifyResultInfo;

import java.util.List;

/**
 * 扫描结果页面
 */
public class IdentifyResultActivity extends BaseActivity {
    private TextView descText;
    private TextView dateText;

    private LinearLayout resultContainer;
    private LayoutInflater inflater;
    /**
     * White is used for odd row indexes and grayWhite for even ones, so rows 0, 2, 4 are grayWhite
     * and rows 1, 3 are white.
     */
    private int oddRowColor;
    private int evenRowColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identify_result);
        inflater = LayoutInflater.from(this);
        oddRowColor = Color.WHITE;
        evenRowColor = ContextCompat.getColor(this, R.color.grayWhite);
        initViews();
        loadResults();
    }

    private void initViews() {
        descText = (TextView) findViewById(R.id.identifyResult_desc);
        dateText = (TextView) findViewById(R.id.identifyResult_date);
        resultContainer = (LinearLayout) findViewById(R.id.identifyResult_container);
        findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadResults() {
        List<IdentifyResultInfo> result = getIntent().getParcelableArrayListExtra("result");
        String timeStr = getIntent().getStringExtra("date");
        // The date is set before the empty check, so it shows even when there are no rows. With a
        // null or empty list, descText keeps its layout text.
        dateText.setText(timeStr);
        if (result == null || result.size() == 0) {
            return;
        }
        //标记是否有威胁
        boolean alert = false;
        for (int i = 0; i < result.size(); i++) {
            IdentifyResultInfo resultInfo = result.get(i);
            // A single fraud entry is enough to set alert. Later entries never clear it.
            if (resultInfo.getFraud()) {
                alert = true;
            }
            View resultItem = inflater.inflate(R.layout.item_identify_result, null, false);
            TextView contentText = (TextView) resultItem.findViewById(R.id.item_identifyResult_key);
            contentText.setText(resultInfo.getContent());
            TextView resultText = (TextView) resultItem.findViewById(R.id.item_identifyResult_value);
            resultText.setText(resultInfo.getResult());
            int color = i % 2 == 0 ? evenRowColor : oddRowColor;
            resultItem.setBackgroundColor(color);
            resultContainer.addView(resultItem);
        }
        descText.setText(alert ? "发现威胁" : "暂无危害");
    }
}
