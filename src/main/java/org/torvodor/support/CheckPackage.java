/*
 * Reports whether a package is installed. A successful getPackageInfo lookup counts as present,
 * and a NameNotFoundException counts as absent.
 */
package org.torvodor.support;

import android.content.Context;
import android.content.pm.PackageManager;

public class CheckPackage {

    public boolean isPackageInstalled(String packagename, Context context) {
        boolean found = true;

        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo(packagename, 1);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }
}
