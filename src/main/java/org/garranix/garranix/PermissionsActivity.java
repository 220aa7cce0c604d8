/*
 * Shows the consent layout and sends both buttons to one click handler. Either click stores the
 * answer in a static flag that other screens can read, starts StartActivity and then finishes, so
 * the consent screen does not stay on the back stack.
 */
package org.garranix.garranix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Asks whether ads may be personalised, keeps the answer in isPersonalized and moves on to
 * StartActivity.
 */
public class PermissionsActivity extends Activity implements View.OnClickListener
{
    static boolean isPersonalized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_activity);
        findViewById(R.id.consentYes).setOnClickListener(this);
        findViewById(R.id.consentNo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click other than consentYes, including consentNo, stores false.
        isPersonalized = v.getId() == R.id.consentYes;
        startActivity(new Intent(getApplicationContext(), StartActivity.class));
        finish();
    }
}
