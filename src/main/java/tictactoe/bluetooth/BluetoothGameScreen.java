/*
 * Runs a two-device tic-tac-toe match over a Bluetooth link. The constructor starts a looper
 * thread and waits for its handler, then gives that handler to a BluetoothConnection, so
 * connection state and data arrive as messages handled on that thread, which sets phase,
 * localRole, board and state. The game loop calls update and draw, which read those shared fields:
 * until phase is 3 they show and hit-test the connect and discover buttons, and from then on they
 * run the Running or GameOver state. A local tap never marks the board itself; it only writes the
 * cell index to the connection, and the board changes when the handler gets that index back as a
 * what 3 message or the peer's move as a what 2 message. After a game ends, taps send "gameover?"
 * and a peer that has also finished answers "restart", which both sides apply by swapping
 * firstPlayer and starting a new board.
 */
package tictactoe.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yahapps.tictactoeicefire.DeviceListActivity;
import com.yahapps.tictactoeicefire.R;

import framework.Game;
import framework.Graphics;
import framework.Input;
import framework.Screen;
import impl.ContextProvider;

import java.util.List;
import java.util.Set;

public class BluetoothGameScreen extends Screen {
    /**
     * Written by the handler thread and read by the render thread.
     */
    private volatile int phase = 0;
    /**
     * Default adapter, taken once in the constructor; update and draw query it every frame for its
     * enabled state and scan mode.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Built in the constructor with the handler thread's handler; its write carries the move and
     * restart strings, and it is stopped on pause, on back and when Bluetooth is turned off.
     */
    private BluetoothConnection connection = null;

    enum GameState {
        Running,
        Paused,
        GameOver
    }

    /**
     * 1 when this device is the connection's host and 2 otherwise, set by the handler when the
     * connection state becomes 3; this device may send a move only while board.turn equals it.
     */
    int localRole;
    /**
     * Volatile because the handler thread sets it to Running on a restart while the game loop sets
     * GameOver and reads it every frame.
     */
    volatile GameState state = GameState.Running;
    /**
     * Replaced by the handler thread on each restart, and its cells and turn are changed there
     * too, while update and draw read it on the game loop.
     */
    Board board;
    /**
     * Player who moves first in the current game; each restart flips it, so successive games start
     * with player 1, then 2, then 1.
     */
    int firstPlayer;
    /**
     * Grid geometry in screen pixels: a cell is 234 wide and each step from one cell to the next
     * is 234 + 33 = 267, so three cells and two lines fill 768 pixels.
     */
    int cellSize = 234, lineThickness = 33, gapSize = 33;
    Position cellPositions[];
    /**
     * Running score shown by drawScores; only updateGame raises them, once per finished game,
     * because it leaves the Running state in the same call.
     */
    int player1Wins, player2Wins, drawCount;
    /**
     * Cells of the winning line, filled from board.winningCells when a game ends; after a draw it
     * is the empty set, so drawWinningCells draws nothing.
     */
    Set<Integer> highlightCells;
    Paint textPaint;
    Paint centerTextPaint;

    /**
     * Its looper thread handles every connection message, so its handler must exist before the
     * connection is built.
     */
    BluetoothThread messageThread;

    public BluetoothGameScreen(Game game) {
        super(game);
        name = "BluetoothScreen";

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        messageThread = new BluetoothThread();
        messageThread.start(); //run message handler thread

        // Sleeps in 5 ms steps until run has created the handler; the handler field is volatile,
        // so this thread sees that write. An interrupt is only printed and the wait continues.
        while (messageThread.handler == null) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The connection reports its state changes, reads and writes by posting messages to this
        // handler.
        connection = new BluetoothConnection(ContextProvider.getContext(), messageThread.handler);
        connection.start();

        // The first game starts with player 1 to move, matching firstPlayer = 1.
        board = new Board(1);
        firstPlayer = 1;

        // Pixel positions of the nine cells, indexed 0 to 8 in rows of three, used both for
        // drawing marks and for hit-testing taps.
        cellPositions = new Position[9];
        initCells();

        player1Wins = 0;
        player2Wins = 0;
        drawCount = 0;

        Typeface font = Typeface.create("Helvetica", Typeface.BOLD);

        textPaint = new Paint();
        textPaint.setTypeface(font);
        textPaint.setTextSize(80);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.rgb(240, 130, 0));

        centerTextPaint = new Paint();
        centerTextPaint.setTypeface(font);
        centerTextPaint.setTextSize(80);
        centerTextPaint.setAntiAlias(true);
        centerTextPaint.setColor(Color.rgb(240, 130, 0));
        centerTextPaint.setTextAlign(Paint.Align.CENTER);

        // Right-to-left layouts right-align only the score text; centerTextPaint stays centered.
        if (ContextProvider.getContext().getResources().getString(R.string.languageFormat).equals("rtl"))
            textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Runs on every Running frame. If it is this device's turn, the first type 0 touch inside an
     * empty cell sends that cell's index as text, so a tap on the middle cell sends "4". The board
     * is not changed here; the handler applies the move when the index comes back. The result
     * checks then run on both devices after a move from either side.
     */
    private void updateGame(List<Input.TouchEvent> touches, float deltaTime) {
        try {
            if (board.turn == localRole) {
                int len = touches.size();
                touchLoop:
                for (int i = 0; i < len; i++) {
                    Input.TouchEvent event = touches.get(i);

                    if (event.type == 0) {
                        for (int j = 0; j < 9; j++) {
                            // The hit box is cellSize square at the cell's top-left, and occupied
                            // cells are skipped, so a tap on a mark sends nothing.
                            if (isInside(event, cellPositions[j].posX, cellPositions[j].posY, cellSize, cellSize) && (board.cells[j].state == 0)) {
                                connection.write(String.valueOf(j).getBytes());
                                // Leaves both loops, so at most one move is sent per frame.
                                break touchLoop;
                            }
                        }
                    }
                }
            }

            // Player 1 is checked before player 2, and both before isFull, so a win on the last
            // free cell counts as a win rather than a draw.
            if (board.hasWon(1)) {
                player1Wins++;

                // player1WinSound plays when the local player won and player2WinSound when the
                // peer won: with localRole 2, a player 2 win plays player1WinSound.
                if (localRole == 1)
                    Assets.player1WinSound.play(Assets.soundVolume);
                else
                    Assets.player2WinSound.play(Assets.soundVolume);

                // update checks state again after this returns and hands this frame's touches to
                // handleGameOver, where any tap would write "gameover?", so the input's touch list
                // is cleared first.
                game.getInput().getTouchEvents().clear();

                highlightCells = board.winningCells();

                state = GameState.GameOver;
            } else if (board.hasWon(2)) {
                player2Wins++;

                if (localRole == 1)
                    Assets.player2WinSound.play(Assets.soundVolume);
                else
                    Assets.player1WinSound.play(Assets.soundVolume);

                game.getInput().getTouchEvents().clear();

                highlightCells = board.winningCells();

                state = GameState.GameOver;
            } else if (board.isFull()) {
                drawCount++;
                Assets.drawSound.play(Assets.soundVolume);
                game.getInput().getTouchEvents().clear();
                // Still called on a draw so that highlightCells becomes an empty set instead of
                // keeping the previous game's winning line.
                highlightCells = board.winningCells();
                state = GameState.GameOver;
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Takes the address returned by DeviceListActivity and connects to it; getRemoteDevice throws
     * IllegalArgumentException for a malformed address, which is shown as a short toast.
     */
    private void connectToDevice(Intent data, boolean secure) {
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            connection.connect(device, secure);
        } catch (IllegalArgumentException e) {
            Toast.makeText(ContextProvider.getContext(), ContextProvider.getContext().getResources().getString(R.string.unable_connect), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws the finished board, dims all of it with a translucent black layer, then redraws the
     * winning marks above that layer so only that line stands out. The title is centered at x 384,
     * half of the 768-pixel width.
     */
    private void drawGameOver() {
        Graphics g = game.getGraphics();

        if (ContextProvider.getContext().getResources().getString(R.string.languageFormat).equals("rtl")) {
            drawScoresRtl(g);
            g.drawPixmap(Assets.smallPlayerX, 688, 880);
            g.drawPixmap(Assets.smallPlayerO, 688, 980);
        } else {
            drawScores(g);
            g.drawPixmap(Assets.smallPlayerX, 0, 880);
            g.drawPixmap(Assets.smallPlayerO, 0, 980);
        }

        try {
            drawGrid(g);
            drawMarks(g);
            g.drawARGB(155, 0, 0, 0);
            drawWinningCells(g);
            // The title is chosen with hasWon rather than turn, so a board with no winner falls
            // through to the draw message.
            if (board.hasWon(1)) {
                g.drawText(ContextProvider.getContext().getResources().getString(R.string.player1win), 384, 80, centerTextPaint);
            } else if (board.hasWon(2)) {
                g.drawText(ContextProvider.getContext().getResources().getString(R.string.player2win), 384, 80, centerTextPaint);
            } else {
                g.drawText(ContextProvider.getContext().getResources().getString(R.string.drawGameover), 384, 80, centerTextPaint);
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Labels at x 100 and counts at x 500, one row every 100 pixels starting at y 950.
     */
    private void drawScores(Graphics g) {
        g.drawText(ContextProvider.getContext().getResources().getString(R.string.player1), 100, 950, textPaint);
        g.drawText(String.valueOf(player1Wins), 500, 950, textPaint);

        g.drawText(ContextProvider.getContext().getResources().getString(R.string.player2), 100, 1050, textPaint);
        g.drawText(String.valueOf(player2Wins), 500, 1050, textPaint);

        g.drawText(ContextProvider.getContext().getResources().getString(R.string.draw), 100, 1150, textPaint);
        g.drawText(String.valueOf(drawCount), 500, 1150, textPaint);
    }

    private void drawPaused() {
        Graphics g = game.getGraphics();
        g.drawARGB(155, 0, 0, 0);
    }

    /**
     * Mirror of drawScores for right-to-left text: labels end at x 668 because textPaint is
     * right-aligned, and counts sit at x 320.
     */
    private void drawScoresRtl(Graphics g) {
        g.drawText(ContextProvider.getContext().getResources().getString(R.string.player1), 668, 950, textPaint);
        g.drawText(String.valueOf(player1Wins), 320, 950, textPaint);

        g.drawText(ContextProvider.getContext().getResources().getString(R.string.player2), 668, 1050, textPaint);
        g.drawText(String.valueOf(player2Wins), 320, 1050, textPaint);

        g.drawText(ContextProvider.getContext().getResources().getString(R.string.draw), 668, 1150, textPaint);
        g.drawText(String.valueOf(drawCount), 320, 1150, textPaint);
    }

    /**
     * Draws the scores, grid and marks, plus an X or O icon at the top center that shows whose
     * turn it is.
     */
    private void drawRunning() {
        Graphics g = game.getGraphics();

        if (ContextProvider.getContext().getResources().getString(R.string.languageFormat).equals("rtl")) {
            drawScoresRtl(g);
            g.drawPixmap(Assets.smallPlayerX, 688, 880);
            g.drawPixmap(Assets.smallPlayerO, 688, 980);
        } else {
            drawScores(g);
            g.drawPixmap(Assets.smallPlayerX, 0, 880);
            g.drawPixmap(Assets.smallPlayerO, 0, 980);
        }

        g.drawPixmap((board.turn == 1) ? Assets.smallPlayerX : Assets.smallPlayerO, 344, 0);

        drawGrid(g);
        drawMarks(g);
    }

    /**
     * Asks the system for 300 seconds of discoverability only when the adapter is not already
     * connectable and discoverable; draw hides the button in that case too.
     */
    private void requestDiscoverable() {
        if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            ContextProvider.getContext().startActivity(discoverableIntent);
        }
    }

    /**
     * On API 23 and later, if fine location is not granted, it asks for it and returns false, so
     * this tap does not open the device list and a later tap checks again. Both casts need the
     * Game to be an Activity.
     */
    private boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission((Context) game, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions((Activity) game,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);

            return false;
        } else
            return true;
    }

    @Override
    public void goBack() {
        // Stops the connection, then ends the handler thread's looper; quitSafely still delivers
        // messages that are already due, so the thread ends after handling them.
        connection.stop();
        messageThread.handler.getLooper().quitSafely();
        game.setScreen(new BluetoothMenuScreen(game));
    }

    /**
     * Stops the connection but leaves the handler thread running, unlike goBack.
     */
    @Override
    public void onPause() {
        if (connection != null)
            connection.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the device list started in update; only a confirmed pick
        // connects, and always in secure mode.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            connectToDevice(data, true);
    }

    @Override
    public void draw(float deltaTime) {
        Graphics g = game.getGraphics();

        // Falls back to a solid light blue fill when no background image is loaded.
        if (Assets.background != null)
            g.drawPixmap(Assets.background, 0, 0);
        else
            g.drawARGB(255, 182, 200, 240);

        if (phase == 3) {
            if (state == GameState.Running)
                drawRunning();
            if (state == GameState.Paused)
                drawPaused();
            if (state == GameState.GameOver)
                drawGameOver();
        } else {
            // Phase 1 adds the waiting image behind the buttons. The connect button is always
            // drawn and the discover button only while the device is not discoverable, at the same
            // 400 by 250 boxes that update hit-tests.
            if (phase == 1)
                g.drawPixmap(Assets.waitingForConnection, 0, 0);

            g.drawPixmap(Assets.menuButton, 200, 450);
            g.drawPixmap(Assets.connect, 200, 450);

            if (!(bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)) {
                g.drawPixmap(Assets.menuButton, 200, 800);
                g.drawPixmap(Assets.discoverMe, 200, 800);
            }
        }
    }

    private void handlePaused(List<Input.TouchEvent> touchEvents) {

    }

    /**
     * Each type 0 tap writes "gameover?"; the peer answers "restart" only if its own state is also
     * GameOver, so a new game starts only after both devices have finished.
     */
    private void handleGameOver(List<Input.TouchEvent> touchEvents) {
        int len = touchEvents.size();
        for (int i = 0; i < len; i++) {
            Input.TouchEvent event = touchEvents.get(i);
            if (event.type == 0) {
                connection.write("gameover?".getBytes());
            }
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    /**
     * Each frame first checks that Bluetooth is still on; if it is off, this posts a what 5 toast
     * message to the handler thread, stops the connection and returns to the main menu before any
     * game logic runs.
     */
    @Override
    public void update(float deltaTime) {
        List<Input.TouchEvent> touchEvents = game.getInput().getTouchEvents();

        if (!bluetoothAdapter.isEnabled()) {
            Message msg = messageThread.handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("toast", ContextProvider.getContext().getResources().getString(R.string.bt_not_enabled));
            msg.setData(bundle);
            messageThread.handler.sendMessage(msg);

            onPause();
            game.setScreen(new MainMenuScreen(game));
            return;
        }

        // The three state checks are separate ifs, so a game that ends inside updateGame is passed
        // to handleGameOver in the same frame.
        if (phase == 3) {
            if (state == GameState.Running)
                updateGame(touchEvents, deltaTime);
            if (state == GameState.Paused)
                handlePaused(touchEvents);
            if (state == GameState.GameOver)
                handleGameOver(touchEvents);
        } else {
            try {
                int len = touchEvents.size();
                for (int i = 0; i < len; i++) {
                    Input.TouchEvent event = touchEvents.get(i);
                    if (event.type == 0) {
                        // Connect button; with isInside this accepts x from 201 to 598 and y from
                        // 451 to 698.
                        if ((isInside(event, 200, 450, 400, 250))) {
                            if (checkLocationPermission()) {
                                // Request code 1 is the one onActivityResult checks for.
                                Intent serverIntent = new Intent(ContextProvider.getContext(), DeviceListActivity.class);
                                ((Activity) ContextProvider.getContext()).startActivityForResult(serverIntent, 1);
                            }
                        } else if ((isInside(event, 200, 800, 400, 250))) {
                            requestDiscoverable();
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * The comparisons are strict and trimmed by one, so the edges are excluded: for left 200 and
     * width 400, x must be above 200 and below 599.
     */
    private boolean isInside(Input.TouchEvent event, int boxLeft, int boxTop, int boxWidth, int boxHeight) {
        return event.x > boxLeft && event.x < boxLeft + boxWidth - 1
                && event.y > boxTop && event.y < boxTop + boxHeight - 1;
    }

    /**
     * Two horizontal and two vertical 33-pixel bars fill the gaps between cells: y 334 is 100 +
     * 234 and y 601 is 367 + 234, and x 234 and x 501 follow the same steps.
     */
    private void drawGrid(Graphics g) {
        g.drawRect(0, 334, 768, 33, Color.DKGRAY);
        g.drawRect(0, 601, 768, 33, Color.DKGRAY);
        g.drawRect(234, 100, 33, 768, Color.DKGRAY);
        g.drawRect(501, 100, 33, 768, Color.DKGRAY);
    }

    /**
     * State 1 draws X and state 2 draws O at the cell's top-left corner; blank cells draw nothing.
     */
    private void drawMarks(Graphics g) {
        for (int i = 0; i < 9; i++) {
            switch (board.cells[i].state) {
                case 1:
                    g.drawPixmap(Assets.playerX, cellPositions[i].posX, cellPositions[i].posY);
                    break;
                case 2:
                    g.drawPixmap(Assets.playerO, cellPositions[i].posX, cellPositions[i].posY);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * highlightCells must already be set; updateGame fills it in the same step that sets GameOver.
     */
    private void drawWinningCells(Graphics g) {
        // The turn has already passed to the loser, so turn 1 means player 2 won and their mark is
        // redrawn over the winning cells.
        if (board.turn == 1) {

            for (int i : highlightCells) {
                g.drawPixmap(Assets.playerO, cellPositions[i].posX, cellPositions[i].posY);
            }
        } else {
            for (int i : highlightCells) {
                g.drawPixmap(Assets.playerX, cellPositions[i].posX, cellPositions[i].posY);
            }
        }
    }

    /**
     * Lays out the cells row by row, each step adding cellSize plus the 33-pixel gap: columns at x
     * 0, 267 and 534, rows at y 100, 367 and 634, so cell 4 sits at (267, 367).
     */
    public void initCells() {
        for (int i = 0; i < 9; i++) {
            cellPositions[i] = new Position();
        }

        cellPositions[0].posX = 0;
        cellPositions[0].posY = 100;

        cellPositions[1].posX = cellPositions[0].posX + cellSize + gapSize;
        cellPositions[1].posY = cellPositions[0].posY;

        cellPositions[2].posX = cellPositions[1].posX + cellSize + gapSize;
        cellPositions[2].posY = cellPositions[0].posY;


        cellPositions[3].posX = 0;
        cellPositions[3].posY = cellPositions[0].posY + cellSize + lineThickness;

        cellPositions[4].posX = cellPositions[3].posX + cellSize + gapSize;
        cellPositions[4].posY = cellPositions[3].posY;

        cellPositions[5].posX = cellPositions[4].posX + cellSize + gapSize;
        cellPositions[5].posY = cellPositions[3].posY;


        cellPositions[6].posX = 0;
        cellPositions[6].posY = cellPositions[3].posY + cellSize + lineThickness;

        cellPositions[7].posX = cellPositions[6].posX + cellSize + gapSize;
        cellPositions[7].posY = cellPositions[6].posY;

        cellPositions[8].posX = cellPositions[7].posX + cellSize + gapSize;
        cellPositions[8].posY = cellPositions[6].posY;
    }


    /**
     * Thread with its own Looper; the volatile handler is created before the loop starts, and it
     * is the field the constructor waits for.
     */
    class BluetoothThread extends Thread {
        public volatile MessageHandler handler;

        @Override
        public void run() {
            Looper.prepare();

            handler = new MessageHandler();

            Looper.loop();
        }

        /**
         * Runs on the BluetoothThread, not on the game loop, so every field it changes is shared
         * with update and draw.
         */
        class MessageHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: // connection state, in arg1
                        switch (msg.arg1) {
                            case 3:
                                // localRole is written before phase becomes 3; because phase is
                                // volatile, a game loop that reads 3 also sees the role.
                                if (connection.isHost)
                                    localRole = 1;
                                else
                                    localRole = 2;
                                phase = 3;
                                break;
                            case 2:
                                phase = 2;
                                break;
                            case 1:
                                phase = 1;
                                break;
                            case 0:
                                phase = 0;
                                break;
                            default:
                                break;
                        }
                        break;

                    // A what 3 message carries bytes this device wrote. This device's own moves
                    // are applied here only while board.turn equals localRole, so a sent tap takes
                    // effect once it is handed back.
                    case 3: // outgoing message
                        byte[] writeBuf = (byte[]) msg.obj;
                        String writeMessage = new String(writeBuf);

                        // Only the device that answered "gameover?" writes "restart", and it
                        // applies the reset here; the peer applies it on receipt in the what 2
                        // branch, so each side flips firstPlayer once.
                        if (writeMessage.equals("restart")) {
                            try {
                                firstPlayer = (firstPlayer == 1) ? 2 : 1;
                                board = new Board(firstPlayer);

                                state = GameState.Running;
                            } catch (NullPointerException e) {
                                break;
                            }
                        } else {
                            try {
                                int tempInt = Integer.parseInt(writeMessage);

                                // Out-of-range numbers, and a second move sent before the first
                                // one's echo, are ignored. Anything that is not a number is also
                                // dropped by the catch below.
                                if (tempInt >= 0 && tempInt < 9 && board.turn == localRole) {
                                    // The mark comes from board.turn, not from who sent the index,
                                    // and the turn then passes to the other player.
                                    if (board.turn == 1) {
                                        board.cells[tempInt].state = 1;
                                        board.turn = 2;
                                    } else {
                                        board.cells[tempInt].state = 2;
                                        board.turn = 1;
                                    }

                                    Assets.placeSound.play(Assets.soundVolume);
                                }
                            } catch (NumberFormatException e) {
                                break;
                            }
                        }

                        break;

                    case 2: // incoming message, length in arg1
                        byte[] readBuf = (byte[]) msg.obj;
                        // Only the first arg1 bytes hold the message, so the rest of the buffer is
                        // ignored.
                        String readMessage = new String(readBuf, 0, msg.arg1);

                        // Answers a peer's restart request only when this side has also reached
                        // GameOver; otherwise the request is dropped and the peer has to tap
                        // again.
                        if (readMessage.equals("gameover?")) {
                            if (state == GameState.GameOver) {
                                connection.write("restart".getBytes());
                            }
                        } else if (readMessage.equals("restart")) {
                            try {
                                firstPlayer = (firstPlayer == 1) ? 2 : 1;
                                board = new Board(firstPlayer);

                                state = GameState.Running;
                            } catch (NullPointerException e) {
                                break;
                            }
                        } else {
                            try {
                                int tempInt = Integer.parseInt(readMessage);

                                // Accepts a number only while it is the peer's turn, so a peer
                                // move that arrives out of turn is dropped.
                                if (tempInt >= 0 && tempInt < 9 && board.turn != localRole) {
                                    if (board.turn == 1) {
                                        board.cells[tempInt].state = 1;
                                        board.turn = 2;
                                    } else {
                                        board.cells[tempInt].state = 2;
                                        board.turn = 1;
                                    }

                                    Assets.placeSound.play(Assets.soundVolume);
                                }
                            } catch (NumberFormatException e) {
                                break;
                            }
                        }

                        break;

                    // Shows the connected device's name, taken from the message bundle.
                    case 4:
                        String connectedName = msg.getData().getString("device_name");

                        Toast.makeText(ContextProvider.getContext(), ContextProvider.getContext().getResources().getString(R.string.connected_to)
                                + " " + connectedName, Toast.LENGTH_SHORT).show();

                        break;

                    // Shows the toast text from the bundle; when that text is the connection-lost
                    // string, the screen also returns to the Bluetooth menu.
                    case 5:
                        if (msg.getData().getString("toast").equals(ContextProvider.getContext().getResources().getString(R.string.connection_lost)))
                            game.setScreen(new BluetoothMenuScreen(game));

                        Toast.makeText(ContextProvider.getContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();

                        break;
                }
            }
        }
    }
}
