/*
 * Reads a QR code from the camera. Creating the preview surface opens the camera and makes this
 * activity its preview callback. The luminance of each frame is tried with ZXing's QRCodeReader,
 * and the first decoded text is returned as the codedContent extra with RESULT_OK. The camera
 * field is shared by the surface callbacks and is released when the surface goes away.
 */
package com.example.administrator.cheshili.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.administrator.cheshili.R;
import com.example.administrator.cheshili.utils.ToastUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码：解码相机预览帧，结果以codedContent返回
 */
public class RichscanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_richscan);

        // The surface callback is registered either way; the answer to the permission request
        // decides whether the screen is recreated or closed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
        ((SurfaceView) findViewById(R.id.sv_preview)).getHolder().addCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Recreating runs onCreate again with the permission granted, so a new surface can
            // open the camera. A refusal, or an empty result array, closes the screen, whatever
            // the requestCode.
            recreate();
        } else {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open opens the first back-facing camera; any failure here, including there
            // being no such camera, ends in the toast.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            ToastUtils.show(this, "无法打开相机");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The whole preview is used as the crop. Only the first width times height bytes, the Y
        // plane of the default NV21 preview, are read as luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Clearing the callback stops later frames from producing a second result after
            // finish.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
            finish();
        } catch (ReaderException e) {
            // 这一帧没有二维码，等待下一帧
        }
    }
}
