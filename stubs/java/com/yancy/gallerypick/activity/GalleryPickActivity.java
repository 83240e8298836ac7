/*
 * Stand-in for the GalleryPick library's picker screen: hands over to the system image picker, copies
 * at most the configured number of chosen images to files and reports their paths.
 */
package com.yancy.gallerypick.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.yancy.gallerypick.config.GalleryPick;
import com.yancy.gallerypick.inter.IHandlerCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class GalleryPickActivity extends Activity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This goes straight to the system content picker, whereas GalleryPick shows its own
        // in-app image grid.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, GalleryPick.maxSize > 1);
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IHandlerCallBack callBack = GalleryPick.callBack;
        if (resultCode != RESULT_OK || data == null) {
            callBack.onCancel();
        } else {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            List<String> paths = new ArrayList<>();
            try {
                for (Uri uri : uris.subList(0, Math.min(uris.size(), GalleryPick.maxSize))) {
                    // The paths reported are fresh copies in the app cache, always named .png.
                    // GalleryPick instead reports the paths of the chosen images themselves.
                    paths.add(copy(uri).getPath());
                }
                callBack.onSuccess(paths);
            } catch (IOException e) {
                callBack.onError();
            }
        }
        callBack.onFinish();
        finish();
    }

    private File copy(Uri uri) throws IOException {
        File file = new File(getCacheDir(), "pick_" + System.nanoTime() + ".png");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
