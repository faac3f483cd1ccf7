// Stand-in for the Play Store's purchase screen, started through the buy intent of the billing service
// stand-in (InAppBillingService): it shows nothing and ends at once with the outcome the service settled.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    static final String EXTRA_RESULT = "result", EXTRA_DATA = "data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getBundleExtra(EXTRA_DATA);
        setResult(getIntent().getIntExtra(EXTRA_RESULT, RESULT_CANCELED),
                data == null ? null : new Intent().putExtras(data));
        finish();
    }
}
