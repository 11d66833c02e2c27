package com.ixreno.qunchen.aquariumlamp.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ixreno.qunchen.aquariumlamp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Bluetooth switched off while a tank is open asks to switch it on again. In a class of its own:
 * the Bluetooth manager listens on the application of the test that first used it.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothOffTest extends LampScreens {

    @Test
    public void bluetoothSwitchedOffAsksToSwitchItOnAgain() {
        tank("T", 0);
        AquariumsActivity home = home();
        ((RecyclerView) home.findViewById(R.id.rv_content)).getChildAt(0).findViewById(R.id.ll_aquarium).performClick();
        Robolectric.buildActivity(DeviceListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle(0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());

        // as Android does when the user switches Bluetooth off
        adapter.disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.open_ble), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertFalse(adapter.isEnabled());
        dialog.findViewById(R.id.tv_sure).performClick();
        assertTrue(adapter.isEnabled());
    }
}
