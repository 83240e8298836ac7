/*
 * Registers a phone number in two server calls. The code button posts only Phone to the code URL.
 * The register button posts Phone, Code, Password and the RegisterFrom and RegisterCont extras of
 * the starting intent to the register URL. Both go through send, which parses the JSON reply. Only
 * a successful register call closes the screen, with result 7, after copying
 * CheShiLiApplication.page into CheShiLiApplication.url.
 */
package com.example.administrator.cheshili.activity;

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

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码注册：获取验证码后提交，成功返回结果7
 */
public class RegActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);

        findViewById(R.id.btn_code).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With register false, the reply's Data text is always shown, whether or not the
                // code request succeeded.
                send(UrlUtils.getCode(), params(), false);
            }
        });
        findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RequestParams params = params();
                params.add("Code", text(R.id.et_code));
                params.add("Password", text(R.id.et_pwd));
                // These values are read at click time from the intent that opened the screen.
                params.add("RegisterFrom", getIntent().getStringExtra("RegisterFrom"));
                params.add("RegisterCont", getIntent().getStringExtra("RegisterCont"));
                send(UrlUtils.reg(), params, true);
            }
        });
    }

    /**
     * Each call builds a fresh params object, so the code and register requests never share
     * fields.
     */
    private RequestParams params() {
        RequestParams params = new RequestParams();
        params.add("Phone", text(R.id.et_phone));
        return params;
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    /**
     * @param register 为true时注册成功返回结果7，否则只提示服务器信息
     */
    private void send(String url, RequestParams params, final boolean register) {
        RestClient.post(url, params, this, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject json = new JSONObject(new String(bytes));
                    if (register && json.getInt("Status") == 0) {
                        // On Status 0 for a register call, page is copied into url, and the result
                        // is set before finish so the caller receives 7.
                        CheShiLiApplication.url = CheShiLiApplication.page;
                        setResult(7);
                        finish();
                    } else {
                        // Every other case, including a successful code request, shows the
                        // server's Data message.
                        ToastUtils.show(RegActivity.this, json.getString("Data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtils.show(RegActivity.this, "网络异常");
            }
        });
    }
}
