/*
 * Robolectric tests of LaunchActivity. Each test builds the activity and answers its permission
 * request by calling onRequestPermissionsResult directly. It then advances the main-looper clock
 * to see when the AquariumsActivity intent appears. next() skips started intents that have no
 * component, and answer() fills every result with one value; on a grant it also grants the
 * permissions to the shadow application, so later checks agree with the answer. The tests pin the
 * delay on both sides of 1.5 s, show that a denial still leads on, and show that destroying the
 * screen before the delay ends starts nothing.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.util.PermissionTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/** The launch screen asks for the permissions and opens the aquarium list 1.5 s after the answer. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Moves the looper clock forward so posted delayed tasks run without any real waiting.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next screen the activity started (the permission prompt of the system aside). */
    private static Intent next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Intents with no component are skipped. A null result means nothing further was started.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Android's answer to the pending permission request: every permission granted or denied. */
    private static ShadowActivity.PermissionsRequest answer(LaunchActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the launch screen asks for permissions", request);
        // One result for each requested permission, all the same value, so the arrays passed to
        // the callback have matching lengths.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application as well keeps later permission checks consistent
            // with the answer given.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    @Test
    public void launchOpensAquariumListAfterPermissionResult() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The first child of the content view is the splash layout, and its first child must show
        // the app name.
        ViewGroup splash = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.app_name), ((TextView) splash.getChildAt(0)).getText().toString());
        // Three seconds pass with no answer and nothing starts, so the delay only begins once the
        // permission result arrives.
        run(3000);
        assertNull("nothing opens before the permission answer", next(activity));

        ShadowActivity.PermissionsRequest request = answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(PermissionTool.RequestCode, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Nothing has started 1400 ms after the answer, but the list is open after 200 ms more, so
        // the delay ends between 1400 and 1600 ms.
        run(1400);
        assertNull(next(activity));
        run(200);
        Intent next = next(activity);
        assertEquals(AquariumsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // the list the launch leads to comes up
        assertFalse(Robolectric.buildActivity(AquariumsActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void deniedPermissionsStillLeadOnButLeavingEarlyOpensNothing() {
        LaunchActivity denied = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        answer(denied, PackageManager.PERMISSION_DENIED);
        // 1600 ms is past the delay, so a denial leads to the list just as a grant does.
        run(1600);
        assertEquals(AquariumsActivity.class.getName(),
                next(denied).getComponent().getClassName());

        ActivityController<LaunchActivity> left = Robolectric.buildActivity(LaunchActivity.class).setup();
        answer(left.get(), PackageManager.PERMISSION_GRANTED);
        run(500);
        // The screen is destroyed 500 ms into the delay. The 2000 ms that follow run past the
        // delay's end, yet no intent is started.
        left.pause().stop().destroy();
        run(2000);
        assertNull(next(left.get()));
    }
}
