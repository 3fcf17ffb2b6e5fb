/*
 * Shows the activity_demo_history layout only; no data is loaded and no events are bound.
 */
package com.cyvolio.miner;

import android.os.Bundle;

import com.cyvolio.miner.app.BaseActivity;

public class demo_history extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_demo_history);
        super.onCreate(savedInstanceState);
    }
}
