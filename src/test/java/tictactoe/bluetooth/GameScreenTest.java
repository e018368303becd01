/*
 * Plays games on one device through taps on a GameDriver, with cell positions computed by tapCell
 * and the board swapped directly to reach positions quickly. Tests cover play against the
 * computer, two players sharing the device, pause and resume, taps that must change nothing, and
 * the computer's choice of move. The static helpers board, count and tapCell are also used by the
 * board and Bluetooth tests.
 */
package tictactoe.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import impl.GameDriver;

/**
 * Games on one device, played by taps from the start activity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * A fresh driver for each test, closed after it.
     */
    private final GameDriver driver = new GameDriver();

    @After
    public void close() {
        driver.close();
    }

    /**
     * A board from nine characters, X, O or anything else for blank, row by row.
     */
    static Board board(String marks, int turn) {
        Board board = new Board(turn);
        for (int i = 0; i < 9; i++)
            board.cells[i].state = "_XO".indexOf(marks.charAt(i)) > 0 ? "_XO".indexOf(marks.charAt(i)) : 0;
        return board;
    }

    static int count(Board board, int player) {
        int count = 0;
        for (Square cell : board.cells)
            if (cell.state == player)
                count++;
        return count;
    }

    /**
     * A tap in the middle of the cell.
     */
    static void tapCell(GameDriver driver, int cell) {
        // Cells are 267 pixels apart, the first centred at (117, 217); cell 5 is column 2, row 1,
        // giving (651, 484).
        driver.tap(117 + cell % 3 * 267, 217 + cell / 3 * 267);
    }

    private GameScreen startOnePlayer() {
        driver.awaitScreen(MainMenuScreen.class);
        // The first main menu plate, at y 175, starts a one-player game.
        driver.tap(400, 175);
        return driver.awaitScreen(GameScreen.class);
    }

    @Test
    public void onePlayerAgainstTheComputer() {
        GameScreen screen = startOnePlayer();
        assertEquals(1, screen.playerCount);
        tapCell(driver, 4);
        // The computer answers within the same wait: one O appears and the turn is back to X.
        driver.await(() -> screen.board.cells[4].state == 1 && count(screen.board, 2) == 1 && screen.board.turn == 1);

        // X has two in the top row and it is X's turn, so the tap on cell 2 wins.
        screen.board = board("XX_OO____", 1);
        tapCell(driver, 2);
        driver.await(() -> screen.state == GameScreen.GameState.GameOver);
        assertEquals(1, screen.player1Wins);
        assertEquals(Set.of(0, 1, 2), screen.winningCells);

        // The next game: the computer starts, and the score stays.
        driver.tap(400, 1200);
        // After the player's win the next game opens with the computer's move already made: one O
        // and no X.
        driver.await(() -> screen.state == GameScreen.GameState.Running && count(screen.board, 2) == 1);
        assertEquals(0, count(screen.board, 1));
        assertEquals(1, screen.player1Wins);

        driver.activity.onBackPressed();
        driver.awaitScreen(MainMenuScreen.class);
    }

    @Test
    public void twoPlayersOnOneDevice() {
        driver.awaitScreen(MainMenuScreen.class);
        driver.tap(400, 525);
        driver.awaitScreen(BluetoothMenuScreen.class);
        // On the Bluetooth menu the first plate, at y 175, starts two players on this device.
        driver.tap(400, 175);
        GameScreen screen = driver.awaitScreen(GameScreen.class);
        assertEquals(2, screen.playerCount);
        // X takes 0, 1, 2 and O takes 3, 4, and move % 2 + 1 gives the player expected in each
        // cell.
        int[] moves = {0, 3, 1, 4, 2};
        for (int i = 0; i < moves.length; i++) {
            // A copy of i, since the lambda below can only capture effectively final locals.
            int move = i;
            tapCell(driver, moves[move]);
            driver.await(() -> screen.board.cells[moves[move]].state == move % 2 + 1);
        }
        driver.await(() -> screen.state == GameScreen.GameState.GameOver);
        assertEquals(1, screen.player1Wins);
        assertEquals(Set.of(0, 1, 2), screen.winningCells);

        // O starts the next game, which ends in a draw.
        driver.tap(400, 1200);
        driver.await(() -> screen.state == GameScreen.GameState.Running);
        assertEquals(2, screen.board.turn);
        // Only cell 8 is free and X is to move; X there completes no line, so the game is a draw.
        screen.board = board("XOXXOOOX_", 1);
        tapCell(driver, 8);
        driver.await(() -> screen.state == GameScreen.GameState.GameOver);
        assertEquals(1, screen.draws);
        assertEquals(1, screen.player1Wins);
        assertEquals(0, screen.player2Wins);

        driver.activity.onBackPressed();
        driver.awaitScreen(BluetoothMenuScreen.class);
    }

    @Test
    public void pauseShowsThePausedStateAndResumeGoesOn() {
        GameScreen screen = startOnePlayer();
        tapCell(driver, 0);
        driver.await(() -> count(screen.board, 2) == 1);
        Board board = screen.board;
        // Pause and resume change the state at once, and the board object is kept across them.
        driver.controller.pause();
        assertEquals(GameScreen.GameState.Paused, screen.state);
        driver.controller.resume();
        assertEquals(GameScreen.GameState.Running, screen.state);
        assertSame(board, screen.board);
        tapCell(driver, board.emptyCells()[0]);
        driver.await(() -> count(screen.board, 1) == 2);
    }

    @Test
    public void takenCellsOutsideTapsAndTapsWhileTheComputerThinksChangeNothing() {
        GameScreen screen = startOnePlayer();
        tapCell(driver, 0);
        // The second tap comes while the computer is thinking; after its reply X still has only
        // one mark.
        tapCell(driver, 1); // while the computer thinks
        driver.await(() -> count(screen.board, 2) == 1 && screen.board.turn == 1);
        assertEquals(1, count(screen.board, 1));

        // Neither the taken cell 0 nor a tap below the board, at y 1000, places anything; only the
        // tap on a free cell counts.
        tapCell(driver, 0);
        driver.tap(400, 1000);
        int free = screen.board.emptyCells()[0];
        tapCell(driver, free);
        driver.await(() -> screen.board.cells[free].state == 1);
        assertEquals(2, count(screen.board, 1));
        assertEquals(1, screen.board.cells[0].state);
    }

    @Test
    public void computerTakesAWinAndOtherwiseBlocks() {
        GameScreen screen = startOnePlayer();
        // O to move can complete 3-4-5 and takes that win rather than blocking X's top row.
        screen.board = board("XX_OO_X__", 2);
        driver.await(() -> screen.state == GameScreen.GameState.GameOver);
        assertEquals(2, screen.board.cells[5].state);
        assertEquals(1, screen.player2Wins);

        driver.tap(400, 1200);
        driver.await(() -> screen.state == GameScreen.GameState.Running && screen.board.turn == 1);
        // X threatens 0-1-2 and O has no winning line, so the computer blocks at 2.
        screen.board = board("XX__O____", 2);
        driver.await(() -> screen.board.turn == 1);
        assertEquals(2, screen.board.cells[2].state);
    }
}
