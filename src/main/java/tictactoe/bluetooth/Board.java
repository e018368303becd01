/*
 * Holds a tic-tac-toe position as nine squares, indexed 0 to 8 in rows of three, plus the player
 * whose turn it is. Every line check uses the same eight triples: three rows, three columns and
 * two diagonals. hasWon, winningCells and isFull read the position as it is played. withMove
 * returns a new Board with one move made and the turn passed, and score rates a position, positive
 * in player 1's favour and negative in player 2's.
 */
package tictactoe.bluetooth;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Board {
    /**
     * Each square holds 0 for blank or the number of the player who marked it.
     */
    public Square[] cells;
    /**
     * Player to move next; winningCells assumes the other player made the last move.
     */
    int turn;

    /**
     * Starts with nine blank squares and the given player to move.
     */
    public Board(int firstMove) {
        cells = new Square[9];

        for (int i = 0; i < 9; i++) {
            cells[i] = new Square();
        }

        turn = firstMove;
    }

    /**
     * Stores the given array as it is; withMove passes it a freshly built one.
     */
    public Board(Square[] squares, int turn) {
        cells = squares;
        this.turn = turn;
    }

    /**
     * True only when all nine squares are marked, whether or not anyone has won.
     */
    public boolean isFull() {
        int count = 0;

        for (int i = 0; i < 9; i++) {
            if (cells[i].state != 0)
                count++;
        }
        return count == 9;
    }

    /**
     * A line counts when its first square holds the player and all three are equal, so blank lines
     * never match.
     */
    public boolean hasWon(int player) {
        if (cells[0].state == player) {
            if (cells[0].state == cells[1].state && cells[1].state == cells[2].state)
                return true;
        }

        if (cells[3].state == player) {
            if (cells[3].state == cells[4].state && cells[4].state == cells[5].state)
                return true;
        }

        if (cells[6].state == player) {
            if (cells[6].state == cells[7].state && cells[7].state == cells[8].state)
                return true;
        }

        if (cells[0].state == player) {
            if (cells[0].state == cells[3].state && cells[3].state == cells[6].state)
                return true;
        }

        if (cells[1].state == player) {
            if (cells[1].state == cells[4].state && cells[4].state == cells[7].state)
                return true;
        }

        if (cells[2].state == player) {
            if (cells[2].state == cells[5].state && cells[5].state == cells[8].state)
                return true;
        }

        if (cells[0].state == player) {
            if (cells[0].state == cells[4].state && cells[4].state == cells[8].state)
                return true;
        }

        if (cells[2].state == player) {
            if (cells[2].state == cells[4].state && cells[4].state == cells[6].state)
                return true;
        }

        return false;
    }

    /**
     * Collects every line held by the player who is not on turn. The set merges shared cells, so a
     * row 0 plus column 0 win gives {0, 1, 2, 3, 6}.
     */
    public Set<Integer> winningCells() {
        Set<Integer> set = new HashSet<>();

        int player = (turn == 1) ? 2 : 1;

        if (cells[0].state == player) {
            if (cells[0].state == cells[1].state && cells[1].state == cells[2].state) {
                set.add(0);
                set.add(1);
                set.add(2);
            }
        }

        if (cells[3].state == player) {
            if (cells[3].state == cells[4].state && cells[4].state == cells[5].state) {
                set.add(3);
                set.add(4);
                set.add(5);
            }
        }

        if (cells[6].state == player) {
            if (cells[6].state == cells[7].state && cells[7].state == cells[8].state) {
                set.add(6);
                set.add(7);
                set.add(8);
            }
        }
        if (cells[0].state == player) {
            if (cells[0].state == cells[3].state && cells[3].state == cells[6].state) {
                set.add(0);
                set.add(3);
                set.add(6);
            }
        }

        if (cells[1].state == player) {
            if (cells[1].state == cells[4].state && cells[4].state == cells[7].state) {
                set.add(1);
                set.add(4);
                set.add(7);
            }
        }

        if (cells[2].state == player) {
            if (cells[2].state == cells[5].state && cells[5].state == cells[8].state) {
                set.add(2);
                set.add(5);
                set.add(8);
            }
        }

        if (cells[0].state == player) {
            if (cells[0].state == cells[4].state && cells[4].state == cells[8].state) {
                set.add(0);
                set.add(4);
                set.add(8);
            }
        }

        if (cells[2].state == player) {
            if (cells[2].state == cells[4].state && cells[4].state == cells[6].state) {
                set.add(2);
                set.add(4);
                set.add(6);
            }
        }

        return set;
    }

    /**
     * Sums three-in-a-row and open-two counts for both players: each player 1 line of three adds
     * 100 and each open two adds 10, while player 2's lines subtract the same amounts.
     */
    public int score() {
        int total = 0;

        total += countLines(2, 3);
        total += countLines(1, 3);
        total += countLines(2, 2);
        total += countLines(1, 2);

        return total;
    }

    /**
     * Copies every square's state, puts the current turn's mark at pos, and hands the turn over;
     * this board is left unchanged.
     */
    public Board withMove(int pos) {
        Square[] tempCells = new Square[9];

        for (int i = 0; i < 9; i++) {
            tempCells[i] = new Square();
            tempCells[i].state = cells[i].state;
        }

        tempCells[pos].state = turn;

        int nextTurn = (turn == 1) ? 2 : 1;

        return new Board(tempCells, nextTurn);
    }

    /**
     * Counts lines holding exactly lineLength of the player's marks with the rest blank, so a line
     * with an opponent mark never counts. The count is scaled by 10 to the power lineLength - 1
     * and negated for player 2: two open twos for player 2 give 2 × 10 × -1 = -20.
     */
    public int countLines(int player, int lineLength) {
        int[] row1 = {0, 1, 2};
        int[] row2 = {3, 4, 5};
        int[] row3 = {6, 7, 8};
        int[] col1 = {0, 3, 6};
        int[] col2 = {1, 4, 7};
        int[] col3 = {2, 5, 8};
        int[] diag1 = {0, 4, 8};
        int[] diag2 = {2, 4, 6};

        int[][] allLines = {row1, row2, row3, col1, col2, col3, diag1, diag2};

        int total = 0;

        for (int i = 0; i < 8; i++) {
            int positions = 0;
            int blanks = 0;
            for (int j = 0; j < 3; j++) {
                int mark = cells[allLines[i][j]].state;
                if (mark == player)
                    positions++;
                else if (mark == 0)
                    blanks++;
            }
            if (positions == lineLength && blanks == 3 - lineLength)
                total++;
        }

        return (player == 1) ? total * (int) Math.pow(10, (lineLength - 1)) : total * (int) Math.pow(10, (lineLength - 1)) * -1;
    }

    /**
     * Indices of blank squares in ascending order; a full board gives an empty array.
     */
    public Integer[] emptyCells() {
        List<Integer> blanks = new LinkedList<>();

        for (int i = 0; i < 9; i++) {
            if (cells[i].state == 0)
                blanks.add(i);
        }

        Integer[] ret = new Integer[blanks.size()];

        blanks.toArray(ret);

        return ret;
    }

}
