/*
 * Turns the package installer's status broadcast into update notifications. A pending user action
 * becomes a notice that opens the system confirmation, success or abort stays silent, and any
 * other status, including a missing one read as -999, raises an update-failed notice. Once the
 * update is in, the replaced app posts its new version and brings back the check and the link.
 */
package uk.fennora.tipugpu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives the packageinstaller's verdict on an update we handed over. */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Notes.channels(context);
            Notes.updated(context, Updater.installedName(context));
            CheckJob.schedule(context);
            LinkService.start(context);
            return;
        }
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // NEW_TASK is needed because the confirmation is started from a notification,
                // outside any activity task.
                if (confirm != null) Notes.installNeedsTap(context, confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            case PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // Success, or the user said no: nothing to report.
            }
            // String.valueOf turns a missing message into the text "null".
            default -> Notes.updateFailed(context,
                    String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
        }
    }
}
