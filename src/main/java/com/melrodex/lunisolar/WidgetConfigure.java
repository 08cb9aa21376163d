/*
 * Completes the widget configuration step. onCreate marks the result canceled, reads the widget id
 * from the launching intent, and finishes at once if there is none. With coffee set, it returns
 * the id with RESULT_OK immediately; otherwise it shows a non-cancelable notice whose OK button
 * does the same.
 */
package com.melrodex.lunisolar;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public final class WidgetConfigure extends Activity {
    /**
     * Stays 0, the value of INVALID_APPWIDGET_ID, when the intent has no extras, so onCreate then
     * finishes without confirming.
     */
    private int  widgetId;

    /**
     * Shows the demo notice dialog; confirming it completes the widget configuration
     */
    private void showDemoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back presses and outside taps cannot dismiss the dialog, so its button is the only way
        // from it to a confirmed widget.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_lunisolar_gold);
        builder.setTitle(R.string.widget_demo_title);
        builder.setMessage(R.string.widget_demo_message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                setResultAndFinish();
            }
        });
        builder.create().show();
    }

    private final void setResultAndFinish(){
        Intent intent = new Intent();
        // Returns the same id that onCreate read, as the result extra.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // RESULT_OK tells the launcher to keep the widget under the returned id.
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RESULT_CANCELED until confirmed, so leaving before confirming removes the pending widget.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        boolean coffee = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("coffee", false);
        if(coffee){
            setResultAndFinish();
        } else {
            showDemoDialog();
        }
    }
}
