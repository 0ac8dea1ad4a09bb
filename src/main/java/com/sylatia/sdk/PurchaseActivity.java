/*
 * Reads the app name, package id, SDK key and theme from its intent, builds the dialog from them,
 * and ties the activity's end to the dialog's dismissal.
 */
package com.sylatia.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sylatia.sdk.presentation.PurchaseDialog;

/**
 * Hosts the purchase dialog that Sylatia.showPurchaseDialog asks for, and finishes with it.
 */
public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme arrives as a ThemeColor ordinal; 0 when the extra is missing.
        int themeColor = getIntent().getIntExtra("sylatia.themeColor", 0);
        Sylatia.ThemeColor[] colors = Sylatia.ThemeColor.values();
        // An out-of-range ordinal such as -1 or values().length falls back to GOLD instead of
        // throwing.
        PurchaseDialog dialog = new PurchaseDialog(this,
                getIntent().getStringExtra("sylatia.appName"),
                getIntent().getStringExtra("sylatia.packageId"),
                getIntent().getStringExtra("sylatia.sdkKey"),
                themeColor >= 0 && themeColor < colors.length ? colors[themeColor] : Sylatia.ThemeColor.GOLD);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
