/*
 * Stand-in for the camera scanner's CaptureActivity: there is no camera here, so the code is typed
 * in and returned as the extra "scan_result" with RESULT_OK.
 */
package com.common.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    private EditText codeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        codeInput = new EditText(this);
        codeInput.setHint("输入扫描结果");
        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("scan_result", codeInput.getText().toString()));
                finish();
            }
        });
        content.addView(codeInput);
        content.addView(confirm);
        setContentView(content);
    }
}
