/*
 * Shows the latitude and longitude passed as double extras on two text lines; a missing extra
 * reads as 0, so absent coordinates show as 0.0.
 */
package com.example.administrator.cheshili.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.example.administrator.cheshili.R;

/**
 * 显示网页给出的位置（经纬度）
 */
public class MapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        double longitude = getIntent().getDoubleExtra("longitude", 0);
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        ((TextView) findViewById(R.id.tv_location)).setText("纬度 " + latitude + "\n经度 " + longitude);
    }
}
