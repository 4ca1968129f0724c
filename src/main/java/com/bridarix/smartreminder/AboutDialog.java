/*
 * Builds a title-less dialog whose only content is a padded TextView showing the app name, a space
 * and the package's versionName; a touch outside the dialog closes it.
 */
package com.bridarix.smartreminder;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Window;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutDialog extends Dialog {

    public AboutDialog(Context context) {
        super(context);

        setCanceledOnTouchOutside(true);
        // Window features must be requested before content is added, so this has to come before
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Stays empty if the package lookup fails, so the text is then the app name followed by a
        // space.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView aboutText = new TextView(context);
        aboutText.setPadding(48, 48, 48, 48);
        aboutText.setText(context.getString(R.string.app_name) + " " + version);
        setContentView(aboutText);
    }
}
