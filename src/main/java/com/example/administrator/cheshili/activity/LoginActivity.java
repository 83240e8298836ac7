/*
 * Signs the user in by posting the phone and password fields to the login URL. A zero Status in
 * the JSON reply carries Data.WToken, which is stored in Hawk under "wtoken" and in the static
 * CheShiLiApplication.wtoken. How the screen closes depends on how it was opened: opened for a
 * result it answers 7, otherwise it starts MainActivity. Backing out answers 9.
 */
package com.example.administrator.cheshili.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.example.administrator.cheshili.CheShiLiApplication;
import com.example.administrator.cheshili.R;
import com.example.administrator.cheshili.net.RestClient;
import com.example.administrator.cheshili.utils.ToastUtils;
import com.example.administrator.cheshili.utils.UrlUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.hawk.Hawk;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：成功后保存wtoken，返回结果7（由网页打开时）或打开首页
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * Both fields are read at click time and sent as form fields Phone and Password with no local
     * checks, so empty text is posted as it is.
     */
    private void login() {
        RequestParams params = new RequestParams();
        params.add("Phone", ((EditText) findViewById(R.id.et_phone)).getText().toString());
        params.add("Password", ((EditText) findViewById(R.id.et_pwd)).getText().toString());

        RestClient.post(UrlUtils.login(), params, this, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject json = new JSONObject(new String(bytes));
                    // A nonzero Status means Data holds a message string rather than an object, so
                    // it is shown and the screen stays open for another try.
                    if (json.getInt("Status") != 0) {
                        ToastUtils.show(LoginActivity.this, json.getString("Data"));
                        return;
                    }
                    String wtoken = json.getJSONObject("Data").getString("WToken");
                    // Hawk keeps the token for later launches, while the static field is what this
                    // process reads now.
                    Hawk.put("wtoken", wtoken);
                    CheShiLiApplication.wtoken = wtoken;
                    // This is null when the starting intent carries no page extra.
                    CheShiLiApplication.url = getIntent().getStringExtra("page");
                    // getCallingActivity is non-null only when the screen was started with
                    // startActivityForResult, and then the caller gets 7 once finish runs.
                    if (getCallingActivity() == null) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    } else {
                        setResult(7);
                    }
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtils.show(LoginActivity.this, "网络异常");
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(9);
        super.onBackPressed();
    }
}
