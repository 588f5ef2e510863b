// Stand-in for MSDK's permission activity: it asks for the permission named in its extras with
// the given request code, and finishes when the answer comes.
package com.tencent.msdk;

import android.app.Activity;
import android.os.Bundle;

public class PermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permission = getIntent().getStringExtra("permission");
        if (permission == null) {
            finish();
            return;
        }
        requestPermissions(new String[]{permission}, getIntent().getIntExtra("requestCode", 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
