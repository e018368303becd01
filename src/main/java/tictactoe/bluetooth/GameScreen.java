/*
 * Runs one tic-tac-toe match on a 768-pixel-wide layout, either two players sharing the device or
 * one player against a minimax opponent that plays as player 2. update() dispatches on GameState:
 * while Running, a touch places a mark, or player 2's AI turn is handed to a worker thread, and
 * then Board is checked for a win or draw. A tap in GameOver starts a new Board with the other
 * player moving first. draw() follows the same state and places cell pixmaps at the positions
 * built by initCells. Win and draw counters are fields of this screen, so they accumulate across
 * rounds until the screen is replaced.
 */
package tictactoe.bluetooth;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.yahapps.tictactoeicefire.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import app.App;
import framework.Game;
import framework.Graphics;
import framework.Input;
import framework.Screen;

public class GameScreen extends Screen {

    enum GameState {
        Running,
        Paused,
        GameOver
    }

    /**
     * Only pause() and resume() switch between Running and Paused. GameOver is entered in
     * handleRunningTouch and left in handleGameOverTouch.
     */
    GameState state = GameState.Running;
    /**
     * Cell edge in pixels. With the 33-pixel gap the column pitch is 234 + 33 = 267, which puts
     * columns at x = 0, 267 and 534, matching the grid bars at x = 234 and 501.
     */
    int cellSize = 234;
    int lineWidth = 33;
    int gapWidth = 33;
    /**
     * Screen positions of the nine cells, indexed like board.cells row by row from the top left;
     * filled by initCells.
     */
    Position[] cells;
    Board board;
    /**
     * Set only when a round ends, from board.winningCells(), and read by drawWinningMarks.
     */
    Set<Integer> winningCells;
    /**
     * Player who moves first in the current round; it is flipped on each restart, so rounds
     * alternate.
     */
    int firstPlayer;
    int playerCount;
    int player1Wins;
    int player2Wins;
    int draws;
    Paint labelPaint;
    Paint resultPaint;
    /**
     * True while a worker has been started for the current AI turn, which stops update() from
     * starting another one each frame.
     */
    private boolean aiStarted;
    /**
     * Written by the AI worker thread after it queues its move, and read by update() before it
     * polls the queue.
     */
    private volatile boolean aiMoveReady;
    /**
     * Carries the AI's chosen cell from the worker thread to update(). Because a new worker starts
     * only after the previous move is polled, it holds at most one move.
     */
    private final Queue<Integer> pendingMoves = new LinkedList<>();

    public GameScreen(Game game, int players) {
        super(game);
        // Every new screen starts with player 1 (X); the first restart gives player 2 the opening
        // move.
        board = new Board(1);
        firstPlayer = 1;
        cells = new Position[9];
        initCells();

        playerCount = players;
        player1Wins = 0;
        player2Wins = 0;
        draws = 0;
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        labelPaint = new Paint();
        labelPaint.setTypeface(tf);
        labelPaint.setTextSize(80);
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.rgb(240, 130, 0));
        resultPaint = new Paint();
        resultPaint.setTypeface(tf);
        resultPaint.setTextSize(80);
        resultPaint.setAntiAlias(true);
        resultPaint.setColor(Color.rgb(240, 130, 0));
        resultPaint.setTextAlign(Paint.Align.CENTER);
        // Right-to-left locales right-align the score labels, so in drawRightScores the text drawn
        // at x = 668 ends there and extends leftward.
        if (App.getContext().getResources().getString(R.string.languageFormat).equals("rtl")) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
        }
    }

    private void drawGameOver() {
        Graphics g = game.getGraphics();
        if (App.getContext().getResources().getString(R.string.languageFormat).equals("rtl")) {
            drawRightScores(g);
            g.drawPixmap(Assets.smallPlayerX, 688, 880);
            g.drawPixmap(Assets.smallPlayerO, 688, 980);
        } else {
            drawLeftScores(g);
            g.drawPixmap(Assets.smallPlayerX, 0, 880);
            g.drawPixmap(Assets.smallPlayerO, 0, 980);
        }
        drawGrid(g);
        drawMarks(g);
        // Dims everything drawn so far; drawWinningMarks then repaints only the winning cells
        // above the dimming so they stand out.
        g.drawARGB(155, 0, 0, 0);
        drawWinningMarks(g);
        // With neither player winning, the round ended on a full board, so the draw message is
        // shown.
        if (board.hasWon(1)) {
            g.drawText(App.getContext().getResources().getString(R.string.player1win), 384, 80, resultPaint);
        } else if (board.hasWon(2)) {
            g.drawText(App.getContext().getResources().getString(R.string.player2win), 384, 80, resultPaint);
        } else {
            g.drawText(App.getContext().getResources().getString(R.string.drawGameover), 384, 80, resultPaint);
        }
    }

    private void drawLeftScores(Graphics g) {
        g.drawText(App.getContext().getResources().getString(R.string.player1), 100, 950, labelPaint);
        g.drawText(String.valueOf(player1Wins), 500, 950, labelPaint);
        g.drawText(App.getContext().getResources().getString(R.string.player2), 100, 1050, labelPaint);
        g.drawText(String.valueOf(player2Wins), 500, 1050, labelPaint);
        g.drawText(App.getContext().getResources().getString(R.string.draw), 100, 1150, labelPaint);
        g.drawText(String.valueOf(draws), 500, 1150, labelPaint);
    }

    private void drawPausedOverlay() {
        Graphics g = game.getGraphics();
        g.drawARGB(155, 0, 0, 0);
    }

    private void drawRightScores(Graphics g) {
        g.drawText(App.getContext().getResources().getString(R.string.player1), 668, 950, labelPaint);
        g.drawText(String.valueOf(player1Wins), 320, 950, labelPaint);
        g.drawText(App.getContext().getResources().getString(R.string.player2), 668, 1050, labelPaint);
        g.drawText(String.valueOf(player2Wins), 320, 1050, labelPaint);
        g.drawText(App.getContext().getResources().getString(R.string.draw), 668, 1150, labelPaint);
        g.drawText(String.valueOf(draws), 320, 1150, labelPaint);
    }

    private void drawRunning() {
        Graphics g = game.getGraphics();
        if (App.getContext().getResources().getString(R.string.languageFormat).equals("rtl")) {
            drawRightScores(g);
            g.drawPixmap(Assets.smallPlayerX, 688, 880);
            g.drawPixmap(Assets.smallPlayerO, 688, 980);
        } else {
            drawLeftScores(g);
            g.drawPixmap(Assets.smallPlayerX, 0, 880);
            g.drawPixmap(Assets.smallPlayerO, 0, 980);
        }
        // Shows whose turn it is, centred above the grid.
        g.drawPixmap(board.turn == 1 ? Assets.smallPlayerX : Assets.smallPlayerO, 344, 0);
        drawGrid(g);
        drawMarks(g);
    }

    private boolean isTouchInside(Input.TouchEvent touchEvent, int x, int y, int width, int height) {
        return touchEvent.x > x && touchEvent.x < x + width - 1 && touchEvent.y > y && touchEvent.y < y + height - 1;
    }

    /**
     * Two horizontal and two vertical 33-pixel bars. y = 334 is 100 + 234 and y = 601 is 334 + 33
     * + 234, the gaps between cell rows.
     */
    private void drawGrid(Graphics g) {
        g.drawRect(0, 334, 768, 33, Color.DKGRAY);
        g.drawRect(0, 601, 768, 33, Color.DKGRAY);
        g.drawRect(234, 100, 33, 768, Color.DKGRAY);
        g.drawRect(501, 100, 33, 768, Color.DKGRAY);
    }

    /**
     * State 1 draws X, and any other non-zero state draws O.
     */
    private void drawMarks(Graphics g) {
        for (int i = 0; i < 9; i++) {
            if (board.cells[i].state != 0) {
                if (board.cells[i].state == 1) {
                    g.drawPixmap(Assets.playerX, cells[i].posX, cells[i].posY);
                } else {
                    g.drawPixmap(Assets.playerO, cells[i].posX, cells[i].posY);
                }
            }
        }
    }

    @Override
    public void goBack() {
        // Two-player rounds are opened from BluetoothMenuScreen and one-player rounds from
        // MainMenuScreen, so back returns to the menu that opened this screen.
        if (playerCount == 2) {
            game.setScreen(new BluetoothMenuScreen(game));
        } else {
            game.setScreen(new MainMenuScreen(game));
        }
    }

    private void drawWinningMarks(Graphics g) {
        // The turn has already been flipped after the last move, so turn 1 means player 2 (O) made
        // the final move, and O marks are redrawn on the winning cells.
        if (board.turn == 1) {
            for (int i : winningCells) {
                g.drawPixmap(Assets.playerO, cells[i].posX, cells[i].posY);
            }
        } else {
            for (int i : winningCells) {
                g.drawPixmap(Assets.playerX, cells[i].posX, cells[i].posY);
            }
        }
    }

    private void handleGameOverTouch(List<Input.TouchEvent> touchEvents) {
        int len = touchEvents.size();

        for (int i = 0; i < len; i++) {
            Input.TouchEvent event = touchEvents.get(i);
            if (event.type == 0) {
                // Any type-0 touch starts a fresh round with the other player first; the counters
                // are kept.
                if (firstPlayer == 1) firstPlayer = 2;
                else firstPlayer = 1;
                board = new Board(firstPlayer);
                state = GameState.Running;
            }
        }
    }

    private void handlePausedTouch(List<Input.TouchEvent> touchEvents) {
    }

    private void handleRunningTouch(List<Input.TouchEvent> touchEvents, float delta) {

        // Touches are read in two-player mode, or on player 1's turn against the AI. Player 2's
        // turn in one-player mode goes to the worker thread instead.
        if (playerCount == 2 || board.turn == 1) {
            int len = touchEvents.size();
            for (int i = 0; i < len; i++) {
                Input.TouchEvent event = touchEvents.get(i);
                if (event.type == 0) {
                    int t = 0;
                    // Finds the first cell that contains the touch and is still empty. t reaches 9
                    // for a touch on a grid line, the margin or an occupied cell, and that event
                    // is ignored.
                    while (t < 9 && !(isTouchInside(event, cells[t].posX, cells[t].posY, cellSize, cellSize) && board.cells[t].state == 0))
                        t++;

                    if (t < 9) {

                        // The placed mark matches the player whose turn it was, and the turn
                        // passes to the other player.
                        if (board.turn == 1) {
                            board.turn = 2;
                            Assets.placeSound.play(Assets.soundVolume);
                            board.cells[t].state = 1;
                        } else {
                            board.turn = 1;
                            Assets.placeSound.play(Assets.soundVolume);
                            board.cells[t].state = 2;
                        }
                        // Limits each update to one mark, so several queued taps cannot place
                        // several marks in a single frame.
                        break; // only one-move
                    }
                }
            }
        } else if (playerCount == 1 && board.turn == 2) {
            // On the first frame of the AI turn, the search is started off the UI thread and
            // nothing else happens; later frames check aiMoveReady.
            if (!aiStarted) {
                aiStarted = true;
                // compute the AI move off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        computeAiMove();
                    }
                }).start();
            } else if (aiMoveReady) {
                Integer moveIndex = pendingMoves.poll();
                if (moveIndex != null) {
                    // Taps made while the AI was thinking are discarded so they are not read as
                    // player 1's next move.
                    game.getInput().getTouchEvents().clear(); //to clear touch buffer
                    board.cells[moveIndex].state = 2;
                    Assets.placeSound.play(Assets.soundVolume);
                    board.turn = 1;
                    // Both flags are cleared together so the next AI turn starts a new worker.
                    aiStarted = false;
                    aiMoveReady = false;
                }
            }
        }

        // Runs after every frame of a running round. With no winner and free cells left, it
        // returns early and the round stays Running.
        if (board.hasWon(1)) {
            player1Wins++;
            Assets.player1WinSound.play(Assets.soundVolume);
        } else if (board.hasWon(2)) {
            player2Wins++;
            Assets.player2WinSound.play(Assets.soundVolume);
        } else if (!board.isFull()) return;
        else {
            draws++;
            Assets.drawSound.play(Assets.soundVolume);
        }
        // Drops this frame's touches so they are not also read as a restart tap.
        game.getInput().getTouchEvents().clear(); //to clear touch buffer
        winningCells = board.winningCells();
        state = GameState.GameOver;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void draw(float deltaTime) {
        Graphics g = game.getGraphics();
        if (Assets.background != null) {
            g.drawPixmap(Assets.background, 0, 0);
        } else {
            g.drawARGB(255, 182, 200, 240);
        }
        if (state == GameState.Running)
            drawRunning();
        if (state == GameState.Paused)
            drawPausedOverlay();
        if (state == GameState.GameOver)
            drawGameOver();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void pause() {
        // Only a running round pauses; a finished round stays in GameOver.
        if (state == GameState.Running)
            state = GameState.Paused;
    }

    @Override
    public void resume() {
        if (state == GameState.Paused)
            state = GameState.Running;
    }

    @Override
    public void update(float deltaTime) {
        List<Input.TouchEvent> touchEvents = game.getInput().getTouchEvents();
        // The three checks run in sequence, so a state set by one handler is seen by the checks
        // after it in the same call.
        if (state == GameState.Running)
            handleRunningTouch(touchEvents, deltaTime);
        if (state == GameState.Paused)
            handlePausedTouch(touchEvents);
        if (state == GameState.GameOver)
            handleGameOverTouch(touchEvents);
    }

    /**
     * Alpha-beta search over Board copies made by withMove. It returns board.score() at depth 0 or
     * on a finished board. The maximizing side keeps the largest child score and the other side
     * the smallest, and a node stops scanning its moves once beta <= alpha, because that branch
     * can no longer change the parent's choice.
     */
    public int minimax(Board board, int depth, int alpha, int beta, boolean maximizingPlayer) {

        if (depth == 0 || board.hasWon(1) || board.hasWon(2) || board.isFull()) {
            return board.score();
        }

        if (maximizingPlayer) {
            int maxEval = -Integer.MAX_VALUE;
            for (Integer move : board.emptyCells()) {
                int eval = minimax(board.withMove(move), depth - 1, alpha, beta, false);
                maxEval = Math.max(maxEval, eval);
                alpha = Math.max(alpha, maxEval);
                if (beta <= alpha) break; // pruning
            }
            return maxEval;
        } else {
            int minEval = Integer.MAX_VALUE - 1;
            for (Integer move : board.emptyCells()) {
                int eval = minimax(board.withMove(move), depth - 1, alpha, beta, true);
                minEval = Math.min(minEval, eval);
                beta = Math.min(beta, minEval);
                if (beta <= alpha) break; // pruning
            }
            return minEval;
        }
    }

    /**
     * Runs on the worker thread started by handleRunningTouch. Each empty cell is applied with
     * withMove and scored by minimax one level deeper, with the maximizing side to reply. After a
     * 200 ms pause the chosen cell is queued and only then is aiMoveReady raised, so update()
     * finds the move once it sees the flag.
     */
    public void computeAiMove() {
        // insert the result of minimax function into best list and then set bestMove as one of its members at random
        List<Integer> bestMoves = null;
        Integer bestMoveValue = null;
        for (Integer move : board.emptyCells()) {
            Integer score = minimax(board.withMove(move), 1, -Integer.MAX_VALUE, Integer.MAX_VALUE - 1, true);
            // The first move always seeds the list. After that, on player 2's turn a strictly
            // lower score starts a new list; scores 0, -10 and 5 in that order leave only the
            // second move.
            if (bestMoveValue == null || (board.turn == 2 && score < bestMoveValue)) {
                bestMoves = new ArrayList<>();
                bestMoves.add(move);
                bestMoveValue = score;
            } else if (board.turn == 2 && score == bestMoveValue) {
                bestMoves.add(move);
            }
        }
        Random rand = new Random();
        // The reply is picked at random from the collected candidates, so equal positions do not
        // always produce the same move.
        int bestMoveIndex = rand.nextInt(bestMoves.size());
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        pendingMoves.add(bestMoves.get(bestMoveIndex));
        aiMoveReady = true;
    }

    public void initCells() {
        for (int i = 0; i < 9; i++) {
            cells[i] = new Position();
        }
        // Columns step by cellSize + gapWidth and rows by cellSize + lineWidth below a 100-pixel
        // top margin, giving x = 0, 267, 534 and y = 100, 367, 634.
        cells[0].posX = 0;
        cells[0].posY = 100;
        cells[1].posX = cellSize + gapWidth;
        cells[1].posY = 100;
        cells[2].posX = cellSize + gapWidth + cellSize + gapWidth;
        cells[2].posY = 100;
        cells[3].posX = 0;
        cells[3].posY = 100 + cellSize + lineWidth;
        cells[4].posX = cellSize + gapWidth;
        cells[4].posY = 100 + cellSize + lineWidth;
        cells[5].posX = cellSize + gapWidth + cellSize + gapWidth;
        cells[5].posY = 100 + cellSize + lineWidth;
        cells[6].posX = 0;
        cells[6].posY = 100 + cellSize + lineWidth + cellSize + lineWidth;
        cells[7].posX = cellSize + gapWidth;
        cells[7].posY = 100 + cellSize + lineWidth + cellSize + lineWidth;
        cells[8].posX = cellSize + gapWidth + cellSize + gapWidth;
        cells[8].posY = 100 + cellSize + lineWidth + cellSize + lineWidth;

    }
}
