/*
 * Runs the Seltelio_2 MIDlet in the headless emulator and checks VanishCanvas by feeding key codes
 * to keyPressed and reading its public fields (phase, screen, menuIndex, grid, selected, cursor,
 * score, level, limits). Before every test, startMidlet launches the MIDlet and waits for its
 * phases; the helpers then overwrite the 13 by 14 grid, indexed [x][y] with row 13 at the bottom
 * and -1 as empty. Because the grid is written directly, tests must call select before pressing
 * keys so that the selection matches the new board.
 */
package Seltelio;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the MIDlet in the headless emulator and drives its canvas with keys.
 */
public class VanishCanvasTest {
    // key codes of the emulator's default phone
    static final int UP=-1,DOWN=-2,LEFT=-3,RIGHT=-4,FIRE=-5,SOFT_LEFT=-6,SOFT_RIGHT=-7,STAR=42;

    /**
     * Both fields are set again by startMidlet before each test, so no test sees another's canvas.
     */
    Seltelio_2 midlet;
    VanishCanvas c;

    @Before
    public void startMidlet() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Seltelio.Seltelio_2"});
        midlet = (Seltelio_2) MIDletBridge.getCurrentMIDlet();
        c = midlet.canvas;
        // Polls up to 200 times at 10 ms, about two seconds, for phase 101; the assert then fails
        // if it never came.
        for (int i = 0; i < 200 && c.phase != 101; ++i) Thread.sleep(10);
        assertEquals(101, c.phase);
        // Waits up to five more seconds for phase 0 without asserting;
        // startShowsTitleThenMenuOnPlay is the test that checks it was reached.
        for (int i = 0; i < 100 && c.phase != 0; ++i) Thread.sleep(50);
    }

    void keys(int... codes) {
        for (int code : codes) c.keyPressed(code);
    }

    void play() {
        // FIRE on the starting menu index starts a game, which the tests expect to be screen 1.
        keys(FIRE);
        assertEquals(1, c.screen);
    }

    // after the board is set by hand, the selection follows it as after a deal
    void select() {
        c.selectGroup(c.cursorX, c.cursorY);
    }

    /**
     * Steps with key presses rather than setting cursorX and cursorY, so each step goes through
     * keyPressed and its selection update; horizontal moves come first.
     */
    void moveTo(int x, int y) {
        while (c.cursorX < x) keys(RIGHT);
        while (c.cursorX > x) keys(LEFT);
        while (c.cursorY < y) keys(DOWN);
        while (c.cursorY > y) keys(UP);
    }

    void clear() {
        for (int x = 0; x < 13; ++x)
            for (int y = 0; y < 14; ++y)
                c.grid[x][y] = -1;
    }

    // a full board on which no two equal pegs touch
    void noPairs() {
        // Side neighbours differ by 1 mod 5 and vertical ones by 2 mod 5, so none match; for
        // example (6,5) holds 1, (7,5) holds 2 and (6,6) holds 3.
        for (int x = 0; x < 13; ++x)
            for (int y = 0; y < 14; ++y)
                c.grid[x][y] = (x + 2 * y) % 5;
    }

    // one peg in each of the 13 columns, on the bottom row, no two equal side by side
    void bottomRow() {
        clear();
        // Values alternate 0,1,0,... so that column 12 ends with a 0 at the bottom.
        for (int x = 0; x < 13; ++x) c.grid[x][13] = x % 2;
    }

    // on the bottom row, a pair of 3s on a 2 in the last column is vanished
    void vanishOnLastColumn() {
        // After the 3s vanish, column 12 holds a 2 on the bottom 0, which touches no equal peg, so
        // bottomRow followed by this leaves no pair anywhere.
        c.grid[12][12] = 2;
        c.grid[12][11] = c.grid[12][10] = 3;
        select();
        moveTo(12, 10);
        keys(FIRE);
    }

    int[][] copy(int[][] g) {
        int[][] r = new int[13][];
        // Each column is cloned so later writes to c.grid leave the snapshot as it was.
        for (int x = 0; x < 13; ++x) r[x] = g[x].clone();
        return r;
    }

    @Test
    public void startShowsTitleThenMenuOnPlay() {
        assertEquals(0, c.phase);
        assertEquals(3, c.screen);
        assertEquals(1, c.menuIndex);
    }

    @Test
    public void menuMovesPicksWithLeftSoftKeyAndRightSoftKeyEnds() {
        keys(DOWN);
        assertEquals(2, c.menuIndex);
        keys(DOWN, DOWN);
        assertEquals(3, c.menuIndex);
        // DOWN stops at index 3; UP brings it back to 2, and SOFT_LEFT picks that entry as FIRE
        // does in highScoresScreenOpensAndCloses.
        keys(UP, SOFT_LEFT);
        assertEquals(4, c.screen);
        // The first SOFT_RIGHT goes back to the menu; the second leaves no current MIDlet.
        keys(SOFT_RIGHT, SOFT_RIGHT);
        assertNull(MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void playDealsLevelZero() {
        play();
        assertEquals(0, c.level);
        assertEquals(0, c.score);
        for (int x = 0; x < 13; ++x)
            for (int y = 0; y < 14; ++y)
                assertTrue(c.grid[x][y] >= 0 && c.grid[x][y] < 5);
        assertEquals(12, c.widthLimit);
        assertEquals(12, c.heightLimit);
        assertEquals(5, c.cursorX);
        assertEquals(5, c.cursorY);
        int v = c.grid[5][5];
        // A peg is only selected when at least one side neighbour has the same value, so a lone
        // peg shows 0.
        boolean group = c.grid[4][5] == v || c.grid[6][5] == v || c.grid[5][4] == v || c.grid[5][6] == v;
        assertEquals(group ? 1 : 0, c.selected[5][5]);
    }

    @Test
    public void cursorMovesInsideGridAndSelectsGroups() {
        play();
        noPairs();
        c.grid[6][6] = c.grid[6][5];
        select();
        keys(RIGHT);
        assertEquals(6, c.cursorX);
        assertEquals(1, c.selected[6][5]);
        assertEquals(1, c.selected[6][6]);
        keys(RIGHT);
        assertEquals(7, c.cursorX);
        // With the cursor on (7,5), holding 2, there is no match, and the earlier selection at
        // column 6 is cleared.
        assertEquals(0, c.selected[6][5]);
        assertEquals(0, c.selected[7][5]);
        moveTo(0, 0);
        keys(LEFT, UP);
        assertEquals(0, c.cursorX);
        assertEquals(0, c.cursorY);
        moveTo(12, 13);
        keys(RIGHT, DOWN);
        assertEquals(12, c.cursorX);
        assertEquals(13, c.cursorY);
    }

    @Test
    public void fireVanishesGroupAndPegsFallInOrder() {
        play();
        noPairs();
        c.grid[6][6] = c.grid[6][5];
        // A second pair at the bottom left keeps a move on the board, so the vanish does not end
        // the game.
        c.grid[0][13] = c.grid[0][12];
        int[][] before = copy(c.grid);
        select();
        moveTo(6, 5);
        keys(FIRE);
        // Two pegs give 4 points; emptiedColumnClosesFromTheLeft expects 9 for three.
        assertEquals(4, c.score);
        assertEquals(1, c.screen);
        assertEquals(-1, c.grid[6][0]);
        assertEquals(-1, c.grid[6][1]);
        // The five pegs above the pair drop by two rows and keep their order, and rows 0 and 1
        // become empty.
        for (int y = 0; y < 5; ++y) assertEquals(before[6][y], c.grid[6][y + 2]);
        for (int y = 7; y < 14; ++y) assertEquals(before[6][y], c.grid[6][y]);
        assertArrayEquals(before[5], c.grid[5]);
    }

    @Test
    public void levelCompletedGoesToNextLevelKeepingScore() {
        play();
        noPairs();
        c.grid[5][6] = c.grid[5][5];
        c.grid[0][13] = c.grid[0][12];
        select();
        keys(FIRE);
        assertEquals(4, c.score);
        // The test expects STAR during play to bring screen 2 with overlayKind 1, the same overlay
        // as a completed level.
        keys(STAR);
        assertEquals(2, c.screen);
        assertEquals(1, c.overlayKind);
        keys(SOFT_RIGHT);
        assertEquals(1, c.screen);
        assertEquals(1, c.level);
        assertEquals(4, c.score);
        assertEquals(12, c.widthLimit);
        assertEquals(10, c.heightLimit);
        // Jumping to level 15 shows that level 16 has limits of 6 by 5.
        c.level = 15;
        keys(STAR, SOFT_RIGHT);
        assertEquals(16, c.level);
        assertEquals(6, c.widthLimit);
        assertEquals(5, c.heightLimit);
    }

    @Test
    public void stuckEndsGameSavesHighScoreAndRestarts() {
        play();
        bottomRow();
        vanishOnLastColumn();
        assertEquals(2, c.screen);
        assertEquals(2, c.overlayKind);
        assertTrue(c.newHighScore);
        assertEquals(4, c.scores[0]);
        // A fresh canvas reads back the same top score, so the score is stored outside the canvas
        // object.
        assertEquals(4, new VanishCanvas(midlet.display, midlet).scores[0]);
        keys(SOFT_RIGHT);
        assertEquals(1, c.screen);
        assertEquals(0, c.level);
        assertEquals(0, c.score);
    }

    @Test
    public void suspendAndContinueKeepTheGame() {
        play();
        keys(RIGHT, DOWN);
        int[][] before = copy(c.grid);
        keys(SOFT_RIGHT);
        assertEquals(3, c.screen);
        assertEquals(0, c.menuIndex);
        keys(FIRE);
        assertEquals(1, c.screen);
        assertEquals(6, c.cursorX);
        assertEquals(6, c.cursorY);
        assertArrayEquals(before, c.grid);
    }

    @Test
    public void highScoresScreenOpensAndCloses() {
        keys(DOWN, FIRE);
        assertEquals(4, c.screen);
        keys(SOFT_RIGHT);
        assertEquals(3, c.screen);
    }

    @Test
    public void rulesPagesWrapBothWays() {
        keys(DOWN, DOWN, FIRE);
        assertEquals(5, c.screen);
        assertEquals(0, c.helpPage);
        // Starting on page 0, these two presses lead to page 2; the next DOWN wraps to 0 and UP
        // wraps back, so there are three pages.
        keys(SOFT_LEFT, DOWN);
        assertEquals(2, c.helpPage);
        keys(DOWN);
        assertEquals(0, c.helpPage);
        keys(UP);
        assertEquals(2, c.helpPage);
        keys(SOFT_RIGHT);
        assertEquals(3, c.screen);
    }

    @Test
    public void selectGroupFillsLShapesAndEdges() {
        play();
        clear();
        // an L of four 0s, and a 0 that touches it only at a corner
        c.grid[3][10] = c.grid[3][11] = c.grid[3][12] = c.grid[4][12] = 0;
        c.grid[4][11] = 1;
        c.grid[5][11] = 0;
        assertEquals(4, c.selectGroup(3, 10));
        assertEquals(1, c.selected[4][12]);
        // Diagonal contact does not join a group; only the four side neighbours count.
        assertEquals(0, c.selected[5][11]);
        assertEquals(0, c.selected[4][11]);
        // along the right and bottom edges
        c.grid[12][11] = c.grid[12][12] = c.grid[12][13] = c.grid[11][13] = 2;
        // The fill has to stay inside the last column and the bottom row without going past them.
        assertEquals(4, c.selectGroup(11, 13));
        assertEquals(1, c.selected[12][11]);
    }

    @Test
    public void emptiedColumnClosesFromTheLeft() {
        play();
        clear();
        c.grid[0][13] = 0;
        c.grid[1][11] = c.grid[1][12] = c.grid[1][13] = 1;
        c.grid[2][12] = 3;
        c.grid[2][13] = 2;
        select();
        moveTo(1, 13);
        keys(FIRE);
        assertEquals(9, c.score);
        // Column 1 empties, column 2 shifts left into it, and column 0 stays as it was.
        assertEquals(0, c.grid[0][13]);
        assertEquals(3, c.grid[1][12]);
        assertEquals(2, c.grid[1][13]);
        assertEquals(-1, c.grid[2][13]);
    }

    @Test
    public void endChecksAfterVanish() {
        // 12 columns 12 pegs high fit the level 0 limits
        play();
        noPairs();
        for (int x = 0; x < 13; ++x)
            for (int y = 0; y < 14; ++y)
                if (x == 12 || y < 2) c.grid[x][y] = -1;
        c.grid[0][0] = c.grid[0][1] = 0;
        select();
        moveTo(0, 1);
        keys(FIRE);
        assertEquals(2, c.screen);
        assertEquals(1, c.overlayKind);
        // 13 columns do not fit, and a lone vertical pair is still a move
        keys(SOFT_RIGHT);
        bottomRow();
        c.grid[0][12] = 0;
        vanishOnLastColumn();
        // Even with 13 columns present, the vertical 0 pair in column 0 is still a move, so play
        // goes on.
        assertEquals(1, c.screen);
    }

    @Test
    public void highScoreTableKeepsFifteenBest() {
        // The table goes from 150 down to 10; adding 200 moves 10 out, so 20 becomes the last
        // entry.
        for (int i = 0; i < 15; ++i) c.scores[i] = 150 - 10 * i;
        assertTrue(c.addHighScore(200, 3));
        assertEquals(200, c.scores[0]);
        assertEquals(3, c.scoreLevels[0]);
        assertEquals(150, c.scores[1]);
        assertEquals(20, c.scores[14]);
        // Five is below the lowest kept score of 20, so nothing is added.
        assertFalse(c.addHighScore(5, 0));
        assertEquals(20, c.scores[14]);
    }

    @Test
    public void harmlessMistakesChangeNothing() {
        keys(UP);
        assertEquals(1, c.menuIndex);
        play();
        noPairs();
        c.grid[0][0] = -1;
        int[][] before = copy(c.grid);
        select();
        // FIRE on a lone peg at (5,5), then on the empty cell (0,0), must leave the score and the
        // board unchanged.
        keys(FIRE);
        moveTo(0, 0);
        keys(FIRE);
        assertEquals(0, c.score);
        assertEquals(1, c.screen);
        assertArrayEquals(before, c.grid);
    }
}
