/*
 * Runs a same-colour group-removal puzzle on a full-screen canvas. startLevel fills a 13 by 14
 * grid with five peg colours. selectGroup marks the cursor's connected group in selected, and
 * firing removes it through vanishGroup, which animates the removal, adds the square of the group
 * size to the score, drops pegs and shifts empty columns left. Keys reach handleKey only after run
 * switches phase from the title value to STATE_RUNNING, and handleKey moves between the menu,
 * game, dialog, high-score and rules views. Animation works by changing shared fields (grid,
 * clipEnabled, fallOffset, minCol, maxCol, maxRow) and then calling refresh, whose synchronous
 * repaint lets paintScreen read them before the next step; high scores are a 15-entry descending
 * table kept as one record of int pairs.
 */
package Seltelio;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas.
 */
class VanishCanvas extends FullCanvas implements Runnable {
    /**
     * Phase in which paint draws the game views and keyPressed forwards keys; the title screen
     * uses phase 101 instead.
     */
    static final int STATE_RUNNING=0;
    static final int STATE_ONE=1;    

    // final static fields
    static final int NO_KEY=-100,SCREEN_WIDTH=128,SCREEN_HEIGHT=128,CELL_SIZE=12,GRID_ORIGIN_Y=5,G=3,GRID_ORIGIN_X=12,CURSOR_START=5,OVERLAY_LEVEL_COMPLETED=1,OVERLAY_STUCK=2,DIRECTION_THREE=3,DIRECTION_FOUR=4,DIRECTION_FIVE=5,MENU_PLAY=1,MENU_HIGH_SCORES=2,MENU_RULES=3,SCREEN_MENU=3,SCREEN_HIGH_SCORES=4,GRID_WIDTH=13,GRID_HEIGHT=14,HIGH_SCORE_COUNT=15,DEFAULT_LIMIT=25;

    // key codes
    static final int KEY_UP_CODE=-1,KEY_DOWN_CODE=-2,KEY_SIX=54,KEY_SOFT_LEFT=-6,KEY_ZERO=48,KEY_SEND=-10,KEY_SELECT=-6,KEY_SOFT_RIGHT=-7,KEY_ZERO_ALT=48;

    /**
     * Store holding the single high-score record that loadHighScores reads and saveHighScores
     * writes.
     */
    static final String RECORD_STORE_NAME = "jj_hb";

    /**
     * paintScreen picks entries by position: 0 to 2 for the level-completed dialog, 3 to 6 for the
     * stuck dialog and 7 for the high-score title.
     */
    static final String[] MESSAGES = {"Level completed!","Your score: ","Can you do better?","You're stuck!","Final score: ","New high score!","Game over!","High Scores"};

    /**
     * Each inner array is one rules page; helpPage indexes it, wraps in handleKey, and paintScreen
     * draws line i at y = 30 + 15*i.
     */
    static final String[][] HELP_PAGES = {
            {"Vanish groups of 2 or","more pegs to reduce","the grid's size below","the given limit. As you","play on limits get","smaller and smaller.","Limits are indicated","with arrows next to the","grid. The larger area","you vanish the more"},
            {"points you score. E.g.:","  2 pegs:    4 points","  3 pegs:    9 points","  4 pegs:   16 points","  5 pegs:   25 points","  6 pegs:   36 points","Move the cursor with","the arrow buttons,","and vanish with the","fire button."},
            {"(C) CopyRight","2003 Northwind Apps","All Rights Reserved","More Info:","www.northwind-apps.example"}};
    /**
     * widthLimit and heightLimit are the level's allowed column count and pegs per column, and
     * also set the arrow positions. minCol, maxCol and maxRow bound the area a clipped paint
     * redraws, where minCol -1 means the whole grid. fallOffset is the animation step 0 to 2, each
     * step worth 4 pixels.
     */
    int phase,spare1,widthLimit,minCol,fallOffset,screen,heightLimit,maxCol,maxRow,helpPage,menuIndex,level,cursorX,cursorY,spare2,overlayKind;
    /**
     * busy hides the cursor during animations, and canContinue enables menu entry 0, which resumes
     * the paused game. newHighScore chooses the last line of the stuck dialog.
     */
    boolean busy,clipEnabled,canContinue,newHighScore;
    Seltelio_2 midlet;
    Display display;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
    /**
     * Set on every paint and used by paintScreen, so it is only meaningful during a paint call.
     */
    Graphics graphics = null;
    Image titleImage;
    /**
     * Indexed by the colour value stored in grid (0 to 4); the selected variants are drawn 1 pixel
     * inset.
     */
    Image[] pieceImages = new Image[5];
    Image[] selectedPieceImages = new Image[5];
    Image[] arrowImages = new Image[4];
    Image cursorImage,backgroundImage,menuImage,dialogImage,helpImage;
    /**
     * Indices 0 to 9 are digits for drawNumber; index 10 is the separator drawn after each rank on
     * the high-score screen.
     */
    Image[] digitImages = new Image[11];
    Image nextImage,continueButton,restartButton,highScoresImage,levelImage,contButton;
    /**
     * grid[column][row] holds a colour 0 to 4, or -1 when empty. Row 0 is the top and row 13 the
     * bottom, because dropPieces moves pegs toward higher rows.
     */
    int[][] grid = new int[GRID_WIDTH][GRID_HEIGHT];
    /**
     * Copy of the board before removal, used for the blink animation in vanishGroup.
     */
    int[][] savedGrid = new int[GRID_WIDTH][GRID_HEIGHT];
    /**
     * Cells of the current group hold 1; the whole array is 0 when the cursor is not on a group of
     * at least two.
     */
    int[][] selected = new int[GRID_WIDTH][GRID_HEIGHT];
    Random random;
    /**
     * Kept in descending order by addHighScore, with the zero-based level of each entry at the
     * same index in scoreLevels.
     */
    int[] scores = new int[HIGH_SCORE_COUNT];
    int[] scoreLevels = new int[HIGH_SCORE_COUNT];
    /**
     * Carries across levels; it is reset to 0 only by starting a new game or restarting after
     * being stuck.
     */
    int score;



    /** 
     * Constructor sets up canvas.
     * @param d Display to use
     * @param p The application
     */
    public VanishCanvas(Display d, Seltelio_2 p) {
        super();
        // Seeding with the current time gives a different board each run.
        random = new Random(System.currentTimeMillis());
        midlet = p;
	    display = d;
        // Also loads the high-score table and puts the canvas on the main menu.
        loadImages();
    }

    /**
     * The assignments after the try run whether or not every image loaded, because the catch
     * swallows the exception.
     */
    public void loadImages(){
        // Done before the image try block, so an image failure cannot skip it.
        loadHighScores();
        try{
            titleImage =  Image.createImage("/jsmart_s60.png"); 
            contButton  = Image.createImage("/cont.png");
            backgroundImage  = Image.createImage("/back.png");
            menuImage  = Image.createImage("/menu.png");
            dialogImage  = Image.createImage("/dialog.png");
            helpImage  = Image.createImage("/help.png");
            highScoresImage = Image.createImage("/high.png");
            levelImage  = Image.createImage("/level.png");
            nextImage    = Image.createImage("/next.png");
            continueButton  = Image.createImage("/continue.png");
            restartButton  = Image.createImage("/restart.png");
            pieceImages[0] = Image.createImage("/piece1.png");
            pieceImages[1] = Image.createImage("/piece2.png");
            pieceImages[2] = Image.createImage("/piece3.png");
            pieceImages[3] = Image.createImage("/piece4.png");
            pieceImages[4] = Image.createImage("/piece5.png");
			digitImages[0] = Image.createImage("/0.png");
			digitImages[1] = Image.createImage("/1.png");
			digitImages[2] = Image.createImage("/2.png");
			digitImages[3] = Image.createImage("/3.png");
			digitImages[4] = Image.createImage("/4.png");
			digitImages[5] = Image.createImage("/5.png");
			digitImages[6] = Image.createImage("/6.png");
			digitImages[7] = Image.createImage("/7.png");
			digitImages[8] = Image.createImage("/8.png");
			digitImages[9] = Image.createImage("/9.png");
			digitImages[10] = Image.createImage("/dot.png");
            selectedPieceImages[0] = Image.createImage("/piece1s.png");
            selectedPieceImages[1] = Image.createImage("/piece2s.png");
            selectedPieceImages[2] = Image.createImage("/piece3s.png");
            selectedPieceImages[3] = Image.createImage("/piece4s.png");
            selectedPieceImages[4] = Image.createImage("/piece5s.png");
			// paintScreen reads only these two arrows: index 0 marks the width limit below the
			// grid, and index 1 marks the height limit and the menu choice.
			arrowImages[0] = Image.createImage("/nyil1.png");
			arrowImages[1] = Image.createImage("/nyil2.png");
            cursorImage = Image.createImage("/curr.png");
		}catch(Exception e){
        }       
        // Starts on the menu with Play highlighted; no board exists until the player chooses it.
        screen = SCREEN_MENU;
        clipEnabled = false;
        fallOffset = 0;
        menuIndex = MENU_PLAY;
        busy = false;
    }

    // Level generation
    public void startLevel(int levelIndex){
        // clear grid
        for(int k=0;k<GRID_WIDTH;++k)
            for(int j=0;j<GRID_HEIGHT;++j)
                grid[k][j] = -1;
        // Zero limits make paintScreen skip the limit arrows while the board fills.
        widthLimit = 0;
        heightLimit = 0;
        busy = true;
		// Paints the cleared board once before the column-by-column fill.
		refresh(false,0);
        // generate column by column
		for(int j=0;j<GRID_WIDTH;++j){
            // With minCol = maxCol = j, each clipped refresh redraws only column j, so the board
            // appears one column at a time. maxRow = 14 gives a clip height of 12*15 = 180 pixels,
            // which covers all 14 rows.
            minCol = j;
			maxCol = j;
			maxRow = GRID_HEIGHT;
            for(int p=0;p<GRID_HEIGHT;++p) {
                // Clears any selection left over from the previous level in this column.
                selected[j][p] = 0;
                grid[j][p] = randomInt(5);
			}
			refresh(true,0);
		}
        busy = false;
		
        // limits per level
		switch (levelIndex) {
	        // Limits tighten as levels rise; from level 16 on, the default of 6 columns by 5 pegs
	        // applies. Level 0, for example, allows 12 columns of at most 12 pegs out of 13 by 14.
	        case 0:
	            widthLimit = 12;
	            heightLimit = 12;
	            break;
	        case 1:
	            widthLimit = 12;
	            heightLimit = 10;
	            break;
	        case 2:
	            widthLimit = 12;
	            heightLimit = 8;
	            break;
	        case 3:
	            widthLimit = 11;
	            heightLimit = 11;
	            break;
	        case 4:
	            widthLimit = 11;
	            heightLimit = 9;
	            break;
	        case 5:
	            widthLimit = 11;
	            heightLimit = 7;
	            break;
	        case 6:
	            widthLimit = 10;
	            heightLimit = 10;
	            break;
	        case 7:
	            widthLimit = 10;
	            heightLimit = 8;
	            break;
	        case 8:
	            widthLimit = 10;
	            heightLimit = 6;
	            break;
	        case 9:
	            widthLimit = 9;
	            heightLimit = 9;
	            break;
	        case 10:
	            widthLimit = 9;
	            heightLimit = 7;
	            break;
	        case 11:
	            widthLimit = 8;
	            heightLimit = 9;
	            break;
	        case 12:
	            widthLimit = 8;
	            heightLimit = 7;
	            break;
	        case 13:
	            widthLimit = 7;
	            heightLimit = 8;
	            break;
	        case 14:
	            widthLimit = 7;
	            heightLimit = 6;
	            break;
	        case 15:
	            widthLimit = 6;
	            heightLimit = 7;
	            break;
	        // Any level index above 15, including every later level, uses these limits.
	        default:
	            widthLimit = 6;
	            heightLimit = 5;
		}
        // Each level starts with the cursor at column 5, row 5.
        cursorX = CURSOR_START;
        cursorY = CURSOR_START;
        // Keeps the cursor hidden while the limit arrows animate.
        busy = true;
        int i,wtmp,htmp;

        // visualize limits
        wtmp = widthLimit;
        htmp = heightLimit;
        // Holds heightLimit at 1 while widthLimit counts up from 1, then raises heightLimit from
        // 2, repainting each step so the arrows slide into place. Both limits end at the level's
        // values; for level 1 that means 12 width frames and then 9 height frames.
        heightLimit = 1;
        for(i=1;i<=wtmp;++i){
            widthLimit = i;
            refresh(false,0);
        }
        for(i=2;i<=htmp;++i){
            heightLimit = i;
            refresh(false,0);
        }
        // Pre-highlights the group under the cursor; a lone peg leaves nothing highlighted.
        selectGroup(cursorX,cursorY);
        busy = false;
    }

    // random number from 0 to x-1
    public int randomInt(int x) {
	    // Called with x = 5 to pick one of the five peg colours.
	    return Math.abs(random.nextInt())%x;
	}

     // select if possible
    public int selectGroup(int x, int y) {
        // Marks the group connected to (x,y) in selected and records its bounding columns and
        // lowest row. It returns the group size, or 0 for a single cell. x must be 0 to 12 and y 0
        // to 13. The colour matched is grid[x][y] itself, so on an empty cell the connected empty
        // region is marked; paintScreen draws nothing for empty cells.
        int p;
        int count = 1;
        boolean worked;
        for(int i=0;i<GRID_WIDTH;++i)
            for (int j=0;j<GRID_HEIGHT;++j)
                selected[i][j] = 0;
        
        // first: mark selected
        selected[x][y] = 1;
        // No top row is kept, because clipped paints always run from row 0 down to maxRow.
        minCol = x;
        maxCol = x;
        maxRow = y;
        // Flood fill: the whole grid is rescanned until a pass adds no cell. count is the number of
        // cells marked.
        do {
        worked = false;
        for (int j = 0; j<GRID_WIDTH; ++j) {
            for(int i = 0; i<GRID_HEIGHT; ++i) {
                // Each neighbour test also requires selected == 0, so a cell is marked and counted
                // once and count equals the group size. For example, two side-by-side pegs of one
                // colour: the first pass marks the neighbour (count 2), the second pass adds
                // nothing, and the method returns 2.
                if(selected[j][i] == 1) {
					// right
                    if (j<12 && grid[j+1][i] == grid[x][y] && selected[j+1][i] == 0) {
                        selected[j+1][i]=1;
                        if(j+1>maxCol) maxCol = j+1;
                        if(j+1<minCol)minCol = j+1;
                        if(i>maxRow) maxRow = i;
                        ++count;
                        worked = true;
                    }
					// left
                    if(j>0 && grid[j-1][i] == grid[x][y] && selected[j-1][i] == 0) {
                        selected[j-1][i] = 1;
                        if(j-1 > maxCol) maxCol = j - 1;
                        if(j-1 < minCol) minCol = j - 1;
                        if(i>maxRow) maxRow = i;
                        ++count;
                        worked = true;
                    }
					// up
                    if(i>0 && grid[j][i-1] == grid[x][y] && selected[j][i-1] == 0) {
                        selected[j][i-1] = 1;
                        if(j>maxCol) maxCol = j;
                        if(j<minCol) minCol = j;
                        if(i-1 > maxRow) maxRow = i - 1; 
                        ++count;
                        worked = true;
                    }
					// down
                    if(i<13 && grid[j][i+1] == grid[x][y] && selected[j][i+1] == 0) {
						// The i < 13 guard keeps i+1 inside the 14 rows, as j < 12 does for the 13
						// columns.
						selected[j][i+1]=1;
                        if(j>maxCol) maxCol = j;
                        if(j<minCol) minCol = j;
                        if(i+1 > maxRow) maxRow = i + 1;
                        ++count;
                        worked = true;                                
                    }
                }
            }
        }
        
        } while (worked);

        // second: if only one piece: return empty handed
        if(count == 1) {
            // A lone peg is not a legal move, so its mark is cleared; minCol, maxCol and maxRow
            // still describe that single cell.
            for(p = 0; p<GRID_WIDTH; ++p)
                for(int s = 0; s<GRID_HEIGHT; ++s)
                    selected[p][s] = 0;
            return 0;
        }
        else
            return count;
    }

	// delete selected cells
    public int removeSelected(){
        // Empties every marked cell and unmarks it, returning how many were removed; vanishGroup
        // squares this number for the score.
        int count=0;
        for(int j=0;j<GRID_WIDTH;++j)
            for(int i=0;i<GRID_HEIGHT;++i)
                if(selected[j][i] == 1) {
                    grid[j][i] = -1;
                    ++count;
                    selected[j][i] = 0;
                }
        return count;
    }

    /**
     * One step of gravity: in each column, at most one peg moves down one row. The scan runs
     * bottom-up from row 12, since row 13 has nothing below it. Example: a column with pegs in
     * rows 10 and 11 and rows 12 and 13 empty moves row 11 to row 12 on the first call, row 12 to
     * row 13 on the next, then starts on row 10. Callers repeat until it returns false.
     */
    public boolean dropPieces(){
        boolean changed = false;
		// all columns
        for (int j=0;j<GRID_WIDTH;++j)
			// fall piece by piece
            for (int i=12;i>=0;--i)
				// if not empty and the slot below is empty
                if(grid[j][i] != -1 && grid[j][i+1] == -1){
					// drop it by one
                    grid[j][i+1] = grid[j][i];
					// old place is empty now
                    grid[j][i] = -1;
					// this is not over yet
                    changed = true;
					// next column
                    break;
                }
        return changed;
    }

    // repaint the screen freezing it for a while to make it seem more dynamic
    void refresh(boolean clip, int offset){
        // paintScreen reads these fields, and serviceRepaints blocks until the paint finishes, so
        // callers may change the board right after. The 10 ms pause paces the animation frames.
        clipEnabled = clip;
        fallOffset = offset;
        repaint();
        serviceRepaints();
        pause(10);
    }
    // draw digits and return with rightx coordinate
    public int drawNumber(Graphics gr, int number, int x, int y) {
        // Draws digits left to right with a 1-pixel gap after each and returns the x just past the
        // last digit, without a trailing gap. With 5-pixel digits, 407 drawn from x = 10 puts its
        // digits at 10, 16 and 22 and returns 27. Numbers of 100000 or more draw nothing and
        // return x. Anchor 20 is TOP|LEFT.
        if(number >= 10000)
            if(number >= 100000)
                return x;
            else{
                gr.drawImage(digitImages[number/10000],x,y,20);
                x += digitImages[number/10000].getWidth()+1;
                gr.drawImage(digitImages[number/1000%10],x,y,20);
                x += digitImages[number/1000%10].getWidth()+1;
                gr.drawImage(digitImages[number/100%10],x,y,20);
                x += digitImages[number/100%10].getWidth()+1;
                gr.drawImage(digitImages[number/10%10],x,y,20);
                x += digitImages[number/10%10].getWidth()+1;
                gr.drawImage(digitImages[number%10],x,y,20);
                return x+digitImages[number%10].getWidth();
            }
        else
            if(number >= 1000){
                gr.drawImage(digitImages[number/1000],x,y,20);
                x += digitImages[number/1000].getWidth()+1;
                gr.drawImage(digitImages[number/100%10],x,y,20);
                x += digitImages[number/100%10].getWidth()+1;
                gr.drawImage(digitImages[number/10%10],x,y,20);
                x += digitImages[number/10%10].getWidth()+1;
                gr.drawImage(digitImages[number%10],x,y,20);
                return x+digitImages[number%10].getWidth();
            }
            else if(number >= 100){
                gr.drawImage(digitImages[number/100],x,y,20);
                x += digitImages[number/100].getWidth()+1;
                gr.drawImage(digitImages[number/10%10],x,y,20);
                x += digitImages[number/10%10].getWidth()+1;
                gr.drawImage(digitImages[number%10],x,y,20);
                return x+digitImages[number%10].getWidth(); 
            }
			else if(number >= 10){
				gr.drawImage(digitImages[number/10],x,y,20);
                x += digitImages[number/10].getWidth()+1;
                gr.drawImage(digitImages[number%10],x,y,20);
                return x+digitImages[number%10].getWidth();
			}
            else{
				gr.drawImage(digitImages[number],x,y,20);
				return x+digitImages[number].getWidth();
			}
    }	

    // removing pieces
    void vanishGroup() {
		
        // Removes the currently selected group, which must have at least two cells. It animates
        // the removal, adds removed*removed to the score (5 pegs score 25), then animates gravity
        // and column shifting. The selection and its bounding box must come from a fresh
        // selectGroup, because the blink frames clip to that box.
        int[][] newGrid = new int[GRID_WIDTH][GRID_HEIGHT];
        int removed;
        busy = true;
        
        // save old grid (for visual feedback)
        for (int i = 0; i<GRID_WIDTH; ++i)
            for (int j = 0; j<GRID_HEIGHT; ++j)
                savedGrid[i][j] = grid[i][j];
        
        // delete selected cells
        removed = removeSelected();
        
        // save the new grid
        for (int i = 0; i<GRID_WIDTH; ++i)
            for (int j = 0; j<GRID_HEIGHT; ++j)
                newGrid[i][j] = grid[i][j];
        
        // show which pieces get deleted
        for (int k = 0; k<3; ++k) {
            // Three blinks, each switching between the old board and the board without the group,
            // clipped to the group's bounding box.
            for (int i = 0; i<GRID_WIDTH; ++i)
                for (int j = 0; j<GRID_HEIGHT; ++j)
                    grid[i][j] = savedGrid[i][j];
            refresh(true,0);
            for (int i = 0; i<GRID_WIDTH; ++i)
                for (int j = 0; j<GRID_HEIGHT; ++j)
                    grid[i][j] = newGrid[i][j];
			refresh(true,0);
        }
        
        // update score
		score += removed*removed;
        
        // falling pieces
        do {
            // Each gravity step is shown at offsets 0, 1 and 2 (0, 4 and 8 pixels) before
            // dropPieces commits the move, so frames are painted even before the first drop; the
            // loop ends once nothing moved.
            for (int offset = 0; offset<3; ++offset)
                refresh(true,offset);
        } while(dropPieces());
        // Final frame with every peg at rest.
        refresh(true,0);
        
        // shrink left from empty columns
        minCol = -1;
        // minCol is -1 here so each clipped frame covers the whole grid; one empty column is
        // removed per frame, so columns slide left one step at a time.
        while(removeEmptyColumn())
			refresh(true,0);
        busy = false;
    }

    // if better: store this
    public boolean addHighScore(int s, int l) {
        // Inserts into the descending table at the first index whose score is no greater than s,
        // so a tie goes above the older entry. Lower entries shift down and the last one drops
        // off. Example: [50,30,30,0,...] with s = 30 becomes [50,30,30,30,...] and returns true.
        // It returns false only if s is below all 15 scores, which cannot happen while zero
        // entries remain and s >= 0.
        int i = 0;
        int j = HIGH_SCORE_COUNT;
        int k = 0;
        while (i<j) {
            if(s>=scores[i]) {
                for (k=j-1; k>i;--k) {
                    scores[k]=scores[k-1];
                    scoreLevels[k]=scoreLevels[k-1];
                }
                scores[i]=s;
                scoreLevels[i]=l;
                return true;
            }
            ++i;
        }
        return false;
    }

    // remove the first empty column, shifting the rest left
    public boolean removeEmptyColumn() {
        // Looks only at columns before the last used one, so trailing empty columns never count. A
        // shift copies columns i+1 to 12 one place left and clears column 12. Example: columns 0
        // to 4 used and column 2 empty; columns 3 and 4 move to 2 and 3, and the next call finds
        // last = 3 with no gap and returns false.
        for (int i=0,last=lastUsedColumn();i<last;++i) {
            int empty=1;
            for (int j=0;j<GRID_HEIGHT;++j)
                if(grid[i][j]!=-1)
                    empty=0;
            if(empty != 0) {
                for (int k=i+1;k<GRID_WIDTH;++k)
                    for (int j=0;j<GRID_HEIGHT;++j)
                        grid[k-1][j]=grid[k][j];
                for (int j=0;j<GRID_HEIGHT;++j)
                    grid[12][j]=-1;
                return true;
            }
        }
        return false;
    }

    // is this position a losing one
    public boolean noMovesLeft() {
        // Checks each cell's right and lower neighbours only, which covers every adjacent pair
        // once. The board is stuck when no two adjacent non-empty cells share a colour.
        for (int i=0;i<GRID_WIDTH;++i) {
            for (int j=0;j<GRID_HEIGHT;++j) {
                if(i<12 && grid[i][j]!=-1 && grid[i][j]==grid[i+1][j])
                    return false;
                if(j<13 && grid[i][j]!=-1 && grid[i][j]==grid[i][j+1])
                    return false;
            }
        }
        return true;
    }

    // index of the last column in use
    public int lastUsedColumn() {
        // Scans from column 12 down and returns the highest index holding a peg. An empty grid
        // also returns 0, so the win test lastUsedColumn() < widthLimit holds for an empty board.
        for (int i=12;i>=0;--i) {
            int empty=1;
            for (int k=0;k<GRID_HEIGHT;++k)
                if(grid[i][k]!=-1)
                    empty=0;
            if(empty==0)
                return i;
        }

        return 0;
    }

    // number of pegs in the tallest column
    public int tallestColumnHeight() {
        // Counts pegs in each column up to the last used one; after gravity the pegs sit at the
        // bottom, so the count is the column's height.
        int max=0;
        for (int j=0,last=lastUsedColumn();j<=last;++j) {
            int count=0;
            for (int i=0;i<GRID_HEIGHT;++i)
                if(grid[j][i]!=-1)
                    ++count;
            if(count>max)
                max=count;
        }

        return max;
    }
    
    /**
     * Makes two passes: the first skips up to 32768 bytes to learn the length, and the second
     * reopens the stream and reads that many bytes. It returns null for a null name, a missing
     * resource, an empty resource or an IOException.
     */
    public static byte[] loadResource(String name){
        byte[] data = null;
        InputStream is=null;
        int len;
        try{
            if (name==null)
				return null;
            is = Runtime.getRuntime().getClass().getResourceAsStream(name);
            if (is==null)
				return null;
            len = (int) is.skip(1024*32);
			is.close();
            if (len<1)
				return null;
            is=Runtime.getRuntime().getClass().getResourceAsStream(name);
            data = new byte[len];
            is.read(data);
            is.close();
        }catch(IOException e){ return null;}
        return data; 
    }
    
    /**
     * Returns -1, 0 or 1 according to the sign of x.
     */
    int sign(int x){
        int s=0;
        if (x<0) s=-1;
        else if (x>0) s=1;
        return s;
    }
    

    /**
     * Unlike refresh, this leaves the clip and fall fields unchanged and does not pause.
     */
    public void flushRepaint() {
        repaint();
        serviceRepaints();
    }

    ////////////////////////////////////////////////////////////////////////
	/////////////////////////////// event handling
    ////////////////////////////////////////////////////////////////////////

    public void run() {
        // show title screen
        phase = 101;
        // Phase 101 makes paint draw only titleImage, and keyPressed ignores keys until the phase
        // changes.
        flushRepaint();
        try {
            Thread.sleep(1500);
        } catch (InterruptedException ex) {}
        // From here on, paint shows paintScreen and keys reach handleKey.
        phase = STATE_RUNNING;
        flushRepaint();
        
        // idle loop
        for (;;) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException i) {}
        }//keys are handled in keyPressed
    }

    /**
     * Stores g in the graphics field because paintScreen draws through that field; any other phase
     * paints nothing.
     */
    public void paint(Graphics g) {
        graphics = g;
		
        switch(phase){
		case 101:
			g.drawImage(titleImage,0,0,0);
			break;
		case STATE_RUNNING:
			paintScreen();
			break;
		}
	}

	/**
	 * Pads text with a space on each side and fills a black box behind it, from textHeight+2 above
	 * py to one pixel below. The box is shifted left for HCENTER or RIGHT anchors; the text is
	 * drawn at py-1 with the caller's anchor.
	 */
	public void drawLabel(int px, int py, int align, String text, Graphics graphics) {
		String text2;
		
        text2 = new StringBuffer(" ").append(text).append(" ").toString();
		
		graphics.setFont(font);
        int textWidth = font.stringWidth(text2);
        int textHeight = font.getHeight()-1;
        int px2 = px;

        if ((align & Graphics.HCENTER) != 0)
          px2 = px - textWidth / 2;
        else if ((align & Graphics.RIGHT) != 0)
          px2 = px - textWidth;
        graphics.setColor(0x000000);
        graphics.fillRect(px2, py - textHeight - 2, textWidth + 1, textHeight + 3);
        graphics.setColor(0xB0FFFF);
        graphics.drawString(text2, px, py - 1, align);
	}

	/**
	 * Returns false only if interrupted; refresh ignores the result.
	 */
	private boolean pause(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        }
        catch (InterruptedException ie) {
            return false;
        }
    }

    public void paintScreen(){
        int i,j,k,shifted,rankEnd;

        // When clipping with minCol -1, the clip is the whole 156 by 168 grid area. Otherwise it
        // is the bounding box: minCol 3, maxCol 5 and maxRow 7 give x = 48, width 36 and height
        // 96.
        if(clipEnabled) {
            if(minCol == -1) 
                graphics.setClip(GRID_ORIGIN_X,GRID_ORIGIN_Y,CELL_SIZE*GRID_WIDTH,CELL_SIZE*GRID_HEIGHT);
            else
                graphics.setClip(GRID_ORIGIN_X + (minCol)*CELL_SIZE,GRID_ORIGIN_Y,CELL_SIZE*(maxCol-minCol+1),CELL_SIZE*(maxRow+1));
        }

        // background image
        switch(screen){
		// Screens 1 and 2 share the board background; screen 2 adds the dialog and its button
		// later.
		case 1:                             // game canvas
			graphics.drawImage(backgroundImage,0,0,20);
			break;
		case 2:                             // alerts
			graphics.drawImage(backgroundImage,0,0,20);
			if(overlayKind == OVERLAY_LEVEL_COMPLETED)
				graphics.drawImage(continueButton,getWidth() - continueButton.getWidth(),getHeight() - continueButton.getHeight(),20);
			else
				graphics.drawImage(restartButton,getWidth() - restartButton.getWidth(),getHeight() - restartButton.getHeight(),20);
			break;
		case SCREEN_MENU:                   // main menu
			graphics.drawImage(menuImage,0,0,20);
			// The pointer's y is 62 + 18*menuIndex, so entry 0 (Continue) sits at 62 and Play at
			// 80; the Continue button is drawn at 62 only while canContinue is set.
			graphics.drawImage(arrowImages[1],26,116-54+18*menuIndex,20);
            if(canContinue)
                graphics.drawImage(contButton,38,116-54,0);
			break;
		case SCREEN_HIGH_SCORES:            // high score screen
			graphics.drawImage(helpImage,0,0,20);
			graphics.setColor(0xEDAB27);
			graphics.setFont(font);
			graphics.setColor(233,171,39);
            graphics.drawString(MESSAGES[7],getWidth() / 2,2,17);
			graphics.setColor(0xFFFFFF);
			// Fifteen rows at 11-pixel spacing from y = 24. Each row shows the rank, the separator
			// 6 pixels lower, the score at x = 33, and the level image with the one-based level.
			for(i=0;i<HIGH_SCORE_COUNT;++i) {
                rankEnd = drawNumber(graphics,i+1,8,24+11*i);
                graphics.drawImage(digitImages[10],rankEnd+1,30+11*i,20);
                drawNumber(graphics,scores[i],33, 24+11*i);
                graphics.drawImage(levelImage,100,24+11*i,20);
                drawNumber(graphics,scoreLevels[i]+1,153, 24+11*i);
			}
			break;
		case 5:                             // how to play
			graphics.drawImage(helpImage,0,0,20);
			graphics.drawImage(nextImage,0,getHeight()-nextImage.getHeight(),20);
			graphics.setColor(0xEDAB27);
			graphics.setFont(font);
			// helpPage is zero-based, so the first page shows as page 1.
			graphics.drawString("Rules (page "+(helpPage+1)+" of 3)",88,10,17);
			graphics.setColor(0xFFFFFF);
			for(i=0;i<HELP_PAGES[helpPage].length;++i)
                graphics.drawString(HELP_PAGES[helpPage][i],24,30+i*15,20);
			break;
		}
        if((screen == 1 || screen == 2) && widthLimit > 0 && heightLimit > 0){
            // The width arrow sits below column widthLimit-1, the last allowed column.
            graphics.drawImage(arrowImages[0],GRID_ORIGIN_X+(widthLimit-1)*CELL_SIZE,174,20);
            // The height arrow marks the top of the allowed band: heightLimit 12 puts it at y = 5
            // + 12*2 = 29.
            graphics.drawImage(arrowImages[1],4,GRID_ORIGIN_Y+CELL_SIZE*(GRID_HEIGHT-heightLimit),20);
        }

		if(screen == 1 || screen == 2) {
            // A clipped paint with a known box draws only columns minCol to maxCol; any other
            // paint draws all 13.
            if(clipEnabled && minCol != -1){
                j = minCol;
                k = maxCol+1;
            }
            else{
                j = 0;
                k = GRID_WIDTH;
            }
            // draw pieces
            for (i=j,shifted=0;i<k;++i,shifted=0) {
                // Rows are scanned bottom to top, so the first peg found with a gap below is the
                // one dropPieces moves next; shifted is reset for each column.
                for (int row=GRID_HEIGHT-1;row>=0;--row)
                    if(grid[i][row] != -1) {
                        if(fallOffset == 0){
                            if(selected[i][row] == 0)
                                graphics.drawImage(pieceImages[grid[i][row]],GRID_ORIGIN_X+CELL_SIZE*i,GRID_ORIGIN_Y+CELL_SIZE*row,20);
                            else
                                graphics.drawImage(selectedPieceImages[grid[i][row]],GRID_ORIGIN_X + i*CELL_SIZE+1,GRID_ORIGIN_Y+row*CELL_SIZE+1,20);
                        }
                        else if(shifted == 0 && row<GRID_HEIGHT-1 && grid[i][row+1] == -1){
                            // only the lowest piece above a gap is drawn shifted while falling
                            graphics.drawImage(pieceImages[grid[i][row]],GRID_ORIGIN_X+CELL_SIZE*i,GRID_ORIGIN_Y+CELL_SIZE*row+4*fallOffset,20);
                            shifted = 1;
                        }
                        else
                            graphics.drawImage(pieceImages[grid[i][row]],GRID_ORIGIN_X+CELL_SIZE*i,GRID_ORIGIN_Y+CELL_SIZE*row,20);
                    }
                
            }
            // These numbers sit below the grid, outside any clip region, so they are drawn only on
            // unclipped paints.
            if(!clipEnabled){
                drawNumber(graphics,score,61,185);
                drawNumber(graphics,level+1,61,198);
            }
        }
        // cursor
        if(screen == 1 && !busy)
            graphics.drawImage(cursorImage,GRID_ORIGIN_X+cursorX*CELL_SIZE,GRID_ORIGIN_Y+cursorY*CELL_SIZE,20);

        // The dialog is drawn over the board, which is painted above it.
        if(screen == 2) {
            // alert
            graphics.drawImage(dialogImage,23,41,20);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(font);
            
            switch(overlayKind) {
            case OVERLAY_LEVEL_COMPLETED:
                graphics.drawString(MESSAGES[0],90,59,17);
                graphics.drawString(new StringBuffer().append(MESSAGES[1]).append(score).toString(),90,73,17);
                graphics.drawString(MESSAGES[2],90,87,17);
                break;

            case OVERLAY_STUCK:
                graphics.drawString(MESSAGES[3],90,59,17);
                graphics.drawString(new StringBuffer().append(MESSAGES[4]).append(score).toString(),90,73,17);
                if(newHighScore)
                    graphics.drawString(MESSAGES[5],90,87,17);
                else
                    graphics.drawString(MESSAGES[6],90,87,17);
            }
        }

		// Restores the full clip so later unclipped paints are not limited to the grid box.
		if(clipEnabled)
            graphics.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    }


	// key handling
    public void keyPressed(int key) {
        // Keys pressed during the title phase are dropped.
        switch(phase){
			case STATE_RUNNING:
				handleKey(key);
				break;
		}
    }

    public void handleKey(int key) {
        // Raw soft-key codes are handled before game actions; on the menu, the left soft key is
        // turned into FIRE.
        int gAct = this.getGameAction(key);

        if(screen == SCREEN_MENU) {
			switch(key){
				case KEY_SOFT_RIGHT:
					midlet.destroyApp(false);
					midlet.notifyDestroyed();
					return;
				case KEY_SOFT_LEFT: gAct = FIRE; break;
			}
            switch(gAct) {
			case UP:
                // Entry 0 can be reached only while a paused game exists; otherwise moving up from
                // Play lands on 0 and snaps back to Play.
                if(menuIndex > 0) {
                    menuIndex--;
                    if(menuIndex == 0 && !canContinue) menuIndex = MENU_PLAY;
                    refresh(false,0);
                }
                return;
			case DOWN:
                // Moving down stops at MENU_RULES, the last entry.
                if(menuIndex < MENU_RULES) {
                    ++menuIndex;
                    refresh(false,0);
                }
                return;
			case FIRE:
                // Resumes the paused game without touching the grid, score or level.
                if(menuIndex==0){
					screen = 1;
					refresh(false,0);
					return;
                }
				else if(menuIndex==MENU_PLAY){
					// A new game drops the paused one, so Continue disappears from the menu.
					canContinue = false;
					menuIndex = MENU_PLAY;
					screen = 1;
					level = 0;
					score = 0;
					startLevel(level);
					refresh(false,0);
					return;
				}else if(menuIndex==MENU_HIGH_SCORES){
					screen = SCREEN_HIGH_SCORES;
					refresh(false,0);
					return;
				}else if(menuIndex==MENU_RULES){
					screen = 5;
					helpPage = 0;
					refresh(false,0);
					return;
				}
			}
        }
        
        if(screen == SCREEN_HIGH_SCORES && key == KEY_SOFT_RIGHT){
            screen = SCREEN_MENU;
            refresh(false,0);
            return;
		}

		if(screen == 5){
			if(key == KEY_SOFT_RIGHT){
                screen = SCREEN_MENU;
                refresh(false,0);
                return;
            }else if(key == KEY_SOFT_LEFT || gAct==DOWN){
				// Pages wrap both ways, so the three pages cycle.
				++helpPage;
                if(helpPage == HELP_PAGES.length) helpPage = 0;
                refresh(false,0);
                return;
			}else if(gAct==UP){
                --helpPage;
                if(helpPage == -1) helpPage = HELP_PAGES.length - 1;
                refresh(false,0);
                return;
			}
		}

        // Right soft key on the dialog: after a completed level it advances a level and keeps the
        // score; after being stuck it restarts at level 0 with score 0.
        if(screen == 2 && key == KEY_SOFT_RIGHT) {
			if(overlayKind == OVERLAY_LEVEL_COMPLETED) {
				screen = 1;
				++level;
				startLevel(level);
                refresh(false,0);
                return;
            }else{
                screen = 1;
				level = 0;
				score = 0;
                startLevel(level);
                refresh(false,0);
                return;
			}
        }

        if(screen == 1) {
			// star key jumps to the level-completed dialog
			if(key == KEY_STAR) {
				screen = 2;
				overlayKind = OVERLAY_LEVEL_COMPLETED;
				refresh(false,0);
				return;
			}
			
            switch(key) {
            case KEY_SOFT_RIGHT:
                // Leaving for the menu keeps the board and score and preselects Continue (entry
                // 0).
                canContinue = true;
                menuIndex = 0;
                screen = SCREEN_MENU;
                refresh(false,0);
                return;
            }
        switch(gAct){
            case UP:
                // Moves are clamped to the grid. The group is recomputed only when the new cell is
                // outside the current selection, so moving within a group keeps its highlight;
                // minCol is then set to -1.
                if(cursorY > 0) --cursorY;
                if(selected[cursorX][cursorY] == 0) {
                    selectGroup(cursorX,cursorY);
                    minCol = -1;
                }
                refresh(false,0);
                break;
            case DOWN:
                if(cursorY < 13) ++cursorY;
                if(selected[cursorX][cursorY] == 0) {
                    selectGroup(cursorX,cursorY);
                    minCol = -1;
                }
                refresh(false,0);
                break;
            case LEFT:
                if(cursorX > 0) --cursorX;
                if(selected[cursorX][cursorY] == 0) {
                    selectGroup(cursorX,cursorY);
                    minCol = -1;
                }
                refresh(false,0);
                break;
            case RIGHT:
                if(cursorX < 12) ++cursorX;
                if(selected[cursorX][cursorY] == 0) {
                    selectGroup(cursorX,cursorY);
                    minCol = -1;
                } 
                refresh(false,0);
                break;   
            case FIRE: 
                // FIRE on an empty cell does nothing.
                if(grid[cursorX][cursorY] != -1) {
                    // The first press on an unmarked cell only selects its group; a second press
                    // on a marked cell removes it.
                    if(selected[cursorX][cursorY] == 0) {
                        selectGroup(cursorX,cursorY);
                        return;
                    }
                    // Reselecting refreshes the bounding box that vanishGroup's clipped frames
                    // rely on.
                    selectGroup(cursorX,cursorY);
                    vanishGroup();
                    // A peg may have dropped or shifted into the cursor cell, so its group is
                    // highlighted anew.
                    if(grid[cursorX][cursorY] != -1)
                        selectGroup(cursorX,cursorY);
                    refresh(false,0);
                    // Win check: lastUsedColumn() is the last used column index, so columns in use
                    // = index + 1 <= widthLimit. No column may hold more than heightLimit pegs.
                    // This is tested before the no-moves check, so a board within the limits wins
                    // even when stuck.
                    if(lastUsedColumn() < widthLimit && tallestColumnHeight() <= heightLimit) {
                        screen = 2;
                        overlayKind = OVERLAY_LEVEL_COMPLETED;
                        refresh(false,0);
                        return;
                    }
                    // Stuck ends the game: the score goes into the table with its zero-based level
                    // and is saved only if it was inserted.
                    if(noMovesLeft()) {
                        screen = 2;
                        overlayKind = OVERLAY_STUCK;
                        newHighScore = addHighScore(score,level);
                        if(newHighScore) saveHighScores();
                        refresh(false,0);
                    }
                } 
            }
        }
    }

    public void keyReleased(int key){
    }

    private void loadHighScores(){
        RecordStore rs = null;
        byte[] readBytes;
        DataInputStream dataInput;
		try{
			// Opened without creating; if the store does not exist, the exception is swallowed and
			// the table stays all zeros.
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME,false);
			// Record 1 holds 15 pairs of (score, level) ints, 120 bytes in the order
			// saveHighScores writes them.
			readBytes = rs.getRecord(1);
			try{
                dataInput = new DataInputStream(new ByteArrayInputStream(readBytes));
                for(int i = 0; i < HIGH_SCORE_COUNT;++i){
                    scores[i] = dataInput.readInt();
                    scoreLevels[i] = dataInput.readInt();
                }
			}catch(IOException ioe){
                // A short record fills only the entries read before the exception.
                System.out.println(ioe);
			}         
			rs.closeRecordStore();
		}catch(Exception ex){ ;}
    }

	public void saveHighScores(){
        RecordStore rs;
		DataOutputStream dataOutput;
		ByteArrayOutputStream baos;
		byte[] b; 
		try{
            // Creates the store on first save; the first save adds the record and later saves
            // overwrite record 1 with the same 120-byte layout that loadHighScores reads.
            rs = RecordStore.openRecordStore(RECORD_STORE_NAME,true);
			try{
                baos = new ByteArrayOutputStream();
				dataOutput = new DataOutputStream(baos);
                for(int i = 0; i < HIGH_SCORE_COUNT;++i){
                    dataOutput.writeInt(scores[i]);
                    dataOutput.writeInt(scoreLevels[i]);
				}
				b = baos.toByteArray();
                if(rs.getNumRecords() == 0)
					rs.addRecord(b,0,b.length);
                else
					rs.setRecord(1,b,0,b.length);
			}catch(IOException ioe){ ;}
			rs.closeRecordStore();
		}catch(Exception ex){ ;}
	}

}
