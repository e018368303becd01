/*
 * Keeps at most one listening thread, one dialling thread and one connected thread, all started
 * and cancelled under the object's lock, and reports each step to the handler. start listens and
 * connect dials. Whichever of the accept and connect threads gets a socket first calls connected,
 * which cancels the other and starts the read loop. Each worker thread checks under the lock that
 * it is still the one the fields hold before it acts, so a thread that was cancelled or replaced
 * meanwhile closes its socket or stays silent.
 */
package tictactoe.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.yahapps.tictactoeicefire.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The RFCOMM link to the other device: it listens for a peer or connects to one, then reads in a
 * loop. It tells the handler everything: 1 state in arg1 (0 none, 1 listening, 2 connecting, 3
 * connected), 2 bytes read (count in arg1, bytes in obj), 3 bytes written (obj), 4 the peer's
 * name (bundle "device_name"), 5 a toast (bundle "toast").
 */
public class BluetoothConnection {
    /**
     * Both devices must use this UUID: the listener registers it, and the dialler looks it up.
     */
    private static final UUID APP_UUID = UUID.fromString("0f587683-dca1-4aa2-ac76-cffcc42d7012");
    private static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3;

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state = STATE_NONE;
    /**
     * True when the peer connected to this device, false when this device connected to the peer.
     */
    public volatile boolean isHost;

    public BluetoothConnection(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Each change posts message 1, so the handler sees every transition in order.
     */
    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    private void send(int what, String key, String value) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Listens for a peer, dropping any connection or attempt.
     */
    public synchronized void start() {
        cancelConnecting();
        cancelConnected();
        // A listener that is already running is kept, so start after a failed dial does not reopen
        // the server socket.
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * Connects to the device; listening goes on until the connection is made.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // The accept thread is left running, so a peer may still connect in while this device
        // dials out.
        cancelConnecting();
        cancelConnected();
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, boolean host) {
        // The connect thread clears connectThread before it calls this, so this only closes a dial
        // that is still pending when a peer connected in.
        cancelConnecting();
        cancelListening();
        isHost = host;
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        // The peer's name goes out before state 3, so the handler already has it when it sees the
        // connected state.
        send(4, "device_name", device.getName());
        setState(STATE_CONNECTED);
    }

    /**
     * Sends the bytes to the peer; nothing happens unless connected.
     */
    public void write(byte[] bytes) {
        ConnectedThread thread;
        // The thread is fetched under the lock but written to outside it, so a slow socket write
        // never holds up start, stop or the worker threads' checks.
        synchronized (this) {
            if (state != STATE_CONNECTED)
                return;
            thread = connectedThread;
        }
        thread.write(bytes);
    }

    /**
     * Closes every socket and ends every thread.
     */
    public synchronized void stop() {
        cancelConnecting();
        cancelConnected();
        // Unlike start and connect, this also cancels listening, so no worker thread remains
        // afterwards.
        cancelListening();
        setState(STATE_NONE);
    }

    private void cancelConnecting() {
        if (connectThread != null) {
            connectThread.cancel();
            // Nulling the field makes the cancelled thread fail its identity check when it
            // finishes.
            connectThread = null;
        }
    }

    private void cancelConnected() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private void cancelListening() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        if (thread != connectThread)
            return; // stopped or replaced meanwhile
        connectThread = null;
        send(5, "toast", context.getString(R.string.unable_connect));
        // A failed dial falls back to listening, so state 1 follows the toast.
        start();
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        if (thread != connectedThread)
            return; // stopped or replaced meanwhile
        connectedThread = null;
        send(5, "toast", context.getString(R.string.connection_lost));
        // Unlike a failed dial, a lost connection does not restart listening.
        setState(STATE_NONE);
    }

    private static void close(Closeable closeable) {
        try {
            // Null is allowed here because cancel or a failed dial can run before a socket was
            // ever created.
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private class AcceptThread extends Thread {
        /**
         * Volatile because cancel closes it from another thread to unblock accept.
         */
        private volatile BluetoothServerSocket serverSocket;

        @Override
        public void run() {
            BluetoothSocket socket;
            try {
                serverSocket = adapter.listenUsingRfcommWithServiceRecord("TicTacToe", APP_UUID);
                // Blocks until a peer connects or cancel closes the server socket; each thread
                // accepts one peer at most.
                socket = serverSocket.accept();
            } catch (IOException e) {
                return; // closed by cancel(), or the radio is off
            }
            synchronized (BluetoothConnection.this) {
                // The socket is dropped if this listener was cancelled, or if a dial connected
                // while accept was returning.
                if (acceptThread == this && state != STATE_CONNECTED)
                    connected(socket, socket.getRemoteDevice(), true);
                else
                    close(socket);
            }
        }

        void cancel() {
            close(serverSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            // Stops any device discovery that is still running before the connection attempt.
            adapter.cancelDiscovery();
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(APP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(APP_UUID);
                socket.connect();
            } catch (IOException e) {
                close(socket);
                connectionFailed(this);
                return;
            }
            synchronized (BluetoothConnection.this) {
                // cancel may have run before socket was assigned and so closed nothing; this check
                // is what ends an attempt that was replaced.
                if (connectThread != this) {
                    close(socket);
                    return;
                }
                // Cleared first, so the cancelConnecting inside connected does not close this
                // socket.
                connectThread = null;
                connected(socket, device, false);
            }
        }

        void cancel() {
            close(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int count;
                // read returns -1 at end of stream, which ends the loop. The bytes are copied
                // because the next read refills buffer.
                while ((count = in.read(buffer)) >= 0)
                    handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
            } catch (IOException e) {
                // the connection broke
            }
            // Also reached after cancel closes the socket; connectionLost then finds the field
            // changed and sends nothing.
            connectionLost(this);
        }

        /**
         * Synchronized so that writes from different callers never interleave on the stream.
         */
        synchronized void write(byte[] bytes) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
                handler.obtainMessage(3, -1, -1, bytes).sendToTarget();
            } catch (IOException e) {
                // the read loop reports the lost connection
            }
        }

        void cancel() {
            close(socket);
        }
    }
}
