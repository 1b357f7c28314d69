package com.galtenor.lbsdk.base;

import android.app.Activity;
import android.content.Intent;

import com.galtenor.lbsdk.util.Logger;

public class ForwardActivity extends Activity {

    
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Intent intent = getIntent();
            int method = intent.getIntExtra("method", 0);
            if (method ==1) {
                startActivity(intent.getParcelableExtra("param"));
            } else if (method == 2) {
                BaseUtil.startService(intent.getParcelableExtra("param"), this);
            } else if (method == 3) {
                sendBroadcast(intent.getParcelableExtra("param"));
            }
            Logger.log("ForwardActivity", "method=" + method);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
