/*
 * Mutable pixel coordinates of one grid cell, set by initCells.
 */
package tictactoe.bluetooth;

public class Position {
    int posX = 0, posY = 0;

    Position() {
    }
}
