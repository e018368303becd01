/*
 * Checks Board's win, draw and winning-line rules on boards built by GameScreenTest.board, where X
 * is player 1 and O is player 2.
 */
package tictactoe.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tictactoe.bluetooth.GameScreenTest.board;

import org.junit.Test;

import java.util.Set;

public class BoardTest {

    @Test
    public void everyRowColumnAndDiagonalWinsAndIsTheWinningLine() {
        // All eight lines: three rows, three columns and two diagonals.
        int[][] lines = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}};
        for (int[] line : lines) {
            char[] marks = "_________".toCharArray();
            // Only O fills the line, so player 2 wins and player 1 does not, and six blanks keep
            // the board from being full.
            for (int cell : line)
                marks[cell] = 'O';
            Board board = board(new String(marks), 1);
            assertTrue(board.hasWon(2));
            assertFalse(board.hasWon(1));
            assertFalse(board.isFull());
            assertEquals(Set.of(line[0], line[1], line[2]), board.winningCells());
        }
    }

    @Test
    public void aMoveThatCompletesTwoLinesShowsBoth() {
        // X holds both the top row 0-1-2 and the left column 0-3-6, so the winning set is their
        // union of five cells.
        Board board = board("XXXXOOXO_", 2);
        assertEquals(Set.of(0, 1, 2, 3, 6), board.winningCells());
    }

    @Test
    public void aFullBoardWithNoLineIsADraw() {
        // All nine cells are marked and no line is one player's, so no one has won and no cells
        // are highlighted.
        Board board = board("XOXXOOOXX", 2);
        assertTrue(board.isFull());
        assertFalse(board.hasWon(1));
        assertFalse(board.hasWon(2));
        assertTrue(board.winningCells().isEmpty());
        assertFalse(board("XOXXOOOX_", 1).isFull());
    }

    @Test
    public void aLineWithBothMarksIsNoWin() {
        // The top row is X X O and the middle row O O X; no line holds three of one mark.
        Board board = board("XXOOOX___", 1);
        assertFalse(board.hasWon(1));
        assertFalse(board.hasWon(2));
    }
}
