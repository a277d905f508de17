/*
 * Runs an all-or-nothing permission flow for one activity. checkPermissions runs on every
 * onResume. When every permission is granted it runs onGranted; otherwise it shows the rationale
 * or asks the system. The activity must forward onRequestPermissionsResult here. For the matching
 * request code, that result runs the granted, rationale or denied callback, and after a refusal it
 * sets a flag that stops automatic prompting until onPause clears it. openAppSettings opens the
 * app's system details page.
 */
package is.dorrezo.savage.android.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class ActivityRequiredPermissionHelper {

    private final Activity mActivity;
    private final String[] mPermissions;
    private final int mRequestCode;
    private final Runnable mOnGranted;
    private final Runnable mShowRationale;
    private final Runnable mShowDenied;

    /**
     * Set after a refusal so the onResume that follows the system dialog does not re-prompt
     * straight away. It is cleared in onPause so that a later return to the activity checks again.
     */
    private boolean mAnyPermissionDenied = false;

    public ActivityRequiredPermissionHelper(Activity activity,
                                            String[] permissions,
                                            int requestCode,
                                            Runnable onGranted,
                                            Runnable showRationale,
                                            Runnable showDenied) {
        mActivity = activity;
        mPermissions = permissions;
        mRequestCode = requestCode;
        mOnGranted = onGranted;
        mShowRationale = showRationale;
        mShowDenied = showDenied;
    }

    public void onResume() {
        checkPermissions();
    }

    public void onPause() {
        mAnyPermissionDenied = false;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResult) {
        // Results for other request codes are ignored, so several helpers can share one activity
        // if their codes differ.
        if (mRequestCode == requestCode) {
            if (hasPermissionsGranted()) {
                // The permissions are re-read here rather than taken from grantResult, so all of
                // them must be granted.
                mOnGranted.run();
            } else if (hasPermissionsRationale()) {
                mShowRationale.run();
                mAnyPermissionDenied = true;
            } else {
                // Not granted and no rationale to show
                noPermissionsGranted();
                mAnyPermissionDenied = true;
            }
        }
    }

    public void checkPermissions() {
        if (hasPermissionsGranted()) {
            mOnGranted.run();
        } else {
            // Runs the rationale or requests the permission
            requestPermissionsRationale();
        }
    }

    public void requestSdkPermissions() {
        // The system answers later through the activity's onRequestPermissionsResult, which must
        // pass the call on to this helper.
        ActivityCompat.requestPermissions(mActivity, mPermissions, mRequestCode);
    }

    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
        // NEW_TASK is set because the settings screen is started as a separate task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    private boolean hasPermissionsGranted() {
        for (String permission : mPermissions) {
            // A single ungranted permission makes the result false, and an empty array returns
            // true.
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean hasPermissionsRationale() {
        for (String permission : mPermissions) {
            // One permission with a rationale pending is enough to return true.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                return true;
            }
        }
        return false;
    }

    // Shows the rationale or requests the permissions, unless a denial was already handled
    private void requestPermissionsRationale() {
        // After a refusal has been handled, nothing is shown or requested until onPause resets the
        // flag.
        if (mAnyPermissionDenied) {
            return;
        }
        if (hasPermissionsRationale()) {
            mShowRationale.run();
        } else {
            requestSdkPermissions();
        }
    }

    private void noPermissionsGranted() {
        mShowDenied.run();
    }

}
