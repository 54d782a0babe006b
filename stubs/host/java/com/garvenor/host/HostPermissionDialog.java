// Stand-in for Android's runtime-permission dialog (the host's part; Robolectric shows none): the
// user's "grant" or "deny" answers the activity's pending request, and the permission is then held or not.
package com.garvenor.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public final class HostPermissionDialog {
    private HostPermissionDialog() {
    }

    /** Answers the oldest pending request of the activity, and prints the answer before the app hears it. */
    public static void answer(Dart dart, Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        if (request == null) {
            dart.print("? no permission request pending");
            return;
        }
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(names);
        }
        dart.print("permission " + String.join(",", names) + (grant ? " granted" : " denied"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
