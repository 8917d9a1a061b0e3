/*
 * Shows the dispatch-complete screen; the complete button and the top finish control both open
 * MainActivity and finish this screen, so back does not return to it.
 */
package com.bp.customer.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.zcore.zutils.view.annotation.event.OnClick;

/**
 * 派发完成
 * @describe SendCompleteActivity
 */
public class SendCompleteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_complete);
    }

    @OnClick({R.id.complete, R.id.top_finish})
    public void end(View v) {
        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
