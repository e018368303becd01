/*
 * Each test drives a fresh connection whose handler, on the main looper, turns state, written and
 * toast messages into strings in messages, and then compares the whole list. socket() creates the
 * socket that the tests expect the connection to use. awaitMessage waits up to ten seconds and
 * idles the main looper meanwhile, so the posted messages reach the handler.
 */
package tictactoe.bluetooth;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yahapps.tictactoeicefire.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import impl.GameDriver;

/**
 * The connection's error paths, seen through the messages it sends its handler.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
    private final List<String> messages = new ArrayList<>();
    private final BluetoothConnection connection = new BluetoothConnection(app, new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 4, the peer's name, is not recorded, so it never appears in the expected
            // lists.
            if (msg.what == 1)
                messages.add("state " + msg.arg1);
            else if (msg.what == 3)
                messages.add("written " + new String((byte[]) msg.obj));
            else if (msg.what == 5)
                messages.add(msg.getData().getString("toast"));
        }
    });

    private BluetoothSocket socket() throws IOException {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT);
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private void awaitMessage(String message) {
        GameDriver.await(() -> messages.contains(message), () -> "no " + message + " in " + messages);
    }

    @Test
    public void failedConnectSaysUnableToConnectAndListensAgain() throws IOException {
        socket().close(); // the peer is gone: connecting fails
        connection.connect(device, true);
        // state 1 is the last message of this path, so waiting for it means the whole sequence has
        // been recorded.
        awaitMessage("state 1");
        // state 2 comes from connect, then connectionFailed sends its toast and calls start, which
        // sends state 1.
        assertEquals(List.of("state 2", app.getString(R.string.unable_connect), "state 1"), messages);
        // Ends the listener that start opened.
        connection.stop();
    }

    @Test
    public void lostConnectionSaysSoAndEndsInStateNone() throws IOException {
        BluetoothSocket socket = socket();
        connection.connect(device, true);
        awaitMessage("state 3");
        // Ending the peer's input makes the read loop see end of stream and report the loss.
        shadowOf(socket).getInputStreamFeeder().close();
        awaitMessage("state 0");
        assertEquals(List.of("state 2", "state 3", app.getString(R.string.connection_lost), "state 0"), messages);
    }

    @Test
    public void writesGoOutOnlyWhileConnected() throws IOException {
        BluetoothSocket socket = socket();
        // Dropped because the state is still none, so no "written 1" message appears.
        connection.write("1".getBytes());
        connection.connect(device, true);
        awaitMessage("state 3");
        connection.write("7".getBytes());
        awaitMessage("written 7");
        connection.stop();
        // Also dropped, because stop has already set the state to none.
        connection.write("8".getBytes());
        awaitMessage("state 0");
        byte[] sent = new byte[8];
        // The sink holds only the one byte "7", although the array has room for eight.
        assertEquals("7", new String(sent, 0, shadowOf(socket).getOutputStreamSink().read(sent)));
        assertEquals(List.of("state 2", "state 3", "written 7", "state 0"), messages);
    }
}
