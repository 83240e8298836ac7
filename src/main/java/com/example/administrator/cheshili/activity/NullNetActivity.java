/*
 * Offline screen whose retry button checks the network again through NetWorkUtils.getAPNType,
 * where 0 means not connected.
 */
package com.example.administrator.cheshili.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.example.administrator.cheshili.R;
import com.example.administrator.cheshili.utils.NetWorkUtils;
import com.example.administrator.cheshili.utils.ToastUtils;

/**
 * 无网络页面：网络恢复后点击重新加载
 */
public class NullNetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_null_net);

        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetWorkUtils.getAPNType(NullNetActivity.this) == 0) {
                    ToastUtils.show(NullNetActivity.this, "网络未连接");
                } else {
                    // Once any connection type is reported, MainActivity starts afresh and this
                    // screen finishes, so back does not return here.
                    startActivity(new Intent(NullNetActivity.this, MainActivity.class));
                    finish();
                }
            }
        });
    }
}
