package tictactoe.bluetooth;

/**
 * One board cell.
 */
public class Square {
    int state = 0; // 0 == blank; 1 == player 1; 2 == player 2

    Square() {
    }
}
