/*
 * Lets the user pick a Bluetooth device and returns the picked device's address as the activity
 * result. The list first shows the bonded devices, then gains any device that discovery broadcasts
 * report while the picker is open. The addresses list and the adapter's rows grow together in add,
 * so a row's position indexes its address. onDestroy undoes the receiver and the discovery that
 * onCreate started.
 */
package com.yahapps.tictactoeicefire;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The device picker: lists the paired devices and those that discovery finds while it is open. A
 * pick finishes with the device's address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends ListActivity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * One entry per row of devices, in the same order; it also makes a device reported twice, such
     * as a bonded one that discovery finds again, show up only once.
     */
    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> devices;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Called for each ACTION_FOUND broadcast, the only action its filter admits.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            add(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so leaving by the back key before any pick reports a cancel.
        setResult(RESULT_CANCELED);
        devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(devices);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
            add(device);
        // Registered before discovery starts, so no found device is missed.
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        bluetoothAdapter.startDiscovery();
    }

    private void add(BluetoothDevice device) {
        if (addresses.contains(device.getAddress()))
            return;
        addresses.add(device.getAddress());
        devices.add(device.getName() + "\n" + device.getAddress());
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        bluetoothAdapter.cancelDiscovery();
        // position is the row's index, which equals the address's index because add appends to
        // both lists together.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }
}
