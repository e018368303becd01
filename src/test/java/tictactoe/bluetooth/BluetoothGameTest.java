/*
 * Drives Bluetooth play end to end through a GameDriver started on the main menu, with Robolectric
 * shadows standing in for the adapter, the remote device and the sockets. Helpers open the menu or
 * the game screen, then reach into the screen's connection by reflection to find the listening
 * server socket and make the shadow peer connect to it. After that the test speaks for the peer by
 * writing to the socket's input feeder and reading the app's output sink. Each step waits through
 * driver.await rather than asserting at once, since the app's reactions arrive later. Each test
 * builds a fresh driver, which close tears down afterwards.
 */
package tictactoe.bluetooth;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.yahapps.tictactoeicefire.DeviceListActivity;
import com.yahapps.tictactoeicefire.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.Set;

import impl.GameDriver;

/**
 * Bluetooth play from the start activity; Robolectric's shadows stand in for the radio, and the
 * test plays the peer through the app's socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {
    /**
     * The default adapter is Robolectric's shadowed one, so tests can switch it on and off and set
     * its bonded devices.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The remote device that plays the peer: it connects to this device's server socket when this
     * device hosts, or is the device picked in the list when it joins.
     */
    private final BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:AA:BB");
    /**
     * Set by openTwoPlayerMenu, so every test reaches that helper, directly or through
     * openBluetoothGame, before close runs on it.
     */
    private GameDriver driver;

    @After
    public void close() {
        driver.close();
    }

    /**
     * Starts the app and taps the second main menu plate, at (400, 525), which leads to the
     * Bluetooth menu.
     */
    private BluetoothMenuScreen openTwoPlayerMenu() {
        driver = new GameDriver();
        driver.awaitScreen(MainMenuScreen.class);
        driver.tap(400, 525);
        return driver.awaitScreen(BluetoothMenuScreen.class);
    }

    private BluetoothGameScreen openBluetoothGame() {
        // Permissions, an enabled adapter and the peer's name are set first, so the Bluetooth
        // plate goes straight to the game screen with no permission dialog or enable request; the
        // name later shows in the connected toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE);
        shadowOf(adapter).setEnabled(true);
        shadowOf(peer).setName("Peer");
        openTwoPlayerMenu();
        // The same position on the Bluetooth menu opens the Bluetooth game.
        driver.tap(400, 525);
        return driver.awaitScreen(BluetoothGameScreen.class);
    }

    /**
     * getDeclaredField only finds fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The peer connects to the socket the screen listens on.
     */
    private BluetoothSocket peerConnects(BluetoothGameScreen screen) throws Exception {
        // The accept thread's serverSocket is only set once it has started listening, so the
        // helper polls until it is non-null before using it.
        Object acceptThread = field(field(screen, "connection"), "acceptThread");
        driver.await(() -> {
            try {
                return field(acceptThread, "serverSocket") != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        BluetoothServerSocket serverSocket = (BluetoothServerSocket) field(acceptThread, "serverSocket");
        // The shadow server socket hands the peer's connection to the app's accept and returns the
        // peer's end of the socket.
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(peer);
        // Local role 1 marks this device as the host once the connection is taken; a guest gets
        // role 2.
        driver.await(() -> screen.localRole == 1);
        return socket;
    }

    /**
     * The one-element array carries the found request out of the lambda, which can only capture
     * effectively final locals.
     */
    private ShadowActivity.IntentForResult nextRequest() {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        driver.await(() -> (request[0] = shadowOf(driver.activity).getNextStartedActivityForResult()) != null);
        return request[0];
    }

    private void awaitToast(int text) {
        // Resolves the string resource through the activity, then waits for that text.
        awaitToast(driver.activity.getString(text));
    }

    private void awaitToast(String text) {
        // Only the latest toast is compared, so the wait must see the expected text before another
        // toast replaces it.
        driver.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String received(BluetoothSocket socket) throws IOException {
        // The sink collects whatever the app writes to its end of the socket.
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        driver.await(() -> {
            try {
                return sink.available() > 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Reads every byte available at that moment, so two messages written before the read come
        // back joined in one string.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    /**
     * Sends the text as the peer and waits until the app has read it, so that texts do not run
     * together.
     */
    private void send(BluetoothSocket socket, String text) throws IOException {
        // Bytes written to the feeder become the app's input; the wait below ends once the app has
        // drained them.
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        driver.await(() -> {
            try {
                return socket.getInputStream().available() == 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void twoPlayerMenuChecksAdapterPermissionsAndEnabling() {
        // Without Bluetooth support the Bluetooth plate only shows a toast and the menu stays, so
        // back returns to the main menu.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openTwoPlayerMenu();
        driver.tap(400, 525);
        awaitToast(R.string.bt_not_available);
        driver.activity.onBackPressed();
        driver.awaitScreen(MainMenuScreen.class);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        driver.tap(400, 525);
        driver.awaitScreen(BluetoothMenuScreen.class);
        driver.tap(400, 525);
        // Without permissions the tap asks for all three with request code 2.
        nextRequest(); // the permission dialog
        ShadowActivity activity = shadowOf(driver.activity);
        assertEquals(2, activity.getLastRequestedPermission().requestCode);
        assertEquals(Set.of(BLUETOOTH_CONNECT, BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE),
                Set.of(activity.getLastRequestedPermission().requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE);
        // With permissions granted, each tap asks to enable the adapter with request code 3; the
        // cancelled result gives the not-enabled toast, and the OK result moves on to the game
        // screen.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            driver.tap(400, 525);
            ShadowActivity.IntentForResult request = nextRequest();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
            assertEquals(3, request.requestCode);
            activity.receiveResult(request.intent, result, null);
        }
        awaitToast(R.string.bt_not_enabled);
        driver.awaitScreen(BluetoothGameScreen.class);
    }

    @Test
    public void hostListensAsksToBeDiscoverableAndPlaysOne() throws Exception {
        BluetoothGameScreen screen = openBluetoothGame();
        // The waiting-for-connection image is drawn at the frame's top left, so a matching pixel
        // there shows the screen is listening.
        driver.await(() -> driver.frame().getPixel(50, 50) == Assets.waitingForConnection.bitmap.getPixel(50, 50));
        // The lower button asks to be discoverable, for 300 seconds.
        driver.tap(400, 925);
        Intent[] started = new Intent[1];
        driver.await(() -> (started[0] = shadowOf(driver.activity).getNextStartedActivity()) != null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, started[0].getAction());
        assertEquals(300, started[0].getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        peerConnects(screen);
        awaitToast(driver.activity.getString(R.string.connected_to) + " Peer");
        // Once connected, the small X icon is drawn at x 344, checked at its own pixel (40, 40):
        // the host plays X, player 1.
        driver.await(() -> driver.frame().getPixel(344 + 40, 40) == Assets.smallPlayerX.bitmap.getPixel(40, 40));
    }

    @Test
    public void guestPicksADeviceInThePickerAndPlaysTwo() {
        BluetoothGameScreen screen = openBluetoothGame();
        // The button at y 575 joins as a guest: it first needs fine location permission, then
        // opens the device picker with request code 1.
        driver.tap(400, 575);
        nextRequest(); // the permission dialog
        ShadowActivity activity = shadowOf(driver.activity);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, activity.getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        driver.tap(400, 575);
        ShadowActivity.IntentForResult request = nextRequest();
        assertEquals(1, request.requestCode);
        // An address that is not valid makes the connect attempt fail with the unable-to-connect
        // toast, and the button can be used again.
        activity.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "not an address"));
        awaitToast(R.string.unable_connect);

        driver.tap(400, 575);
        request = nextRequest();

        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Set.of(paired));
        // The picker lists the bonded device first and then the peer announced by the ACTION_FOUND
        // broadcast, so with two entries the peer is at position 1.
        ActivityController<DeviceListActivity> picker = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
        picker.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        driver.await(() -> picker.get().getListAdapter().getCount() == 2);
        ListView list = picker.get().getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        Intent result = shadowOf(picker.get()).getResultIntent();
        assertEquals(peer.getAddress(), result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        // The picker is taken through the rest of its lifecycle before its result goes to the game
        // activity.
        picker.pause().stop().destroy();

        activity.receiveResult(request.intent, Activity.RESULT_OK, result);
        // Role 2 marks this device as the guest.
        driver.await(() -> screen.localRole == 2);
        awaitToast(driver.activity.getString(R.string.connected_to) + " Peer");
    }

    @Test
    public void playSendsAndReceivesCellsAndRestartsBothBoardsTogether() throws Exception {
        BluetoothGameScreen screen = openBluetoothGame();
        BluetoothSocket socket = peerConnects(screen);
        // Text that is not a cell number comes first; the moves below still go through after it.
        send(socket, "not a cell");
        // player alternates 1, 2, 1, 2, 1 from i % 2 + 1: X, this device, plays 4, 3, 5 and O, the
        // peer, plays 0, 1, so X completes the middle row 3-4-5 on the fifth move.
        int[] moves = {4, 0, 3, 1, 5};
        for (int i = 0; i < moves.length; i++) {
            int cell = moves[i], player = i % 2 + 1;
            if (player == 1) {
                GameScreenTest.tapCell(driver, cell);
                // Each local move is sent as the cell number alone.
                assertEquals(String.valueOf(cell), received(socket));
            } else {
                // A tap on cell 8 during the peer's turn must place nothing, which the empty cell
                // 8 after the game confirms.
                GameScreenTest.tapCell(driver, 8); // the peer's turn: nothing is sent
                driver.tap(400, 1200); // a frame later, that tap has been handled
                send(socket, String.valueOf(cell));
            }
            // After each move the mark is in place and the turn has passed, since 3 - player swaps
            // 1 and 2.
            driver.await(() -> screen.board.cells[cell].state == player && screen.board.turn == 3 - player);
        }
        driver.await(() -> screen.state == BluetoothGameScreen.GameState.GameOver);
        assertEquals(0, screen.board.cells[8].state);
        assertEquals(1, screen.player1Wins);
        assertEquals(Set.of(3, 4, 5), screen.highlightCells);

        // This device asks; the peer agrees; the peer starts the next game.
        driver.tap(400, 1200);
        // A tap after game over sends "gameover?"; the peer's "restart" answer starts a new game
        // with player 2 to move.
        assertEquals("gameover?", received(socket));
        send(socket, "restart");
        driver.await(() -> screen.state == BluetoothGameScreen.GameState.Running);
        assertEquals(2, screen.board.turn);
        assertEquals(9, screen.board.emptyCells().length);

        // The peer wins, asks, and this device agrees.
        screen.board = GameScreenTest.board("OO_XX____", 2);
        send(socket, "2");
        driver.await(() -> screen.state == BluetoothGameScreen.GameState.GameOver);
        assertEquals(1, screen.player2Wins);
        send(socket, "gameover?");
        // When the peer asks, this device answers "restart" and starts the next game with player 1
        // to move.
        assertEquals("restart", received(socket));
        driver.await(() -> screen.state == BluetoothGameScreen.GameState.Running);
        assertEquals(1, screen.board.turn);
    }

    @Test
    public void lostConnectionBluetoothOffAndBackLeaveTheGame() throws Exception {
        BluetoothGameScreen first = openBluetoothGame();
        // Closing the feeder ends the app's input stream, which the screen reports as a lost
        // connection before returning to the Bluetooth menu.
        shadowOf(peerConnects(first)).getInputStreamFeeder().close();
        awaitToast(R.string.connection_lost);
        driver.awaitScreen(BluetoothMenuScreen.class);

        driver.tap(400, 525);
        BluetoothSocket socket = peerConnects(driver.awaitScreen(BluetoothGameScreen.class));
        // Leaving the game with back closes the socket.
        driver.activity.onBackPressed();
        driver.awaitScreen(BluetoothMenuScreen.class);
        assertFalse(socket.isConnected());

        driver.tap(400, 525);
        driver.awaitScreen(BluetoothGameScreen.class);
        // Turning the adapter off while the game screen is open sends the app back to the main
        // menu with the not-enabled toast.
        shadowOf(adapter).setEnabled(false);
        awaitToast(R.string.bt_not_enabled);
        driver.awaitScreen(MainMenuScreen.class);
    }
}
