/*
 * A full-screen Nokia canvas that drives the whole game: one background thread loops while the
 * canvas is visible, calling battle.update during active play or advancing the opening walk-in,
 * then repainting synchronously and sleeping frameDelay milliseconds. The byte state chooses which
 * draw method paint calls and how keyPressed reacts; setState enters a screen, resetting
 * frameCount, menuCursor and textLines and setting up that screen's text, counters or music. Many
 * screens time themselves by frameCount or storyCount, which advance inside their own paint, and
 * several call setState from paint to move on, so the logo, loading, intro and ending sequences
 * run as chains of frames. Text screens share one paging set (textLines, firstLine, lastLine,
 * linesPerPage, textY). The sound setting and a five-row ranking persist in RMS record stores, and
 * music plays through Nokia Sound objects loaded from .ott resources.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Created when the state 2 loading screen is entered and null before that, so the logo states
     * 0 and 1 must not reach it; loadResources then fills its image arrays, and most later screens
     * draw backgrounds and figures through it.
     */
    private BattleScreen battle;

    protected Font font;
    /**
     * Cached line height. Dialogue boxes space lines fontHeight + 8 apart, full-page and fading
     * text fontHeight + 10, and every page size below is derived from it.
     */
    private int fontHeight;
    /**
     * Counts paints since the last setState, which zeroes it; splash, title, thanks and cutscene
     * music time themselves from it, so their speed follows the paint rate rather than wall time.
     */
    protected int frameCount;
    /**
     * Current screen, one of the state constants below; paint, setState and keyPressed switch on
     * the same values written as plain numbers.
     */
    public byte state;
    public byte phase;
    /**
     * Screen identifiers. The switches elsewhere use numeric case labels (0 to 13, 15 to 17), so
     * changing a value here requires changing those labels to match.
     */
    public final byte stateMspLogo;
    public final byte stateSpLogo;
    public final byte stateCpLogo;
    public final byte stateTitle;
    public final byte stateMenu;
    public final byte stateStory;
    public final byte stateStageIntro;
    public final byte stateGame;
    public final byte stateAbout;
    public final byte stateGameOver;
    public final byte stateHelp;
    public final byte stateSettings;
    public final byte stateThanks;
    public final byte stateCutscene;
    public final byte stateHiScore;
    public final byte stateCharSelect;
    public final byte stateStoryText;
    /**
     * Both are loaded when the title state is entered; drawTitle shows only black while titleImage
     * is null.
     */
    private Image backgroundImage;
    private Image titleImage;
    private Thread loopThread;
    /**
     * Milliseconds the loop thread sleeps after each synchronous repaint; the constructor sets 10.
     */
    private long frameDelay;
    /**
     * Cleared by hideNotify and set by showNotify; the loop thread does no update or repaint while
     * it is false, and the first key press after hiding only sets it again.
     */
    private boolean visible;
    /**
     * Meaningful in state 5: when true the battle is not updated, paint shows the pause menu and
     * keys drive that menu instead of movement. It stays true while about, help or settings are
     * opened from that menu, which is how their back key finds its way back.
     */
    protected boolean paused;
    /**
     * Step counter shared by loadResources during loading (state 2) and advanceIntroStep during
     * the stage intro (state 4); each paint of those screens advances it by one, and setState
     * zeroes it on entry to either.
     */
    private int loadStep;
    /**
     * Highlighted row: 0 to 5 on the main menu, 0 to 4 on the pause menu, the row on settings, and
     * 0 (character) or 1 (difficulty) on character select. setState resets it to 0.
     */
    private int menuCursor;
    /**
     * 0 to 2, wrapping at character select. Derived indices: portrait sprite characterIndex + 1,
     * figure playerImages[2 + 2 * characterIndex], and ranking id characterIndex + 1, so an id of
     * 0 can mark an empty ranking row.
     */
    protected int characterIndex;
    private Image logoImage;
    /**
     * Paging state shared by every text screen: textLines holds the wrapped lines, lines from
     * firstLine up to but not including lastLine are shown, the first at y = textY, and paging
     * moves firstLine by linesPerPage.
     */
    private String[] textLines;
    private int textY;
    private int firstLine;
    private int lastLine;
    private int linesPerPage;
    private static final String[] menuItems;
    /**
     * One value per settings row, indexed like settingItems and recordNames: 0 picks the row's
     * first option text and 1 the second. playMusic plays nothing unless optionValues[0] is 0.
     */
    private int[] optionValues;
    private static final String[][] settingItems;
    /**
     * Shared by the option and ranking methods; each opens the store, reads or writes and closes
     * it within one call, and recordBytes is scratch space for the record being moved.
     */
    private static RecordStore recordStore;
    private static byte[] recordBytes;
    private static String[] recordNames;
    private static final String[] pauseMenuItems;
    private Image[] loadedImages;
    public Random random;
    protected int currentStage;
    int spareTimer;
    int spareCounter;
    public PlayerStats helper;
    /**
     * Track index and loop argument of the last sound that started, -1 before any; showNotify
     * replays them when the canvas returns outside a battle.
     */
    private int[] lastSoundState;
    /**
     * 18 images copied from the loaded list at loading step 6. Indices used here: 1 to 3 character
     * portraits and icons, 7 to 9 ranking icons (id + 6), 11 the corner mark of dialogue boxes, 12
     * and 13 the markers beside the difficulty name.
     */
    protected Image[] sprites;
    /**
     * Which character the title screen runs across, 0 to 2, picked again every 120 frames.
     */
    private int randomIndex;
    /**
     * 0 to 2, default 1; starting a game sets lives to 5 - 2 * difficulty, giving 5, 3 or 1.
     */
    private int difficulty;
    private String[] difficultyNames;
    /**
     * Scene counter for the opening story (state 11), the ending cutscene (13) and game over (7);
     * each screen gives its ranges a different meaning, and setState zeroes it on entry to all
     * three.
     */
    private int storyCount;
    /**
     * Speaker portrait per dialogue line: row is chapter, entry is line, value is a sprite index,
     * with -1 meaning the player's own character. Rows 1 to 10 have as many entries as the
     * matching storyTexts row; row 0 has two, one per walk-in line.
     */
    private int[][] portraitTable;
    public String[][] storyTexts;
    public int storyLine;
    private String[] battleResults;
    private String endingText;
    private String[] levelNames;
    /**
     * Sprite index drawn beside the current dialogue line, resolved by loadStoryLine.
     */
    private int portraitIndex;
    /**
     * Public fields read by state 17; once storyLine reaches storyLineCount the dialogue returns
     * to state 5.
     */
    public int storyChapter;
    public int storyLineCount;
    /**
     * Five rows of {character id 1 to 3, score}, kept in descending score order; an id of 0 marks
     * an empty row and ends the list for drawing and saving.
     */
    private int[][] hiScores;
    private Sound music;
    /**
     * Track index last started, or -1 when none; playMusic uses it to avoid restarting a track
     * already current.
     */
    private int currentMusic;
    /**
     * Read once in the constructor; every layout in this class is computed from these two values.
     */
    protected int screenWidth;
    protected int screenHeight;

    public GameCanvas() {
        this.battle = null;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();
        this.frameCount = 0;
        this.state = 0;
        this.phase = 0;
 this.stateMspLogo = 0;
        this.stateSpLogo = 1;
 this.stateCpLogo = 2;
  this.stateStoryText = 17;
this.stateTitle = 12;
       this.stateMenu = 3;
           this.stateStory = 11;
        this.stateStageIntro = 4;
        this.stateGame = 5;
        this.stateAbout = 6;
   this.stateGameOver = 7;
  this.stateHelp = 8;
      this.stateSettings = 9;
    this.stateThanks = 10;
      this.stateCutscene = 13;
    this.stateHiScore = 15;
          this.stateCharSelect = 16;
      this.loopThread = null;
        this.frameDelay = 0L;
       this.visible = false;
       this.paused = false;this.menuCursor = 0;
                this.characterIndex = 0;
              this.textLines = null;this.textY = 0;
             this.linesPerPage = 0;
            // Seeded from the clock, so title picks and the ending jitter differ between runs.
            this.optionValues = new int[] { 0 };this.random = new Random(System.currentTimeMillis());
   this.currentStage = -1;
        this.spareTimer = 0;
    this.spareCounter = 0;
   this.lastSoundState = new int[2];
      this.difficulty = 1;
      this.difficultyNames = new String[] { "\u7b80\u5355", "\u4e00\u822c", "\u56f0\u96be" };
        this.storyCount = 0;
 this.portraitTable = new int[][] { { -1, -1 }, { 1, 2, 1, 3 }, { 2, 3, 2, 1 }, { 3, 1, 3, 2 }, { -1, 4 }, { 4, -1 }, { -1, 5, -1, 5, -1 }, { 5, -1 }, { 6, -1, 6 }, { 6, -1 }, { 1, 2, 3, 0, 3 } };

        this.storyTexts = new String[][] { { "我晚来一步,师傅已被那个牛头怪抓去了, 我要去牛头山救师傅~~", "二师弟和三师弟也在去牛头山的路上了,要赶紧和他们会合!!", "大师兄和三师弟也在去牛头山的路上了,要赶紧和他们会合!!", "大师兄和二师兄也在去牛头山的路上了,要赶紧和他们会合!!" },
                                                 { "胖子,动作快点,要是师傅出了事我可不饶你!", "好,大师兄你打头阵,我垫后,有事就吆喝一声,按'*'叫我!", "师弟,我打头阵,你快快跟上!救师傅要紧!", "救师傅要紧,我来垫后,要帮忙师兄只管按'*'叫我吧!" },
            { "师弟呀!你怎么还在这里,比我还慢,我要告诉大师兄去!!", "师兄,妖怪太多,不好办呀,要是大师兄在就好了!哎呀!那边又来了一群,我去抵挡他们,师兄要是需要帮忙按'*'叫我吧!", "大师兄,可找到你啦!这一路可累坏我了!师兄你走前面,我垫后!", "胖子,对付不了了就按'*'CALL我!!我先走一步!" }, { "大师兄,可找到你啦!我们快去救师傅吧!", "师弟,我打头阵,如果有危险就按'*'叫我吧!", "二师兄,你怎么还在这里,快快去救师傅啊!", "我这不是来了嘛!!你看那里有妖怪,你快去,我来对付这里的,要帮忙就按'*'喊我." } ,
                                                 { "哇好大一个红喜蛋!", "我是鸡蛋?你不也是只鸡蛋!听你说话口气不小,那就让我来会会你!接招吧!" },
                                                 { "好厉害啊!我输了,好,我会记住今天的失败!!我还会回来的!!", "这孩子做事那么认真啊!要是能来我们寺庙里就好了!!禅房都好几月没人打扫整理了!哎!" } ,
                                                 { "挡路者何人?", "我是你独角爷爷,这片山里我最大!", "快快让开,大爷我找你们家双角!", "哈呀,想找我大哥?没这么容易,他出远门了,不在家.你们回去吧,再不走,别怪爷爷我不留情面!", "想骗我没那么简单,我倒要去看看他在不在!" }, { "好汉手下留情,是我错了,我哥他在,就在前面,放我一条生路吧!", "哼,算你识相!闪一边去!" }, { "听说你们找我?有什么事吗?", "大个子,别装傻,把我们师傅放了,我就饶你一命!要不然,有你好看!", "你要我好看?就凭你那小豆子一样的身子?哈哈哈~~那就让你看看我的厉害!" } ,
                                                 { "啊!!", "终于,打倒你了!!好艰难!快去救师傅!" } ,
                                                 { "师傅,您没事吧?徒儿们来救你啦!", "是呀,师傅,我一大早,饭也没吃,就赶来了!现在看到您没事,那真是太好了!", "师傅没事就好!", "哈哈~好徒儿啊~为师真想你们呀!!", "师傅既然没事,我们就回去吧!" } };
        this.storyLine = 0;
            this.battleResults = new String[] { "啊!!我被打败了,这次我救不了师傅了!以后的事就全靠", "两位师弟了!", "三师弟和大师兄!", "两位师兄了!" };
                 this.endingText = "后来,3Q大师师徒4人又回到了他们的小破庙里,开始了平平安安的生活!不知道下一次等待他们的将是什么样的挑战!!";
                 this.levelNames = new String[] { "荒漠", "森林", "高山", "洞穴", "云海" };
                   this.loadedImages = new Image[109];
     this.frameCount = 0;
     this.screenWidth = getWidth();
     this.screenHeight = getHeight();
     this.currentMusic = -1;
            this.lastSoundState[0] = -1;
            this.lastSoundState[1] = -1;
                this.frameDelay = 10L;
     this.hiScores = new int[5][2];
        // Loads the first logo before the thread exists, so the first paint already has an image.
        this.setState(this.stateMspLogo);
        // Done last, after every field above is set, because run reads state and battle from the
        // new thread straight away.
        visible = true;
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Called from the loop thread through repaint and serviceRepaints; picks the screen's draw
     * method by state. Several draw methods call setState themselves, so the screen can change in
     * the middle of a paint.
     */
    protected void paint(Graphics g) {
        try {
            g.setFont(font);
            switch (state) {
                // Both logo states share one splash, which moves 0 to 1 and 1 to 2 after 30
                // frames.
                case 0:
                case 1: {
                    drawSplash(g);
                    break;
                }
                case 2: {
                    drawLoading(g);
                    break;
                }
                case 3: {
                    drawMenu(g);
                    break;
                }
                case 4: {
                    drawStageIntro(g);
                    break;
                }
                case 5: {
                    // An active battle draws its whole frame itself.
                    if (!paused) {
                        battle.renderFrame(g);
                        break;
                    }
                    // Paused: black screen with background tile 4 repeated every 30 px across the
                    // middle (anchor 6 is LEFT | VCENTER), then the pause items from y 10, one
                    // fontHeight + 8 apart, the highlighted one filled white.
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    for (int i = 0; i * 30 < screenWidth; ++i) {
                        g.drawImage(battle.backgroundImages[4], i * 30, screenHeight / 2, 6);
                    }
                    int column = 0;
                    int row = 0;
                    for (int i = 0; i < GameCanvas.pauseMenuItems.length; ++i) {
                        final int itemY = 10 + i * (fontHeight + 8);
                        int textColor;
                        int outlineColor;
                        if (i == menuCursor) {
                            textColor = 16777215;
                            outlineColor = 255;
                        }
                        else {
                            textColor = 0;
                            outlineColor = 255;
                        }
                        drawOutlinedText(g, GameCanvas.pauseMenuItems[i], screenWidth / 2, itemY, 17, outlineColor, textColor);
                    }
                    break;
                }
                case 6:
                case 8: {
                    drawTextLines(g);
                    break;
                }
                case 7: {
                    drawGameOver(g);
                    break;
                }
                case 9: {
                    drawSettings(g);
                    break;
                }
                case 10: {
                    drawThanks(g);
                    break;
                }
                case 11: {
                    drawStoryFade(g);
                    break;
                }
                case 12: {
                    drawTitle(g);
                    break;
                }
                case 13: {
                    drawCutscene(g);
                    break;
                }
                case 15: {
                    drawHiScore(g);
                    break;
                }
                case 16: {
                    drawCharSelect(g);
                    break;
                }
                case 17: {
                    drawStoryText(g);
                    break;
                }
            }
            // Counted after drawing, so the first paint of a screen entered from another thread
            // sees 0; a setState made during a draw zeroes the counter and this line lifts it to
            // 1. Either way it passes 1 once per screen, which drawTitle and drawCutscene use to
            // start music once. An exception skips this increment.
            ++frameCount;
            if (frameCount > Integer.MAX_VALUE) {
                frameCount = 0;
            }
        }
        catch (Exception ex) {
            // Failures are printed and dropped here, so the loop thread simply paints again on its
            // next tick.
            ex.printStackTrace();
        }
    }

    private void drawHiScore(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Background 4 when no stage is current (the main menu sets currentStage to -1), otherwise
        // the last stage played. Rows sit 30 px apart from y 40 and stop at the first empty id,
        // each with icon sprites[id + 6], so ids 1 to 3 use sprites 7 to 9.
        if (currentStage == -1) {
            battle.drawScrollingBackground(g, 2, 4, frameCount);
        }
        else {
            battle.drawScrollingBackground(g, 2, currentStage, frameCount);
        }
        drawOutlinedText(g, "\u6392\u884c\u699c", screenWidth / 2 - 30, 10, 20, 0, 16777215);
        for (int i = 0; i < 5 && hiScores[i][0] != 0; ++i) {
            g.drawImage(sprites[hiScores[i][0] + 6], screenWidth / 2 - 10, 40 + 30 * i, 20);
            drawOutlinedText(g, "\u7b2c" + (i + 1) + "\u540d:", 20, 40 + 30 * i, 20, 0, 16777215);
            drawOutlinedText(g, " " + hiScores[i][1], screenWidth / 2 + 20, 40 + 30 * i, 20, 0, 16777215);
        }
    }

    /**
     * Dialogue over a frozen battle (state 17): the battle frame behind, then a 60 px box at the
     * bottom with the portrait at bottom-left (anchor 36 = BOTTOM | LEFT) and sprite 11 at the
     * bottom-right corner (anchor 40 = BOTTOM | RIGHT). The text layout comes from loadStoryLine.
     */
    private void drawStoryText(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        battle.renderFrame(g);
        g.drawImage(sprites[portraitIndex], 0, screenHeight - 58, 36);
        battle.drawFrame(g, screenHeight - 60, 60);
        g.drawImage(sprites[11], screenWidth - 8, screenHeight - 5, 40);
        g.setColor(0);
        for (int i = firstLine; i < lastLine; ++i) {
            drawOutlinedText(g, textLines[i], 5, textY + (i - firstLine) * (fontHeight + 8), 0, 0, 16777215);
        }
    }

    private void drawCharSelect(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        battle.drawScrollingBackground(g, 2, 4, frameCount);
        drawOutlinedText(g, "\u89d2\u8272\u9009\u62e9", screenWidth / 2, 5, 17, 0, 16777215);
        // While the character row is selected, the battle's player position is set left of the
        // icons and its shot calls run with pattern characterIndex * 3 (0, 3 or 6) on every frame
        // of this screen.
        if (menuCursor == 0) {
            battle.playerX = 20;
            battle.playerY = screenHeight * 2 / 5 + 18;
            battle.spawnPattern(characterIndex * 3);
            battle.updatePlayerShots();
            battle.drawPlayerShots(g);
            //根据人物所处位置画出连线框
            final int x = screenWidth / 2 + (characterIndex - 1) * 50;
            final int y = screenHeight / 5 + 10;
            g.setColor(255);
            g.drawLine(x - 25, y - 20, x + 25, y - 20);
            g.drawLine(x + 25, y - 20, x + 25, y + 20);
            g.drawLine(x + 25, y + 20, x - 25, y + 20);
            g.drawLine(x - 25, y + 20, x - 25, y - 20);
            g.drawImage(sprites[12], screenWidth / 2 - 35, screenHeight - 18, 17);
            g.drawImage(sprites[13], screenWidth / 2 + 35, screenHeight - 18, 17);
        }
        else {
            g.drawImage(sprites[12], screenWidth / 2 - 35 - frameCount % 5, screenHeight - 18, 17);
            g.drawImage(sprites[13], screenWidth / 2 + 35 + frameCount % 5, screenHeight - 18, 17);
        }
        for (int j = 1; j < 4; ++j) {
            g.drawImage(sprites[j], screenWidth / 2 + (j - 2) * 50, screenHeight / 5 + 10, 3);
        }
        drawOutlinedText(g, "\u609fQ", screenWidth / 2 - 50, screenHeight / 3 + 10, 17, 0, 16777215);
        drawOutlinedText(g, "Q\u6212", screenWidth / 2, screenHeight / 3 + 10, 17, 0, 16777215);
        drawOutlinedText(g, "Q\u51c0", screenWidth / 2 + 50, screenHeight / 3 + 10, 17, 0, 16777215);
        drawOutlinedText(g, "\u96be\u5ea6\u9009\u62e9", screenWidth / 2, screenHeight * 3 / 5 + 30, 17, 0, 16777215);
        drawOutlinedText(g, difficultyNames[difficulty], screenWidth / 2, screenHeight - 20, 17, 0, 16777215);
        // Large figure of the chosen character; playerImages keeps one per character at indices 2,
        // 4 and 6.
        g.drawImage(battle.playerImages[2 + characterIndex * 2], 45, screenHeight * 2 / 5 + 20, 17);
    }

    private void drawStoryFade(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // 0 to 25: the story page fades from white by 5 per count per channel, ending at grey 130.
        // The count stays at 0, full white, until keyPressed sets 1 on the last page; the loop
        // thread then adds 1 per tick up to 50.
        if (storyCount <= 25) {
            g.setColor(255 - storyCount * 5, 255 - storyCount * 5, 255 - storyCount * 5);
            for (int i = firstLine; i < lastLine; ++i) {
                g.drawString(textLines[i], 5, textY + (i - firstLine) * (fontHeight + 10), 0);
            }
            return;
        }
        if (storyCount <= 50) {
            // 26 to 50: the scene opens from the centre line. With h = 208 at count 30 the window
            // is 208 * 5 / 25 = 41 px tall, starting at 104 - 104 * 5 / 25 = 84; at 50 it spans
            // the whole screen.
            g.setClip(0, screenHeight / 2 - screenHeight / 2 * (storyCount - 25) / 25, screenWidth, screenHeight * (storyCount - 25) / 25);
            if (storyCount == 50) {
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        for (int j = 0; j * 30 < screenWidth; ++j) {
            g.drawImage(battle.backgroundImages[0], j * 30, screenHeight / 2, 6);
        }
        // From 51 the walking character is drawn; at 52 the loop thread has stopped it to wait for
        // keys, so the dialogue box is drawn with the player's own portrait.
        if (storyCount > 50) {
            battle.drawPlayer(g);
            battle.drawPuffs(g);
            if (storyCount == 52) {
                g.drawImage(sprites[characterIndex + 1], 0, screenHeight - 58, 36);
                battle.drawFrame(g, screenHeight - 60, 60);
                g.drawImage(sprites[11], screenWidth - 8, screenHeight - 5, 40);
                g.setColor(0);
                for (int k = firstLine; k < lastLine; ++k) {
                    drawOutlinedText(g, textLines[k], 5, textY + (k - firstLine) * (fontHeight + 8), 0, 0, 16777215);
                }
            }
        }
    }

    /**
     * Prepares one line for the bottom dialogue box: wrapped to screenWidth - 30, a portrait of -1
     * becomes the player's own, and a page holds 60 / (fontHeight + 10) lines, 2 for a 14 px font,
     * starting at y = screenHeight - 50 inside the 60 px box. Chapter and line must exist in both
     * storyTexts and portraitTable.
     */
    public void loadStoryLine(final int chapter, final int line) {
        storyChapter = chapter;
        storyLine = line;
        textLines = wrapText(storyTexts[chapter][line], screenWidth - 30, font);
        portraitIndex = portraitTable[chapter][line];
        if (portraitIndex == -1) {
            portraitIndex = characterIndex + 1;
        }
        firstLine = 0;
        linesPerPage = 60 / (fontHeight + 10);
        textY = screenHeight - 50;
        if (linesPerPage >= textLines.length) {
            lastLine = textLines.length;
        }
        else {
            lastLine = firstLine + linesPerPage;
        }
    }

    private void drawTitle(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Title music starts on the single paint where frameCount is 1.
        if (frameCount == 1) {
            playMusic(0, 1);
        }
        if (titleImage == null) {
            return;
        }
        for (int i = 0; i * 30 < screenWidth; ++i) {
            g.drawImage(battle.backgroundImages[4], i * 30, screenHeight / 2, 6);
        }
        // The title slides in 4 px per frame, its centre at frameCount * 4 - w/2, until frameCount
        // * 4 reaches w; for w = 176 that takes 44 frames. keyPressed ignores keys until then.
        if (frameCount * 4 < screenWidth) {
            g.drawImage(titleImage, frameCount * 4 - screenWidth / 2, screenHeight / 2, 3);
        }
        else {
            g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
            g.drawImage(backgroundImage, screenWidth - 10, screenHeight - 5, 40);
            // After frame 60 a new character is picked every 120 frames (|nextInt % 3| is 0 to 2),
            // and during the first 30 frames of each cycle it runs across at 6 px per frame, x
            // from -2 to 172.
            if (frameCount % 120 == 0 && frameCount > 60) {
                randomIndex = Math.abs(random.nextInt() % 3);
            }
            if (frameCount > 60 && frameCount % 120 < 30) {
                g.drawImage(battle.playerImages[(randomIndex + 1) * 2], frameCount % 30 * 6 - 2, screenHeight / 2 + 30, 20);
            }
            // The prompt is drawn on even frames only, so it blinks.
            if (frameCount % 2 == 0) {
                drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight - 20, 17, 0, 16777215);
            }
        }
    }

    private void drawThanks(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Exit screen: after more than 20 frames the MIDlet is destroyed through
        // GameMidlet.instance, from inside this paint.
        final int px = screenHeight / 2 - 40;
        g.drawString("\u611f\u8c22\u4f7f\u7528\u793a\u4f8b\u5de5\u4f5c\u5ba4\u4ea7\u54c1\uff01", screenWidth / 2, px, 17);
        g.drawString("\u8bf7\u8bbf\u95ee", screenWidth / 2, px + 20, 17);
        g.drawString("game.studio.example", screenWidth / 2, px + 40, 17);
        if (frameCount > 20) {
            GameMidlet.instance.destroyApp(true);
        }
    }

    private void drawSplash(final Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
        // 30 frames per logo; setState zeroes frameCount and loads the next logo.
        if (frameCount >= 30) {
            if (state == stateMspLogo) {
                setState(stateSpLogo);
            }
            else {
                setState(stateCpLogo);
            }
        }
    }

    private void drawMenu(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i * 30 < screenWidth; ++i) {
            g.drawImage(battle.backgroundImages[4], i * 30, screenHeight / 2, 6);
        }
        // Every item is drawn black with a blue outline, then the selected one again in white on
        // top, rows 25 px apart from y 30.
        for (int j = 0; j < GameCanvas.menuItems.length; ++j) {
            drawOutlinedText(g, GameCanvas.menuItems[j], screenWidth / 2, 30 + j * 25, 17, 255, 0);
        }
        drawOutlinedText(g, GameCanvas.menuItems[menuCursor], screenWidth / 2, 30 + menuCursor * 25, 17, 255, 16777215);
    }

    private void drawLoading(final Graphics g) {
        final int startY = (screenHeight - logoImage.getHeight() - 50) / 2;
        // One loading step per paint. At step 10 loadResources enters the title state, whose
        // loadLogoImage clears logoImage, so the check below ends that last paint early.
        loadResources();
        if (logoImage == null) {
            return;
        }
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, screenWidth / 2, startY, 17);
        int py = startY + (logoImage.getHeight() + 5);
        g.setColor(29372);
        g.fillRect(20, py, screenWidth - 40, 2);
        py += 4;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.drawString("www.studio.example", screenWidth / 2, py, 17);
        py += 20;
        g.setColor(29372);
        g.drawString("\u52a0\u8f7d\u4e2d...", screenWidth / 2, py, 17);
        py += 20;
        g.setColor(29372);
        // The bar grows 8 px per step inside an 80 px frame and is full after 10 steps.
        g.fillRect(screenWidth / 2 - 40, py, loadStep * 8, 5);
        g.setColor(0);
        g.drawRect(screenWidth / 2 - 40, py, 80, 5);
    }

    private void drawStageIntro(final Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // One intro step per paint; at step 15 play starts, and the rest of that frame still
            // draws the intro.
            advanceIntroStep();
            for (int i = 0; i * 30 < screenWidth; ++i) {
                g.drawImage(battle.backgroundImages[currentStage], i * 30, screenHeight / 2, 6);
            }
            // Stage 4 gets its own label with no number; the others show currentStage + 1, so
            // stage 0 reads as 1. levelNames has one entry per stage 0 to 4.
            if (currentStage == 4) {
                drawOutlinedText(g, "\u9690\u85cf\u5173", screenWidth / 2, screenHeight / 2, 17, 0, 16777215);
            }
            else {
                drawOutlinedText(g, "\u7b2c" + (currentStage + 1) + "\u5173", screenWidth / 2, screenHeight / 2, 17, 0, 16777215);
            }
            drawOutlinedText(g, levelNames[currentStage], screenWidth / 2, screenHeight / 2 + 20, 17, 0, 16777215);

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawCutscene(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Music track 1 starts once per cutscene.
        if (frameCount == 1) {
            playMusic(1, 0);
        }
        // 0 to 10: the scene opens from the centre, h * storyCount / 10 tall, while figure 0
        // stands in the middle.
        if (storyCount <= 10) {
            g.setClip(0, screenHeight / 2 - screenHeight * storyCount / 20, screenWidth, screenHeight * storyCount / 10);
        }
        battle.drawScrollingBackground(g, 1, currentStage, frameCount);
        if (storyCount <= 10) {
            g.drawImage(battle.playerImages[0], screenWidth / 2, screenHeight / 2, 20);
            ++storyCount;
        }
        else if (storyCount <= 30) {
            g.drawImage(battle.playerImages[0], screenWidth / 2, screenHeight / 2, 20);
            g.drawImage(battle.playerImages[2], (storyCount - 10) * 3, screenHeight / 2, 20);
            g.drawImage(battle.playerImages[4], (storyCount - 10) * 3 - 15, screenHeight / 2 - 40, 20);
            g.drawImage(battle.playerImages[6], (storyCount - 10) * 3 - 15, screenHeight / 2 + 40, 20);
            if (storyCount == 30) {
                g.drawImage(sprites[portraitIndex], 0, screenHeight - 58, 36);
                battle.drawFrame(g, screenHeight - 60, 60);
                g.drawImage(sprites[11], screenWidth - 8, screenHeight - 5, 40);
                g.setColor(0);
                for (int i = firstLine; i < lastLine; ++i) {
                    drawOutlinedText(g, textLines[i], 5, textY + (i - firstLine) * (fontHeight + 8), 0, 0, 16777215);
                }
                return;
            }
            ++storyCount;
        }
        else if (storyCount <= 50) {
            g.drawImage(battle.playerImages[0], screenWidth / 2, screenHeight / 2, 20);
            g.drawImage(battle.playerImages[2], (storyCount - 10) * 3, screenHeight / 2, 20);
            g.drawImage(battle.playerImages[4], (storyCount - 10) * 3 - 15, screenHeight / 2 - 40 + (storyCount - 30) * 2, 20);
            g.drawImage(battle.playerImages[6], 45, screenHeight / 2 + 40 - (storyCount - 30) * 2, 20);
            ++storyCount;
        }
        else if (storyCount <= 70) {
            g.drawImage(battle.playerImages[0], screenWidth / 2 + (storyCount - 50) * 2, screenHeight / 2, 20);
            g.drawImage(battle.playerImages[2], screenWidth / 2 + 40 + (storyCount - 50) * 2, screenHeight / 2, 20);
            g.drawImage(battle.playerImages[4], screenWidth / 2 - 40 + (storyCount - 50) * 2, screenHeight / 2, 20);
            g.drawImage(battle.playerImages[6], screenWidth / 2 - 80 + (storyCount - 50) * 2, screenHeight / 2, 20);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight * (storyCount - 50) / 40);
            g.fillRect(0, screenHeight - screenHeight * (storyCount - 50) / 40, screenWidth, screenHeight / 2);
            ++storyCount;
        }
        else if (storyCount <= 90) {
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (storyCount <= 80) {
                for (int i = firstLine; i < lastLine; ++i) {
                    drawOutlinedText(g, textLines[i], 5, textY + (i - firstLine) * (fontHeight + 10), 0, 0, 16777215);
                }
            }
            else {
                g.setColor(16777215);
                g.drawString("\u5b8c", screenWidth / 2 + random.nextInt() % 2 - 5, 40, 20);
            }
            if (storyCount != 71) {
                ++storyCount;
            }
        }
        else {
            finishGame();
        }
    }

    /**
     * Plain white page for about and help, lines fontHeight + 10 apart.
     */
    private void drawTextLines(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        for (int i = firstLine; i < lastLine; ++i) {
            g.drawString(textLines[i], 5, textY + (i - firstLine) * (fontHeight + 10), 0);
        }
    }

    private void drawSettings(final Graphics g) {
        int py = 12;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < GameCanvas.settingItems.length; ++i) {
            if (menuCursor == i) {
                g.setColor(16777215);
            }
            else {
                g.setColor(12303291);
            }
            // Row label followed by the option text picked by optionValues: value 0 shows column
            // 1, value 1 column 2. The selected row is white, the others grey.
            g.drawString(GameCanvas.settingItems[i][0] + GameCanvas.settingItems[i][optionValues[i] + 1], 26, py, 20);
            py += fontHeight + 20;
        }
    }

    /**
     * Enters a screen. frameCount, textLines and menuCursor are cleared for every state, so a
     * caller wanting another cursor value must set it after this call; the previous state is kept
     * for the clock rule of state 5.
     */
    protected void setState(final byte state) {
        final byte previous = this.state;
        this.state = state;
        frameCount = 0;
        textLines = null;
        // Music carries on into state 17, so in-battle dialogue keeps the stage track; any other
        // change stops it.
        if (this.state != stateStoryText) {
            stopMusic();
        }
        menuCursor = 0;
        switch (state) {
            case 0: {
                loadLogoImage(stateMspLogo);
                break;
            }
            case 1: {
                loadLogoImage(stateSpLogo);
                break;
            }
            case 2: {
                loadLogoImage(stateCpLogo);
                try {
                    // The battle object is built here; if its constructor throws, the exception is
                    // dropped and battle keeps its previous value, null on first load.
                    battle = new BattleScreen(this);
                }
                catch (Exception ex) {
                }
                loadStep = 0;
                break;
            }
            case 3: {
                // -1 means no stage; the ranking screen then uses background 4.
                currentStage = -1;
                menuCursor = 0;
                break;
            }
            case 4: {
                loadStep = 0;
                break;
            }
            case 5: {
                // Entering state 5 or 17 runs this same expression, which turns a start timestamp
                // into an elapsed time and back again. Example: start 1000, paused at 5000, gives
                // 4000 elapsed; resuming at 9000 gives a start of 5000, so the clock carries on
                // from 4000. Entries therefore have to alternate, so a return to the pause menu from
                // settings, help or about, with the clock already held, leaves it.
                if (!paused || previous == stateGame) {
                    battle.startTime = System.currentTimeMillis() - battle.startTime;
                }
                // Starting or resuming play picks music: stage 4 uses the track of
                // battle.savedStage, a stageTick above 840 uses track 7, otherwise stage n plays
                // track n + 3 (tracks 3 to 6 for stages 0 to 3). Entering the pause menu plays
                // nothing.
                if (!paused) {
                    if (currentStage == 4) {
                        playMusic(battle.savedStage + 3, 0);
                        break;
                    }
                    if (battle.stageTick > 840) {
                        playMusic(7, 0);
                        break;
                    }
                    playMusic(currentStage + 3, 0);
                    break;
                }
                break;
            }
            case 6: {
                menuCursor = 0;
                // Full-page layout: wrapped to screenWidth - 10, (h - 10) / (fontHeight + 10)
                // lines per page, block centred. For h = 208 and a 14 px font: 8 lines and textY =
                // (208 - 192) / 2 + 1 = 9.
                textLines = wrapText("\u5e94\u7528\u7a0b\u5e8f\u540d\u79f0:\n\u793a\u4f8b\u53d1\u884c-Q\u6e38\u8bb0\n\u7248\u672c\u53f7:1.0\n\u793a\u4f8b\u53d1\u884c\u6709\u9650\u516c\u53f8\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\nwww.publisher.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n0000-00000000\n\u5ba2\u670dMAIL\uff1a\nsupport@publisher.example\n\u5185\u5bb9\u63d0\u4f9b\uff1a\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u7f51\u5740:\nwww.studio.example", screenWidth - 10, font);
                firstLine = 0;
                linesPerPage = (screenHeight - 10) / (fontHeight + 10);
                textY = (screenHeight - linesPerPage * (fontHeight + 10)) / 2 + 1;
                if (linesPerPage >= textLines.length) {
                    lastLine = textLines.length;
                    break;
                }
                lastLine = firstLine + linesPerPage;
                break;
            }
            case 7: {
                // Game over: loss track, and storyCount 0 keeps drawGameOver still until the last
                // page is confirmed. The text is the shared opening joined to the
                // character-specific ending.
                playMusic(2, 0);
                storyCount = 0;
                textLines = wrapText(battleResults[0] + battleResults[characterIndex + 1], screenWidth - 30, font);
                firstLine = 0;
                linesPerPage = 60 / (fontHeight + 10);
                textY = screenHeight - 50;
                if (linesPerPage >= textLines.length) {
                    lastLine = textLines.length;
                }
                else {
                    lastLine = firstLine + linesPerPage;
                }
                System.out.println("rest storyCount: " + storyCount);
                break;
            }
            case 8: {
                menuCursor = 0;
                // Same full-page layout as the about page.
                textLines = wrapText("[\u6e38\u620f\u7b80\u4ecb]\n\u8bdd\u8bf4\u5f53\u5e74\u5510\u4e09\u85cf\u897f\u5929\u53d6\u7ecf\u7684\u6545\u4e8b\u65e0\u4eba\u4e0d\u77e5\u65e0\u4eba\u4e0d\u6653,\u4ed6\u90a33\u4f4d\u795e\u901a\u5e7f\u5927\u7684\u5f92\u5f1f\u4e5f\u662f\u8def\u4eba\u7686\u77e5,\u4e0d\u8fc7\u5927\u5bb6\u4e00\u5b9a\u4e0d\u77e5\u9053QQ\u7684\u4e16\u754c\u91cc\u4e5f\u6709\u8fd9\u6837\u7684\u4f20\u5947\u4eba\u7269\u548c\u60ca\u5fc3\u52a8\u9b44\u7684\u5927\u5192\u9669!\n\u6df7\u4e16\u9b54\u738b\u725b\u5934\u602a\u6293\u8d70\u4e86\u9ad8\u50e73Q\u5927\u5e08,\u5e76\u62bc\u5165\u725b\u5934\u5c71\u5927\u7262\u5185!\n3Q\u67093\u4e2a\u9ad8\u5f92\uff1a\u609fQ,Q\u6212\uff0cQ\u51c0,3\u4eba\u5404\u81ea\u8eab\u6000\u7edd\u6280,\u5f97\u77e5\u5e08\u5085\u88ab\u725b\u5934\u602a\u52ab\u8d70\u4e4b\u65f6,3\u4eba\u6b63\u82e6\u884c\u4fee\u70bc\u5728\u5916!\u4e3a\u6551\u5e08\u50853\u4eba\u7acb\u523b\u52a8\u8eab\u524d\u5f80\u725b\u5934\u5c71!\u9014\u4e2d3\u4eba\u76f8\u9047,\u5408\u529b\u6253\u8d25\u4e86\u5996\u9b54,\u6551\u56de\u4e86\u5e08\u5085~\u4ed6\u4eec\u4e0d\u754f\u8270\u9669\u7684\u4e3e\u52a8\u4e00\u65f6\u95f4\u5728QQ\u4e16\u754c\u91cc\u88ab\u4f20\u4e3a\u4f73\u8bdd~!!\n[\u6e38\u620f\u89c4\u5219]\n\u73a9\u5bb6\u4ece3\u4e2a\u89d2\u8272\u4e2d\u9009\u62e9\u4e00\u4e2a\u5f00\u59cb\u8fdb\u884c\u6e38\u620f,\u5728\u98de\u884c\u8fc7\u7a0b\u4e2d\u51fb\u843d\u654c\u4eba,\u6253\u8d25\u6bcf\u5173\u7684BOSS,\u6700\u7ec8\u6551\u51fa3Q\u5e08\u5085!\u6e38\u620f\u4e2d,\u653b\u51fb\u65b9\u5f0f\u5206\u666e\u901a\u653b\u51fb\u548c\u53cb\u60c5\u653b\u51fb,\u666e\u901a\u653b\u51fb\u4e3a\u5b50\u5f39\u653b\u51fb,\u53cb\u60c5\u653b\u51fb\u4e3a\u7279\u6b8a\u653b\u51fb,\u53cb\u60c5\u653b\u51fb\u52066\u79cd,\u901a\u8fc7\u4e0e\u4e0d\u540c\u89d2\u8272\u7ec4\u5408\u653e\u51fa\u4e0d\u540c\u653b\u51fb~\u4e00\u4e2a\u4eba\u540c\u65f6\u6700\u591a\u5f97\u52302\u79cd\u53cb\u60c5\u653b\u51fb!\n[\u64cd\u4f5c\u65b9\u6cd5]\n\u5de6\u529f\u80fd\u952e\uff1a\n\u8fd4\u56de\n\u53f3\u529f\u80fd\u952e\uff1a\n\u786e\u8ba4\u952e\u6216\u6e38\u620f\u83dc\u5355\n\u65b9\u5411\u952e\u4e0a\u3001\u6570\u5b57\u952e2:\n\u89d2\u8272\u5411\u4e0a\u79fb\u52a8\n\u65b9\u5411\u952e\u4e0b\u3001\u6570\u5b57\u952e8:\n\u89d2\u8272\u5411\u4e0b\u79fb\u52a8\n\u65b9\u5411\u952e\u5de6\u3001\u6570\u5b57\u952e4:\n\u89d2\u8272\u5411\u5de6\u79fb\u52a8\n\u65b9\u5411\u952e\u53f3\u3001\u6570\u5b57\u952e6:\n\u89d2\u8272\u5411\u53f3\u79fb\u52a8\n# \u952e:\n\u5207\u6362\u53cb\u60c5\u8ba1\n* \u952e:\n\u4f7f\u7528\u53cb\u60c5\u8ba1", screenWidth - 10, font);
                firstLine = 0;
                linesPerPage = (screenHeight - 10) / (fontHeight + 10);
                textY = (screenHeight - linesPerPage * (fontHeight + 10)) / 2 + 1;
                if (linesPerPage >= textLines.length) {
                    lastLine = textLines.length;
                    break;
                }
                lastLine = firstLine + linesPerPage;
                break;
            }
            case 9: {
                menuCursor = 0;
                break;
            }
            case 11: {
                // Opening story in the same full-page layout; storyCount 0 keeps drawStoryFade at
                // full white until a key on the last page starts the fade.
                textLines = wrapText("\u8bdd\u8bf4\u5f53\u5e74\u5510\u4e09\u85cf\u897f\u5929\u53d6\u7ecf\u7684\u6545\u4e8b\u65e0\u4eba\u4e0d\u77e5\u65e0\u4eba\u4e0d\u6653,\u4ed6\u90a33\u4f4d\u795e\u901a\u5e7f\u5927\u7684\u5f92\u5f1f\u4e5f\u662f\u8def\u4eba\u7686\u77e5,\u4e0d\u8fc7\u5927\u5bb6\u4e00\u5b9a\u4e0d\u77e5\u9053QQ\u7684\u4e16\u754c\u91cc\u4e5f\u6709\u8fd9\u6837\u7684\u4f20\u5947\u4eba\u7269\u548c\u60ca\u5fc3\u52a8\u9b44\u7684\u5927\u5192\u9669!\n\u6df7\u4e16\u9b54\u738b\u725b\u5934\u602a\u6293\u8d70\u4e86\u9ad8\u50e73Q\u5927\u5e08,\u5e76\u62bc\u5165\u725b\u5934\u5c71\u5927\u7262\u5185!\n3Q\u67093\u4e2a\u9ad8\u5f92\uff1a\u609fQ,Q\u6212\uff0cQ\u51c03\u4eba\u5404\u81ea\u8eab\u6000\u7edd\u6280,\u5f97\u77e5\u5e08\u5085\u88ab\u725b\u5934\u602a\u52ab\u8d70\u4e4b\u65f6,\u6b63\u82e6\u884c\u4fee\u70bc\u5728\u5916\u76843\u4eba\u4e3a\u6551\u5e08\u5085,\u7acb\u523b\u52a8\u8eab\u524d\u5f80\u725b\u5934\u5c71!", screenWidth - 10, font);
                storyLine = 0;
                storyCount = 0;
                firstLine = 0;
                linesPerPage = (screenHeight - 10) / (fontHeight + 10);
                textY = (screenHeight - linesPerPage * (fontHeight + 10)) / 2 + 1;
                if (linesPerPage >= textLines.length) {
                    lastLine = textLines.length;
                    break;
                }
                lastLine = firstLine + linesPerPage;
                break;
            }
            case 12: {
                loadLogoImage(stateTitle);
                break;
            }
            case 13: {
                storyCount = 0;
                storyChapter = 10;
                storyLine = 0;
                loadStoryLine(10, 0);
                break;
            }
            case 17: {
                // Held movement is cleared so the player does not drift after the dialogue; this
                // clock swap pairs with the one in state 5 on return.
                battle.moveRight = (battle.moveLeft = false);
                battle.moveUp = (battle.moveDown = false);
                battle.startTime = System.currentTimeMillis() - battle.startTime;
                loadStoryLine(storyChapter, storyLine);
                break;
            }
        }
    }

    private void drawGameOver(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The clip shrinks from both edges as storyCount rises: top h * storyCount / 40, height h
        // * (20 - storyCount) / 20, so at 10 it is the middle half and at 20 nothing.
        g.setClip(0, screenHeight * storyCount / 40, screenWidth, screenHeight * (20 - storyCount) / 20);
        battle.renderFrame(g);
        g.drawImage(sprites[characterIndex + 1], 0, screenHeight - 58, 36);
        battle.drawFrame(g, screenHeight - 60, 60);
        g.drawImage(sprites[11], screenWidth - 8, screenHeight - 5, 40);
        g.setColor(0);
        for (int i = firstLine; i < lastLine; ++i) {
            drawOutlinedText(g, textLines[i], 5, textY + (i - firstLine) * (fontHeight + 8), 0, 0, 16777215);
        }
        // The count waits at 0 until a DOWN press on the last page sets 1, then rises once per
        // paint; once it reaches 20 the next paint scores the run.
        if (storyCount > 0 && storyCount < 20) {
            ++storyCount;
        }
        else if (storyCount >= 20) {
            finishGame();
        }
        System.out.println("GameOver storyCount: " + storyCount);
    }

    /**
     * Runs one step per call, and the order matters. Step 1 fetches the flat image list, 2
     * allocates the target arrays, 3..6 copy slices out of the list, 7 drops it, 9 reads saved
     * data and 10 moves on. List layout: 0-4 backgrounds, 5-8 shots, 9-18 enemies, 19-26 player,
     * 27-34 pickups, 35-49 explosions, 50-67 sprites. Steps 0 and 8 only count.
     */
    private void loadResources() {
        switch (loadStep) {
            case 1: {
                loadedImages = GameMidlet.instance.loadImages();
                break;
            }
            case 2: {
                battle.backgroundImages = new Image[5];
                battle.pickupImages = new Image[8];
                battle.explosionImages = new Image[15];
                battle.playerImages = new Image[8];
                battle.enemyImages = new Image[10];
                battle.shotImages = new Image[4];
                sprites = new Image[18];
                break;
            }
            case 3: {
                for (int i = 0; i < 5; ++i) {
                    battle.backgroundImages[i] = loadedImages[i];
                }
                for (int j = 5; j < 9; ++j) {
                    battle.shotImages[j - 5] = loadedImages[j];
                }
                break;
            }
            case 4: {
                for (int k = 9; k < 19; ++k) {
                    battle.enemyImages[k - 9] = loadedImages[k];
                }
                for (int l = 19; l < 27; ++l) {
                    battle.playerImages[l - 19] = loadedImages[l];
                }
                break;
            }
            case 5: {
                for (int m = 27; m < 35; ++m) {
                    battle.pickupImages[m - 27] = loadedImages[m];
                }
                for (int n = 35; n < 50; ++n) {
                    battle.explosionImages[n - 35] = loadedImages[n];
                }
                break;
            }
            case 6: {
                for (int i = 50; i < 68; ++i) {
                    sprites[i - 50] = loadedImages[i];
                }
                break;
            }
            case 7: {
                for (int i = 0; i < 68; ++i) {
                    loadedImages[i] = null;
                }
                loadedImages = null;
                System.gc();
                break;
            }
            case 9: {
                // Reads the ranking and the sound setting; loadOption also creates the settings
                // store that saveOption later expects to exist.
                loadHiScores();
                loadOption((byte)0);
                break;
            }
            case 10: {
                // Returns before the increment, since the state has already changed.
                setState(stateTitle);
                return;
            }
        }
        ++loadStep;
    }

    private void loadLogoImage(final byte lev) {
        // Cleared first, so an unknown level or a missing file leaves it null; the title level
        // loads its two images and leaves logoImage null.
        logoImage = null;
        switch (lev) {
            case 0: {
                logoImage = loadImage("MSPLogo");
                break;
            }
            case 1: {
                logoImage = loadImage("SPLogo");
                break;
            }
            case 2: {
                logoImage = loadImage("CPLogo");
                break;
            }
            case 12: {
                backgroundImage = loadImage("cr");
                titleImage = loadImage("Title");
                break;
            }
        }
    }

    private Image loadImage(final String fileName) {
        Image image;
        try {
            // Resources sit at the jar root as name.png; any failure returns null instead of
            // throwing.
            image = Image.createImage("/" + fileName + ".png");
        }
        catch (Exception ex) {
            image = null;
        }
        return image;
    }

    /**
     * Dispatch order matters: screens that take any key (title, story) return first, then unpaused
     * battle input, then game actions by state, and last the raw soft-key codes.
     */
    protected void keyPressed(final int keyCode) {
        // The first key after the canvas was hidden only wakes the loop.
        if (!visible) {
            visible = true;
            return;
        }
        if (state == stateTitle) {
            // Keys count only after the title has finished sliding in.
            if (frameCount * 4 > screenWidth) {
                setState(stateMenu);
            }
            return;
        }
        if (state == stateStory) {
            // While the page is shown (0) or the walk-in dialogue waits (52), a key turns the page
            // if more lines remain; on the last page it starts the fade (0) or moves to the next
            // line (52). Other counts ignore keys.
            if (textLines.length > firstLine + linesPerPage && (storyCount == 0 || storyCount == 52)) {
                firstLine += linesPerPage;
                if (textLines.length > firstLine + linesPerPage) {
                    lastLine = firstLine + linesPerPage;
                }
                else {
                    lastLine = textLines.length;
                }
            }
            else if (storyCount == 0) {
                storyCount = 1;
            }
            else if (storyCount == 52) {
                ++storyLine;
                // Row 0 of portraitTable has 2 entries, so the walk-in has two dialogue lines. After
                // the second, storyCount 53 sends the player off the right edge.
                if (storyLine == portraitTable[0].length) {
                    ++storyCount;
                    battle.moveRight = true;
                    return;
                }
                // The second walk-in line is the one matching the chosen character,
                // storyTexts[0][characterIndex + 1], laid out as in loadStoryLine.
                textLines = wrapText(storyTexts[0][characterIndex + 1], screenWidth - 30, font);
                firstLine = 0;
                linesPerPage = 60 / (fontHeight + 10);
                textY = screenHeight - 50;
                if (linesPerPage >= textLines.length) {
                    lastLine = textLines.length;
                }
                else {
                    lastLine = firstLine + linesPerPage;
                }
            }
            return;
        }
        final int gameKey = getGameAction(keyCode);
        // During play keys only set movement flags or trigger battle calls; keyReleased clears the
        // flags.
        if (state == stateGame && !paused) {
            switch (gameKey) {
                case UP: {
                    battle.moveUp = true;
                    break;
                }
                case DOWN: {
                    battle.moveDown = true;
                    break;
                }
                case LEFT: {
                    battle.moveLeft = true;
                    break;
                }
                case RIGHT: {
                    battle.moveRight = true;
                    break;
                }
            }
            // The number pad works alongside the game actions. Soft key -6 opens the pause menu.
            switch (keyCode) {
                case KEY_NUM2: {
                    battle.moveUp = true;
                    break;
                }
                case KEY_NUM8: {
                    battle.moveDown = true;
                    break;
                }
                case KEY_NUM4: {
                    battle.moveLeft = true;
                    break;
                }
                case KEY_NUM6: {
                    battle.moveRight = true;
                    break;
                }
                case KEY_STAR: {
                    battle.useSpecial();
                    break;
                }
                case KEY_POUND: {
                    battle.cycleWeapon();
                    break;
                }
                // Re-entering state 5 with paused set and state 5 as previous holds the battle
                // clock.
                case -6: {
                    paused = true;
                    menuCursor = 0;
                    setState(stateGame);
                    break;
                }
            }
            return;
        }
        switch (gameKey) {
            case UP: {
                switch (state) {
                    case 3: {
                        // Menu moves play click track 9; the nonzero second argument makes
                        // playMusic restart it even when it is the current track, so every press
                        // sounds.
                        playMusic(9, 1);
                        --menuCursor;
                        if (menuCursor < 0) {
                            menuCursor = GameCanvas.menuItems.length - 1;
                            break;
                        }
                        break;
                    }
                    case 16: {
                        // Character select has two rows, so the cursor toggles between 0 and 1.
                        --menuCursor;
                        if (menuCursor < 0) {
                            menuCursor = 1;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        --menuCursor;
                        if (menuCursor < 0) {
                            menuCursor = GameCanvas.pauseMenuItems.length - 1;
                            break;
                        }
                        break;
                    }
                    case 6:
                    case 8: {
                        // Back one page when a full page lies above; every page before the last is
                        // full, so lastLine = firstLine + linesPerPage.
                        if (firstLine >= linesPerPage) {
                            firstLine -= linesPerPage;
                            lastLine = firstLine + linesPerPage;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case DOWN: {
                switch (state) {
                    case 3: {
                        playMusic(9, 1);
                        ++menuCursor;
                        if (menuCursor > GameCanvas.menuItems.length - 1) {
                            menuCursor = 0;
                            break;
                        }
                        break;
                    }
                    case 16: {
                        ++menuCursor;
                        if (menuCursor > 1) {
                            menuCursor = 0;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        ++menuCursor;
                        if (menuCursor > GameCanvas.pauseMenuItems.length - 1) {
                            menuCursor = 0;
                            break;
                        }
                        break;
                    }
                    case 6:
                    case 8: {
                        if (textLines.length > firstLine + linesPerPage) {
                            firstLine += linesPerPage;
                            if (textLines.length > firstLine + linesPerPage) {
                                lastLine = firstLine + linesPerPage;
                            }
                            else {
                                lastLine = textLines.length;
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Keys act only where the cutscene waits: the dialogue at 30 and the
                        // ending text at 71.
                        if (storyCount != 30 && storyCount != 71) {
                            break;
                        }
                        if (textLines.length > firstLine + linesPerPage) {
                            firstLine += linesPerPage;
                            if (textLines.length > firstLine + linesPerPage) {
                                lastLine = firstLine + linesPerPage;
                            }
                            else {
                                lastLine = textLines.length;
                            }
                            System.out.println("press startIndex:" + firstLine);
                            break;
                        }
                        ++storyLine;
                        // After the fifth line the ending text is loaded in full-page layout and
                        // storyCount 31 resumes the animation.
                        if (storyCount == 30 && storyLine >= 5) {
                            System.out.println("load full text");
                            textLines = wrapText(endingText, screenWidth - 10, font);
                            firstLine = 0;
                            linesPerPage = (screenHeight - 10) / (fontHeight + 10);
                            textY = (screenHeight - linesPerPage * (fontHeight + 10)) / 2 + 1;
                            if (linesPerPage >= textLines.length) {
                                lastLine = textLines.length;
                            }
                            else {
                                lastLine = firstLine + linesPerPage;
                            }
                            System.out.println("here textY:" + textY);
                            System.out.println("here startIndex:" + firstLine);
                            ++storyCount;
                            return;
                        }
                        // At 71, once the ending text's last page is shown, 72 resumes the count.
                        if (storyCount == 71) {
                            System.out.println("here 60:!!!!");
                            ++storyCount;
                            return;
                        }
                        loadStoryLine(storyChapter, storyLine);
                        break;
                    }
                    case 17: {
                        if (textLines.length > firstLine + linesPerPage) {
                            firstLine += linesPerPage;
                            if (textLines.length > firstLine + linesPerPage) {
                                lastLine = firstLine + linesPerPage;
                            }
                            else {
                                lastLine = textLines.length;
                            }
                        }
                        else {
                            // Next line, or back to play once storyLineCount lines are done; that
                            // setState(stateGame) restarts the clock held on entry to state 17.
                            ++storyLine;
                            if (storyLine >= storyLineCount) {
                                setState(stateGame);
                            }
                            else {
                                loadStoryLine(storyChapter, storyLine);
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (textLines.length > firstLine + linesPerPage) {
                            firstLine += linesPerPage;
                            if (textLines.length > firstLine + linesPerPage) {
                                lastLine = firstLine + linesPerPage;
                                break;
                            }
                            lastLine = textLines.length;
                            break;
                        }
                        else {
                            // Last page: start the closing animation; max keeps a running count
                            // from dropping back to 1.
                            storyCount = Math.max(storyCount, 1);
                            System.out.println("press StroyCount:" + storyCount);
                            break;
                        }
                    }
                }
                break;
            }
            case LEFT: {
                switch (state) {
                    case 3: {
                        playMusic(9, 1);
                        --menuCursor;
                        if (menuCursor < 0) {
                            menuCursor = GameCanvas.menuItems.length - 1;
                            break;
                        }
                        break;
                    }
                    // LEFT and RIGHT change the character on row 0 and the difficulty on row 1,
                    // each wrapping within 0 to 2.
                    case 16: {
                        if (menuCursor == 0) {
                            --characterIndex;
                            if (characterIndex < 0) {
                                characterIndex = 2;
                                break;
                            }
                            break;
                        }
                        else {
                            --difficulty;
                            if (difficulty < 0) {
                                difficulty = 2;
                                break;
                            }
                            break;
                        }
                    }
                    case 5: {
                        --menuCursor;
                        if (menuCursor < 0) {
                            menuCursor = GameCanvas.pauseMenuItems.length - 1;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case RIGHT: {
                switch (state) {
                    case 3: {
                        playMusic(9, 1);
                        ++menuCursor;
                        if (menuCursor > GameCanvas.menuItems.length - 1) {
                            menuCursor = 0;
                            break;
                        }
                        break;
                    }
                    case 16: {
                        if (menuCursor == 0) {
                            ++characterIndex;
                            if (characterIndex > 2) {
                                characterIndex = 0;
                                break;
                            }
                            break;
                        }
                        else {
                            ++difficulty;
                            if (difficulty > 2) {
                                difficulty = 0;
                                break;
                            }
                            break;
                        }
                    }
                    case 5: {
                        ++menuCursor;
                        if (menuCursor > GameCanvas.pauseMenuItems.length - 1) {
                            menuCursor = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case FIRE: {
                switch (state) {
                    case 3: {
                        playMusic(10, 1);
                        // Main-menu index to state: 0 character select (16), 1 settings (9), 2
                        // help (8), 3 about (6), 4 exit screen (10), 5 high scores (15). The
                        // -6 soft key below repeats this mapping.
                        switch (menuCursor) {
                            case 0: {
                                setState(stateCharSelect);
                                break;
                            }
                            case 5: {
                                setState(stateHiScore);
                                break;
                            }
                            case 4: {
                                setState(stateThanks);
                                break;
                            }
                            case 3: {
                                setState(stateAbout);
                                break;
                            }
                            case 2: {
                                setState(stateHelp);
                                break;
                            }
                            case 1: {
                                setState(stateSettings);
                                break;
                            }
                        }
                        break;
                    }
                    case 9: {
                        // Toggles the highlighted setting between 0 and 1 and saves it at once
                        // under recordNames[menuCursor].
                        optionValues[menuCursor] = ((optionValues[menuCursor] == 1) ? 0 : 1);
                        saveOption(optionValues[menuCursor], (byte)menuCursor);
                        break;
                    }
                    case 16: {
                        // Lives from difficulty: 0 gives 5, 1 gives 3, 2 gives 1. The opening
                        // story then runs before stage 0.
                        battle.lives = (byte)(5 - 2 * difficulty);
                        setState(stateStory);
                        break;
                    }
                    case 5: {
                        switch (menuCursor) {
                            case 0: {
                                // paused is cleared before setState, so state 5 restarts the clock
                                // and the stage music.
                                paused = false;
                                setState(stateGame);
                                break;
                            }
                            case 4: {
                                // Back to the main menu: the two battle bonus flags are cleared
                                // before leaving.
                                paused = false;
                                battle.bonusOneTaken = false;
                                battle.bonusTwoTaken = false;
                                setState(stateMenu);
                                break;
                            }
                            // About, help and settings keep paused set, so their back key returns
                            // to this menu.
                            case 3: {
                                setState(stateAbout);
                                break;
                            }
                            case 2: {
                                setState(stateHelp);
                                break;
                            }
                            case 1: {
                                setState(stateSettings);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Raw codes -7 and -6 are soft keys; they are checked after the game-action switch and
        // independently of it.
        switch (keyCode) {
            case -7: {
                switch (state) {
                    case 6:
                    case 8:
                    case 9: {
                        // Back from about, help or settings: to the pause menu if a battle is
                        // paused, otherwise to the main menu.
                        if (battle != null && paused) {
                            setState(stateGame);
                        }
                        else {
                            setState(stateMenu);
                        }
                        textLines = null;
                        break;
                    }
                    case 15:
                    case 16: {
                        setState(stateMenu);
                        break;
                    }
                    // Back on the pause menu resumes play.
                    case 5: {
                        paused = false;
                        setState(stateGame);
                        break;
                    }
                }
                break;
            }
            // Applies on the main menu, settings, character select and the pause menu, with the
            // same actions as FIRE.
            case -6: {
                switch (state) {
                    case 3: {
                        playMusic(10, 1);
                        switch (menuCursor) {
                            case 0: {
                                setState(stateCharSelect);
                                break;
                            }
                            case 5: {
                                setState(stateHiScore);
                                break;
                            }
                            case 4: {
                                setState(stateThanks);
                                break;
                            }
                            case 3: {
                                setState(stateAbout);
                                break;
                            }
                            case 2: {
                                setState(stateHelp);
                                break;
                            }
                            case 1: {
                                setState(stateSettings);
                                break;
                            }
                        }
                        break;
                    }
                    case 9: {
                        optionValues[menuCursor] = ((optionValues[menuCursor] == 1) ? 0 : 1);
                        saveOption(optionValues[menuCursor], (byte)menuCursor);
                        break;
                    }
                    case 16: {
                        battle.lives = (byte)(5 - 2 * difficulty);
                        setState(stateStory);
                        break;
                    }
                    case 5: {
                        switch (menuCursor) {
                            case 0: {
                                paused = false;
                                setState(stateGame);
                                break;
                            }
                            case 4: {
                                paused = false;
                                battle.bonusOneTaken = false;
                                battle.bonusTwoTaken = false;
                                setState(stateMenu);
                                break;
                            }
                            case 3: {
                                setState(stateAbout);
                                break;
                            }
                            case 2: {
                                setState(stateHelp);
                                break;
                            }
                            case 1: {
                                setState(stateSettings);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public void keyReleased(final int keyCode) {
        // Only the four game actions clear movement, and only in state 5.
        if (state == stateGame) {
            switch (getGameAction(keyCode)) {
                case UP: {
                    battle.moveUp = false;
                    break;
                }
                case DOWN: {
                    battle.moveDown = false;
                    break;
                }
                case LEFT: {
                    battle.moveLeft = false;
                    break;
                }
                case RIGHT: {
                    battle.moveRight = false;
                    break;
                }
            }
        }
    }

    protected void hideNotify() {
        //暂停音乐
        visible = false;
        stopMusic();
        // Held movement is dropped, so the player does not keep moving on a key released while
        // hidden.
        if (state == stateGame) {
            battle.moveLeft = false;
            battle.moveDown = false;
            battle.moveRight = false;
            battle.moveUp = false;
        }
    }

    protected void showNotify() {
        //恢复音乐播放
        visible = true;
        // Returning into active play opens the pause menu rather than resuming at once.
        if (state == stateGame) {
            // Already paused, the pause menu is still shown and the battle clock already held.
            if (!paused) {
                paused = true;
                setState(stateGame);
            }
        }
        else {
            // Elsewhere the last started track is replayed; -1 before any track is ignored by
            // playMusic.
            playMusic(lastSoundState[0], lastSoundState[1]);
        }
    }

    public void run() {
        // The outer loop restarts after any exception, so one failure does not end the thread.
        while (true) {
            try {
                while (true) {
                    if (visible) {
                        // Active battle: one battle.update per tick.
                        if (state == stateGame && !paused) {
                            battle.update();
                        }
                        else if (state == stateStory) {
                            if (storyCount > 0 && storyCount < 50) {
                                ++storyCount;
                            }
                            else if (storyCount == 50) {
                                battle.playerX = 0;
                                battle.playerY = screenHeight / 2;
                                battle.moveRight = true;
                                loadStoryLine(0, 0);
                                ++storyCount;
                            }
                            else {
                                battle.updatePlayerMovement();
                                if (storyCount == 51) {
                                    if (battle.playerX >= 50) {
                                        storyCount = 52;
                                        battle.moveRight = false;
                                    }
                                }
                                else if (storyCount == 53 && battle.playerX >= screenWidth) {
                                    battle.moveRight = false;
                                    currentStage = 0;
                                    setState(stateStageIntro);
                                }
                            }
                        }
                        // serviceRepaints makes the paint finish before the sleep, so each tick's
                        // update and paint complete in order.
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(frameDelay);
                        }
                        catch (Exception ex2) {}
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the text eight times in the outline colour, offset one pixel in each direction,
     * then once in the fill colour on top.
     */
    protected void drawOutlinedText(final Graphics g, final String str, final int x, final int y, final int anchor, final int outlineColor, final int color) {
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    protected void playMusic(final int trackIndex, final int looping) {
        // Plays only while the sound setting is 0. A different track, or any nonzero second
        // argument, stops the current one and loads a fresh Sound from the jar; the same track
        // with 0 leaves it playing. lastSoundState is recorded only if loading succeeded, and with
        // sound off currentMusic is left unchanged.
        if (trackIndex == -1) {
            return;
        }
        if (optionValues[0] == 0) {
            if (currentMusic != trackIndex || looping != 0) {
                if (currentMusic != -1) {
                    stopMusic();
                }
                selectMusicTrack(trackIndex);
                if (music != null) {
                    music.setGain(100);
                    music.play(looping);
                    lastSoundState[0] = trackIndex;
                    lastSoundState[1] = looping;
                }
            }
            currentMusic = trackIndex;
        }
    }

    private void stopMusic() {
        if (currentMusic == -1) {
            return;
        }
        if (music == null) {
            return;
        }
        // State 0 is Sound.SOUND_PLAYING, so a finished sound is not stopped again. currentMusic
        // becomes -1 in both cases, and the next playMusic of the same track starts it anew.
        if (music.getState() == 0) {
            music.stop();
        }
        currentMusic = -1;
    }

    /**
     * Reads the whole resource into memory in 1 KB chunks, then builds a Sound of the given type
     * (1 is Sound.FORMAT_TONE, matching the .ott files). A missing resource or read error returns
     * null.
     */
    private Sound loadSound(final String fileName, final int type) {
        try {
            final InputStream is = this.getClass().getResourceAsStream(fileName);
            final ByteArrayOutputStream bao = new ByteArrayOutputStream();
            final byte[] tmp = new byte[1024];
            int total;
            while ((total = is.read(tmp)) != -1) {
                bao.write(tmp, 0, total);
            }
            is.close();
            return new Sound(bao.toByteArray(), type);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Track numbers to files: 0 title, 1 win, 2 loss, 3 to 6 stage music, 7 boss, 8 boom, 9 and 10
     * clicks. Any other number leaves music unchanged.
     */
    private void selectMusicTrack(final int i) {
        switch (i) {
            case 0: {
                music = loadSound("title.ott", 1);
                break;
            }
            case 1: {
                music = loadSound("win.ott", 1);
                break;
            }
            case 2: {
                music = loadSound("loss.ott", 1);
                break;
            }
            case 3: {
                music = loadSound("bgm01.ott", 1);
                break;
            }
            case 4: {
                music = loadSound("bgm02.ott", 1);
                break;
            }
            case 5: {
                music = loadSound("bgm03.ott", 1);
                break;
            }
            case 6: {
                music = loadSound("bgm04.ott", 1);
                break;
            }
            case 7: {
                music = loadSound("boss.ott", 1);
                break;
            }
            case 8: {
                music = loadSound("boom.ott", 1);
                break;
            }
            case 9: {
                music = loadSound("click01.ott", 1);
                break;
            }
            case 10: {
                music = loadSound("click02.ott", 1);
                break;
            }
        }
    }

    /**
     * Greedy wrap by measured width, one character at a time: a newline ends the line and is
     * dropped, and a character that would push the sum past width ends the line and starts the
     * next. With width 30 and 12 px characters, 24 fits and 36 does not, so lines hold two. An
     * empty text yields one empty line, and a trailing newline adds no empty last line.
     */
    public String[] wrapText(final String text, final int width, final Font font) {
        final Vector cache = new Vector();
        int totalLines = 0;
        final int length = text.length();
        int pos = 0;
        do {
            int charWidth = 0;
            int start = pos;
            boolean newline = false;
            while (pos < length) {
                if (text.charAt(pos) == '\n') {
                    newline = true;
                    ++pos;
                    break;
                }
                charWidth += font.stringWidth(text.charAt(pos) + "");
                if (charWidth > width) {
                    break;
                }
                ++pos;
            }
            ++totalLines;
            if (newline) {
                cache.addElement(text.substring(start, pos - 1));
            }
            else {
                cache.addElement(text.substring(start, pos));
            }
        } while (pos < length);
        final String[] result = new String[totalLines];
        cache.copyInto(result);
        return result;
    }

    /**
     * Opens without creating, relying on loadOption at startup to have made the store. Stores one
     * 4-byte int: the first save adds record 1 and later saves overwrite it. If the store is
     * missing the error is printed and nothing is saved.
     */
    public void saveOption(final int data, final byte index) {
        try {
            try {
                GameCanvas.recordStore = RecordStore.openRecordStore(GameCanvas.recordNames[index], false);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeInt(data);
                    GameCanvas.recordBytes = baos.toByteArray();
                    if (GameCanvas.recordStore.getNumRecords() == 0) {
                        GameCanvas.recordStore.addRecord(GameCanvas.recordBytes, 0, GameCanvas.recordBytes.length);
                    }
                    else {
                        GameCanvas.recordStore.setRecord(1, GameCanvas.recordBytes, 0, GameCanvas.recordBytes.length);
                    }
                    GameCanvas.recordStore.closeRecordStore();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            catch (RecordStoreNotFoundException rsnfe) {
                rsnfe.printStackTrace();
            }
        }
        catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
    }

    /**
     * Creates the store if needed; an empty store gives the default 0 for indexes 0 and 1,
     * otherwise record 1's int is loaded.
     */
    public void loadOption(final byte index) {
        try {
            try {
                GameCanvas.recordStore = RecordStore.openRecordStore(GameCanvas.recordNames[index], true);
                if (GameCanvas.recordStore.getNumRecords() > 0) {
                    GameCanvas.recordBytes = GameCanvas.recordStore.getRecord(1);
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.recordBytes));
                    optionValues[index] = in.readInt();
                }
                else if (index == 0 || index == 1) {
                    optionValues[index] = 0;
                }
                GameCanvas.recordStore.closeRecordStore();
            }
            catch (RecordStoreException rse) {
                rse.printStackTrace();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds 5000 per remaining life (3 lives add 15000), files the score, zeroes it so the next
     * game starts from 0, and opens the ranking.
     */
    public void finishGame() {
        battle.score += battle.lives * 5000;
        updateHiScores();
        battle.score = 0;
        setState(stateHiScore);
    }

    private void updateHiScores() {
        // Inserts at the first row whose score is strictly lower, shifting later rows down and
        // dropping the fifth. With scores 900, 500, 0, a new 600 lands in row 1 and 500 moves to
        // row 2. A tie does not displace, a score of 0 or less is never filed, and the store is
        // written only when a row changed.
        for (int i = 0; i < 5; ++i) {
            System.out.println("hiscore[" + i + "][1]: " + hiScores[i][1]);
            if (battle.score > hiScores[i][1]) {
                System.out.println("score: " + battle.score + "> hiscore[" + i + "]:" + hiScores[i][1]);
                for (int j = 4; j > i; --j) {
                    hiScores[j][0] = hiScores[j - 1][0];
                    hiScores[j][1] = hiScores[j - 1][1];
                }
                hiScores[i][0] = characterIndex + 1;
                hiScores[i][1] = battle.score;
                saveHiScores();
                break;
            }
        }
        for (int i = 0; i < 5; ++i) {
            System.out.println("update hiscore[" + i + "][0]:" + hiScores[i][0]);
            System.out.println("update hiscore[" + i + "][1]:" + hiScores[i][1]);
        }
    }

    /**
     * Called once per intro paint. Step 0 of stage 0 resets the battle for a new game; the 16th
     * paint, at step 15, starts play.
     */
    public void advanceIntroStep() {
        if (loadStep == 15) {
            setState(stateGame);
        }
        switch (loadStep) {
            case 0: {
                if (currentStage == 0) {
                    battle.resetGame();
                }
                break;
            }
        }
        ++loadStep;
    }

    /**
     * Record n holds row n - 1 as two ints, character id then score; rows past the stored count
     * keep their current values.
     */
    private void loadHiScores() {
        try {
            GameCanvas.recordStore = RecordStore.openRecordStore("hiscore", true);
            final int numRecord = GameCanvas.recordStore.getNumRecords();
            System.out.println("load :" + numRecord);
            if (numRecord > 0) {
                for (int i = 0; i < numRecord; ++i) {
                    GameCanvas.recordBytes = GameCanvas.recordStore.getRecord(i + 1);
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.recordBytes));
                    hiScores[i][0] = in.readInt();
                    hiScores[i][1] = in.readInt();
                    System.out.println("load hiscore[" + i + "][0]:" + hiScores[i][0]);
                    System.out.println("load hiscore[" + i + "][1]:" + hiScores[i][1]);
                }
            }
            GameCanvas.recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes rows until the first empty one: rows below the existing record count overwrite record
     * i + 1 and the rest are added, expecting the added records to take the following ids so that
     * record n stays row n - 1.
     */
    private void saveHiScores() {
        try {
            GameCanvas.recordStore = RecordStore.openRecordStore("hiscore", true);
            final int numRecord = GameCanvas.recordStore.getNumRecords();
            for (int i = 0; i < 5 && hiScores[i][0] != 0; ++i) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(hiScores[i][0]);
                dos.writeInt(hiScores[i][1]);
                GameCanvas.recordBytes = baos.toByteArray();
                if (i >= numRecord) {
                    System.out.println("i+1:" + (i + 1));
                    GameCanvas.recordStore.addRecord(GameCanvas.recordBytes, 0, GameCanvas.recordBytes.length);
                }
                else {
                    GameCanvas.recordStore.setRecord(i + 1, GameCanvas.recordBytes, 0, GameCanvas.recordBytes.length);
                }
                System.out.println("save hiscore[" + i + "][0]:" + hiScores[i][0]);
                System.out.println("save hiscore[" + i + "][1]:" + hiScores[i][1]);
            }
            System.out.println("save :" + GameCanvas.recordStore.getNumRecords());
            GameCanvas.recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        // Six main-menu entries; their index meanings are listed in the FIRE handler.
        menuItems = new String[] { "\u65b0\u6e38\u620f", "\u6e38\u620f\u8bbe\u5b9a", "\u6e38\u620f\u5e2e\u52a9", "\u5ba2\u670d\u4fe1\u606f", "\u9000\u51fa", "\u6392\u884c\u699c" };
        // One settings row: its label, then the text for value 0 and for value 1.
        settingItems = new String[][] { { "\u97f3\u6548:  ", "\u5f00\u542f", "\u5173\u95ed" } };
        GameCanvas.recordStore = null;
        // Record store name per settings row, indexed like optionValues.
        GameCanvas.recordNames = new String[] { "HipHop_Sound" };
        // Pause menu order: 0 resume, 1 settings, 2 help, 3 about, 4 main menu.
        pauseMenuItems = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5ba2\u670d\u4fe1\u606f", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
    }
}
