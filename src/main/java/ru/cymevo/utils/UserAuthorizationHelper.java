package ru.cymevo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class UserAuthorizationHelper {

    /**
     * Runs the login of the network stored in GlobalContext: a new controller fragment, tagged
     * SOCIAL_NETWORK_TAG, in the given container, in place of one left from before.
     */
    public static void doActionWithRestoreAuthorization(FragmentActivity activity, int containerId, UserAuthorizationController.AuthorizationCompleteListener listener) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment old = fragmentManager.findFragmentByTag(UserAuthorizationController.TAG);
        if (null != old) {
            transaction.remove(old);
        }
        UserAuthorizationController controller = new UserAuthorizationController();
        controller.setListener(listener);
        transaction.add(containerId, controller, UserAuthorizationController.TAG).commitAllowingStateLoss();
    }

    /**
     * Shows the error's message to the user.
     */
    public static void processAuthorizationError(Throwable e, DialogInterface.OnClickListener onClose, Activity activity) {
        new AlertDialog.Builder(activity).setMessage(e.getMessage()).setPositiveButton(android.R.string.ok, onClose).show();
    }
}
