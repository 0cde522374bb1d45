// Stand-in for the store app's purchase screen, which a buy intent of the billing stand-in
// starts. Nothing can be paid here: the user can only leave it, and it ends cancelled with the
// store's USER_CANCELED code.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

public class PurchaseActivity extends Activity
{
	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		finish();
	}
}
