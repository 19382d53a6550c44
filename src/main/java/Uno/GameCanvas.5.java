/*
 * Paints one frame of the Uno canvas, choosing the layout from the shared GameScreen.currentScreen
 * number. A 240x320 play area is first centred and clipped. A landscape warning then replaces
 * everything, or else the current screen draws its background, lists, inputs, avatar boxes and
 * soft keys from fields that other members of the class fill in. When busy is set, a popup with up
 * to four text lines is layered on top and advance is called. Apart from isTrial, idleFrames and
 * the nameInput colours, the method only reads state. It can change screens through showScreen or
 * advance, and it swallows exceptions so a failed frame leaves the paint loop running.
 */
package Uno;

import app.GameScreen;
import app.ListBox;
import app.TextInput;
import app.TextPanel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Lo canvas principale del gioco Uno.
 */
public final class GameCanvas extends GameScreen {
    private Image splash;
    private ListBox menuList;
    /**
     * Picks the language of the orientation warning: 1 to 5 select a translation, and any other
     * value falls back to English.
     */
    public static int currentLanguage;
    private TextInput nameInput;
    private TextInput scoreInput;
    /**
     * Row of GameConfig.CARD_FRAMES whose two caption lines go under the avatar on screen 3, used
     * only when flagImages[0] is loaded.
     */
    private byte avatarIndex;
    private TextPanel infoPanel;
    private int counter;
    private RecordStore recordStore;
    private String infoText;
    private String message;
    /**
     * Screen 13 reads indexes 0 to 3, so this array and playerFlags must hold at least four
     * entries there.
     */
    private String[] playerNames;
    /**
     * On screen 4, true shows GameConfig.TEXT_SETUP_ALT and false shows the formatted name of
     * player 0.
     */
    private boolean dealt;
    /**
     * On screen 13, a false entry puts GameConfig.TEXT_PREFIX before that player's name; entry 0
     * is never consulted.
     */
    private boolean[] playerFlags;
    /**
     * Screen 0 draws this image once it is non-null and shows a centred "Loading..." text until
     * then.
     */
    private Image background;
    /**
     * Screen 27 draws only when this is set; otherwise that screen paints nothing.
     */
    private Image overlayImage;
    private boolean soundOn;
    private boolean paused;
    /**
     * Popup title. It is drawn without a null check while busy, so it must be set before busy is
     * raised.
     */
    private String caption;
    private String label;
    private String footerText;
    private String hintText;
    /**
     * Second argument of the advance call made after the popup is drawn.
     */
    private int cardCursor;
    /**
     * First argument of the advance call made after the popup is drawn.
     */
    private int animFrame;
    /**
     * When true, a popup is painted over whatever the current screen drew, and advance(animFrame,
     * cardCursor) runs every frame.
     */
    private boolean busy;
    /**
     * Together with statusCode, screen 5 calls advance(0, 2) while both equal -1.
     */
    private int count0;
    private static int statusCode;
    /**
     * Index 0 is the player's avatar on screens 3, 13, 14 and 23, with defaultAvatar as the
     * fallback. Indexes 1 to 3 are the other players' pictures on screen 13.
     */
    private Image[] flagImages;
    /**
     * A sprite sheet: the 5x10 regions at (75,84) and (69,84) are drawn as a pair of markers
     * beside whichever control has focus.
     */
    private Image arrowImage;
    private Image defaultAvatar;
    /**
     * Only printed in the text line at the top of screen 4.
     */
    private static int paintCount;
    private int cardWidth;
    private boolean isDirty;
    private boolean waiting;
    private int animX;
    private int animY;
    private int animationState;
    /**
     * The number shown in the box on screen 16.
     */
    private int speedValue;
    /**
     * Position on screen 16. The left marker is hidden at 0 and the right one at 6, so the
     * expected range is 0 to 6.
     */
    private int speedIndex;
    /**
     * Focus on screen 3: 0 highlights the name input and 2 highlights the avatar box.
     */
    private byte frameIndex;
    /**
     * Focus on screen 14: 0 is the ON/OFF box, 1 is the name input and 2 is the avatar box.
     */
    private byte lastDrawn;
    /**
     * Selects the ON or OFF label shown in the toggle box on screen 14.
     */
    private boolean invertFlag;
    /**
     * Row of GameConfig.CARD_FRAMES captioning the avatar on screen 23.
     */
    private byte selectedAvatarIndex;
    /**
     * Shown with countB and countE as right-hand values on screen 8.
     */
    private int countA;
    private int countB;
    private int countC;
    private int countD;
    private int countE;
    private int bestTime;
    private int bestScore;
    private int resultCode;
    private int highScore;
    private int bonusPoints;
    private int cursorX;
    private int cursorY;
    private int cardCount;
    private int expectedCount;
    private int errorAcc;
    private int animationStep;
    /**
     * Set to true while screen 0 paints and to false on screens 1 and 5; other screens leave it
     * unchanged.
     */
    public static boolean isTrial;
    /**
     * Reset to 0 on every paint of screen 5.
     */
    private int idleFrames = 0;

    /**
     * Draws into the inherited graphics in three stages whose order matters: set up the play-area
     * transform, draw either the warning or one screen, then draw the optional popup on top.
     */
    public final void drawScreen() {
        // Every layout below uses coordinates in this fixed design space, so x 120 is the
        // horizontal centre used by most centred text.
        final int w = 240;
        final int h = 320;

        // Center the 240x320 play area on the screen
        graphics.translate((screenWidth - w >> 1) - graphics.getClipX(),
                (screenHeight - h >> 1) - graphics.getClipY());
        // After the translate above, the clip keeps drawing inside the play area. Since >> binds
        // more loosely than minus, a 360x640 screen with a clip at (0,0) moves the origin by
        // ((360-240)>>1, (640-320)>>1) = (60, 160).
        graphics.setClip(0, 0, w, h);

        // The clip is widened to the full canvas size so the black fill and the warning are not
        // cut down to 240x320.
        if (wrongOrientation) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, GameCanvas.this.getWidth(), GameCanvas.this.getHeight());
            graphics.fillRect(0, 0, GameCanvas.this.getWidth(), GameCanvas.this.getHeight());
            graphics.setColor(0xffffff);
            String msg1 = null;
            String msg2 = null;
            // Each case sets both lines, so neither string stays null when drawn.
            switch (currentLanguage) {
            case 1:
                msg1 = "S’il vous plaît changer de mode portrait ";
                msg2 = " continuer à jouer";
                break;
            case 2:
                msg1 = "Vi preghiamo di passare alla modalità ";
                msg2 = "ritratto di continuare a giocare";
                break;
            case 3:
                msg1 = "Bitte ändern Sie auf Portrait-Modus";
                msg2 = "weiter spielen";
                break;
            case 4:
                msg1 = "Por favor, cambia a modo de retrato";
                msg2 = "para seguir desempeñando";
                break;
            case 5:
                msg1 = "para seguir desempeñando";
                msg2 = "para continuar a jogar";
                break;
            default:
                msg1 = "Please change to portrait mode";
                msg2 = "to continue play";
                break;
            }
            // Centres each line horizontally as half the canvas width minus half the text width.
            // For example, 200 px of text on a 240 px canvas starts at x 20. The two lines sit 15
            // px above and below the vertical middle.
            graphics.drawString(msg1,
                    GameCanvas.this.getWidth() / 2 - Font.getDefaultFont().stringWidth(msg1) / 2,
                    GameCanvas.this.getHeight() / 2 - 15, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(msg2,
                    GameCanvas.this.getWidth() / 2 - Font.getDefaultFont().stringWidth(msg2) / 2,
                    GameCanvas.this.getHeight() / 2 + 15, Graphics.TOP | Graphics.LEFT);
            // Returning here skips every screen and the popup layer for as long as the orientation
            // is wrong.
            return;
        }
        // This outer try ends with an empty catch, so any failure in a screen simply ends the
        // frame early.
        try {
            // Screen numbers without a case, such as 6, 17 to 22, 24 and 25, fall to default and
            // draw nothing before the popup check.
            switch (GameScreen.currentScreen) {
            case 0: {
                isTrial = true;
                try {
                    // Until the canvas is visible, this requests showScreen(3, 400) and draws
                    // nothing for the frame.
                    if (!isShown()) {
                        showScreen(3, 400);
                        break;
                    }

                    // The red fill covers any area the background image leaves uncovered, both
                    // with and without the image.
                    if (background != null) {
                        graphics.setColor(0xED1B2D);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setColor(0xED1B2D);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("Loading...", (screenWidth / 2), (screenHeight / 2),
                                Graphics.TOP | Graphics.HCENTER);
                        System.out.println("i am here at loding ");
                    }

                    // This shift applies only to the progress bar and is undone after it, so
                    // nothing drawn later is offset.
                    graphics.translate(25, 30);

                    // Progress bar
                    if (frameCounter > 0) {
                        // Guarded by frameCounter > 0 to avoid dividing by zero. Multiplying first
                        // keeps integer precision: lastError 5 and frameCounter 10 give a 60 px
                        // yellow bar over the 130 px grey track, which reaches 120 px when the two
                        // values are equal.
                        int ms1 = 120 * GameScreen.lastError / frameCounter;
                        graphics.setColor(0x444444);
                        graphics.fillRect(25, 130, 130, 12);
                        graphics.setColor(0xFAFF55);
                        graphics.fillRect(25, 130, ms1, 12);
                    }

                    graphics.translate(-25, -30);
                } catch (Exception e) {
                }
                // Errors while loading are dropped so the next frame simply tries again.
                break;
            }
            // Leaving the loading screen clears isTrial before the first title layout is drawn.
            case 1:
                isTrial = false;
                drawBackground();
                drawBackgroundCards();
                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_NEW_GAME, 120, 80, 65536, -1);
                drawColorButtons();
                break;
            case 2:
                drawBackground();
                drawBackgroundCards();

                // The list may not exist yet when this screen first paints, so drawing it is
                // optional.
                if (menuList != null) {
                    menuList.draw(graphics);
                }
                drawColorButtons();
                break;
            case 3:
                drawBackground();

                // Color Box
                nameInput.fillColor = 0xFFCCCCCC;
                nameInput.borderColor = 0xFF000000;

                // Title
                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_RESUME, 120, 50, 65536, -1);

                // Name Input
                if (frameIndex == 0) {
                    // These focus colours overwrite the default grey and black set just above, so
                    // the defaults must be assigned first on every frame.
                    nameInput.fillColor = 0xFFAAAAAA;
                    nameInput.borderColor = 0xFFFFFF00;
                }

                if (nameInput != null) {
                    nameInput.draw(graphics);
                }

                // Draw Exit Button
                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_EXIT, 120, 118, 65536, -1);

                // The 60x77 avatar box is filled and then outlined at the same rectangle, in
                // darker grey and yellow when it has focus.
                if (frameIndex == 2) {
                    graphics.setColor(0xAAAAAA);
                } else {
                    graphics.setColor(0xCCCCCC);
                }
                graphics.fillRect(90, 138, 60, 77);

                if (frameIndex == 2) {
                    graphics.setColor(0xFFFF00);
                } else {
                    graphics.setColor(0x000000);
                }
                graphics.drawRect(90, 138, 60, 77);

                // The two markers sit at x 85 and x 151, just outside the box that spans x 90 to
                // 150, and appear only while the box has focus.
                if (frameIndex == 2) {
                    drawRegion(graphics, arrowImage, 75, 84, 5, 10, 0, 85, 170, 20);
                    drawRegion(graphics, arrowImage, 69, 84, 5, 10, 0, 151, 170, 20);
                }

                // A loaded avatar is captioned with the avatarIndex row; the fallback picture
                // always uses row 0.
                if (flagImages[0] != null) {
                    drawRegion(graphics, flagImages[0], 0, 0, 63, 75, 0, 89, 139, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(graphics, fonts[3], GameConfig.CARD_FRAMES[avatarIndex][0], 120,
                            220, 65536, -1);
                    textRenderer.drawText(graphics, fonts[3], GameConfig.CARD_FRAMES[avatarIndex][1], 120,
                            235, 65536, -1);
                } else if (defaultAvatar != null) {
                    drawRegion(graphics, defaultAvatar, 0, 0, 63, 75, 0, 89, 139, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(graphics, fonts[3], GameConfig.CARD_FRAMES[0][0], 120, 220, 65536, -1);
                    textRenderer.drawText(graphics, fonts[3], GameConfig.CARD_FRAMES[0][1], 120, 235, 65536, -1);
                }

                drawColorButtons();
                break;
            case 4: {
                super.graphics.setColor(255, 255, 255);
                graphics.drawString("in paintalw" + paintCount, 0, 30, Graphics.TOP | Graphics.LEFT);
                drawBackground();
                drawBackgroundCards();
                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_PLAYERS, 120, 80, 65536, -1);

                // The suffix is appended in both cases, so only the leading part depends on dealt.
                String s = (dealt ? GameConfig.TEXT_SETUP_ALT : formatName(playerNames[0]))
                        + GameConfig.TEXT_PLAYER_SUFFIX;
                textRenderer.drawText(graphics, fonts[3], s, 120, 100, 65536, -1);

                drawColorButtons();
                break;
            }
            // Each paint of this screen clears isTrial, requests a garbage collection and restarts
            // the idle counter.
            case 5:
                isTrial = false;

                // Force GC at start
                System.gc();

                idleFrames = 0;

                // Background
                drawBackground();
                drawBackgroundCards();

                // Menu
                graphics.translate(0, 20);
                if (menuList != null) {
                    menuList.draw(graphics);
                }
                // Called from inside paint, so the screen can advance as soon as both markers read
                // -1. The 20 px shift is undone just after.
                if (statusCode == -1 && count0 == -1) {
                    advance(0, 2);
                }
                graphics.translate(0, -20);

                // Soft keys
                drawColorButtons();
                break;
            // The list, panel and input are drawn in that order, so later widgets overlap earlier
            // ones where they share space.
            case 7:
                drawBackground();
                drawBackgroundCards();

                if (menuList != null) {
                    menuList.draw(graphics);
                }

                if (infoPanel != null) {
                    infoPanel.draw(graphics);
                }

                if (nameInput != null) {
                    nameInput.draw(graphics);
                }
                drawColorButtons();
                break;
            case 8:
                drawBackground();
                drawBackgroundCards();

                // The rows are 20 px apart, with labels at x 40 and values at x 190 using
                // different anchor values. Label entries 3, 4 and 2 pair with countA, countB and
                // countE.
                textRenderer.drawText(graphics, fonts[3], GameConfig.LABEL_ITEMS[3], 40, 70, 0, -1);
                textRenderer.drawText(graphics, fonts[3], Integer.toString(countA), 190, 70, 524288, -1);

                textRenderer.drawText(graphics, fonts[3], GameConfig.LABEL_ITEMS[4], 40, 90, 0, -1);
                textRenderer.drawText(graphics, fonts[3], Integer.toString(countB), 190, 90, 524288, -1);

                textRenderer.drawText(graphics, fonts[3], GameConfig.LABEL_ITEMS[2], 40, 110, 0, -1);
                textRenderer.drawText(graphics, fonts[3], Integer.toString(countE), 190, 110, 524288, -1);

                drawColorButtons();
                break;
            // Same layering as screen 7, but moved 20 px down and restored before the soft keys.
            case 9:
                drawBackground();
                drawBackgroundCards();

                graphics.translate(0, 20);
                if (menuList != null) {
                    menuList.draw(graphics);
                }

                if (infoPanel != null) {
                    infoPanel.draw(graphics);
                }

                if (nameInput != null) {
                    nameInput.draw(graphics);
                }

                graphics.translate(0, -20);
                drawColorButtons();
                break;
            case 10:
                drawBackground();

                // Every shift below is undone right after its text, and the initial 25 px is
                // removed before the soft keys. DIALOG_TEXTS[2], for example, ends up at 25 + 7 +
                // 60 = 92.
                textRenderer.drawText(graphics, fonts[3], GameConfig.DIALOG_TEXTS[0], 120, 50, 16842752, -1);

                graphics.translate(0, 25);
                textRenderer.drawText(graphics, fonts[3], GameConfig.DIALOG_TEXTS[1], 120, 46, 65536, -1);
                graphics.translate(0, 7);
                textRenderer.drawText(graphics, fonts[3], GameConfig.DIALOG_TEXTS[2], 120, 53 + 7, 65536, -1);
                graphics.translate(0, -7);

                graphics.translate(0, 10);
                textRenderer.drawText(graphics, fonts[3], GameConfig.DIALOG_TEXTS[3], 120, 64 + 10, 65536, -1);
                graphics.translate(0, -10);

                graphics.translate(0, 15);
                textRenderer.drawText(graphics, fonts[3], GameConfig.DIALOG_TEXTS[4], 120, 73 + 15, 65536, -1);
                graphics.translate(0, -15);

                graphics.translate(0, 15);
                textRenderer.drawText(graphics, fonts[3], GameConfig.DIALOG_TEXTS[5], 120, 103 + 15, 65536, -1);
                graphics.translate(0, -15);

                graphics.translate(0, 20);
                // infoText fills the line between entries 5 and 7, 134 + 45 = 179 px down once
                // both shifts are counted.
                textRenderer.drawText(graphics, fonts[3], infoText, 120, 114 + 20, 65536, -1);
                graphics.translate(0, -20);

                graphics.translate(0, 20);
                textRenderer.drawText(graphics, fonts[2], GameConfig.DIALOG_TEXTS[7], 120, 150 + 20, 65536, -1);
                graphics.translate(0, -20);

                graphics.translate(0, 20);
                textRenderer.drawText(graphics, fonts[2], GameConfig.DIALOG_TEXTS[8], 120, 165 + 20, 65536, -1);
                graphics.translate(0, -20);

                graphics.translate(0, 23);
                textRenderer.drawText(graphics, fonts[2], GameConfig.DIALOG_TEXTS[9], 120, 178 + 22, 65536, -1);
                graphics.translate(0, -23);

                graphics.translate(0, -25);
                drawColorButtons();
                break;
            case 11:
                drawBackground();

                // This runs before the null check below, so the panel must exist whenever this
                // screen paints.
                infoPanel.selected = -1;

                graphics.translate(0, 25);
                if (menuList != null) {
                    menuList.draw(graphics);
                }

                if (infoPanel != null) {
                    infoPanel.draw(graphics);
                }

                if (nameInput != null) {
                    nameInput.draw(graphics);
                }

                graphics.translate(0, -25);

                drawColorButtons();
                break;
            case 12:
                // All in-game drawing is handed to paintGame, and the popup check still follows.
                paintGame();
                break;
            // Four player rows are 40 px apart starting at y 64. Each row's picture is drawn at x
            // 208, 12 px higher than its text (52, 92, 132, 172).
            case 13: {
                System.out.println("PaintPickPlayers--PaintPickPlayers");
                drawBackground();
                drawColorButtons();

                textRenderer.drawText(graphics, fonts[3], formatName(playerNames[0]), 17, 64, 0, -1);
                if (flagImages[0] != null) {
                    drawRegion(graphics, flagImages[0], 0, 0, 29, 37, 0, 208, 52, Graphics.TOP | Graphics.LEFT);
                }

                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_PLAYER1_LABEL, 4, 64 + 40, 0, -1);
                // A false playerFlags entry marks the name with GameConfig.TEXT_PREFIX; a true
                // entry shows the name alone.
                String player1Name = playerFlags[1] ? (playerNames[1]) : (GameConfig.TEXT_PREFIX + playerNames[1]);
                textRenderer.drawText(graphics, fonts[3], player1Name, 17, 64 + 40, 0, -1);
                if (flagImages[1] != null) {
                    drawRegion(graphics, flagImages[1], 0, 0, 29, 37, 0, 208, 92, Graphics.TOP | Graphics.LEFT);
                }

                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_PLAYER2_LABEL, 4, 64 + 80, 0, -1);
                String player2Name = playerFlags[2] ? (playerNames[2]) : (GameConfig.TEXT_PREFIX + playerNames[2]);
                textRenderer.drawText(graphics, fonts[3], player2Name, 17, 64 + 80, 0, -1);
                if (flagImages[2] != null) {
                    drawRegion(graphics, flagImages[2], 0, 0, 29, 37, 0, 208, 132, Graphics.TOP | Graphics.LEFT);
                }

                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_PLAYER3_LABEL, 4, 64 + 120, 0, -1);
                String player3Name = playerFlags[3] ? (playerNames[3]) : (GameConfig.TEXT_PREFIX + playerNames[3]);
                textRenderer.drawText(graphics, fonts[3], player3Name, 17, 64 + 120, 0, -1);
                if (flagImages[3] != null) {
                    drawRegion(graphics, flagImages[3], 0, 0, 29, 37, 0, 208, 172, Graphics.TOP | Graphics.LEFT);
                }

                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_START, 120, 215, 65536, -1);

                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_BACK, 120, 232, 65536, -1);
                break;
            }
            case 14:
                drawBackground();

                // The input colours are set in both branches before the null check, so nameInput
                // must exist on this screen.
                if (lastDrawn == 1) {
                    nameInput.fillColor = 0xFFAAAAAA;
                    nameInput.borderColor = 0xFFFFFF00;
                } else {
                    nameInput.fillColor = 0xFFCCCCCC;
                    nameInput.borderColor = 0xFF000000;
                }

                if (nameInput != null) {
                    nameInput.draw(graphics);
                }

                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_TITLE_CHOICE, 120, 50, 65536, -1);

                // Same highlight rule as the avatar box: darker fill and yellow border while focus
                // is 0.
                if (lastDrawn == 0) {
                    graphics.setColor(0xAAAAAA);
                } else {
                    graphics.setColor(0xCCCCCC);
                }
                graphics.fillRect(70, 70, 100, 16);

                if (lastDrawn == 0) {
                    graphics.setColor(0xFFFF00);
                } else {
                    graphics.setColor(0x000000);
                }
                graphics.drawRect(70, 70, 100, 16);

                // The label is centred inside the 100x16 box, which spans x 70 to 170, at y 71.
                if (invertFlag) {
                    textRenderer.drawText(graphics, fonts[1], GameConfig.TEXT_ON, 120, 71, 65536, 0xFF000000);
                } else {
                    textRenderer.drawText(graphics, fonts[1], GameConfig.TEXT_OFF, 120, 71, 65536, 0xFF000000);
                }

                if (lastDrawn == 0) {
                    drawRegion(graphics, arrowImage, 75, 84, 5, 10, 0, 65, 72, 20);
                    drawRegion(graphics, arrowImage, 69, 84, 5, 10, 0, 171, 72, 20);
                }

                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_VALUE_SCORE, 120, 100, 65536, -1);
                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_BEST, 120, 150, 65536, -1);

                if (lastDrawn == 2) {
                    graphics.setColor(0xAAAAAA);
                } else {
                    graphics.setColor(0xCCCCCC);
                }
                graphics.fillRect(90, 170, 60, 77);

                if (lastDrawn == 2) {
                    graphics.setColor(0xFFFF00);
                } else {
                    graphics.setColor(0x000000);
                }
                graphics.drawRect(90, 170, 60, 77);

                if (lastDrawn == 2) {
                    drawRegion(graphics, arrowImage, 75, 84, 5, 10, 0, 85, 200, 20);
                    drawRegion(graphics, arrowImage, 69, 84, 5, 10, 0, 151, 200, 20);
                }

                // The avatar region here is 65 px wide, drawn at (89,171) inside the 60x77 box
                // outlined at y 170.
                if (flagImages[0] != null) {
                    drawRegion(graphics, flagImages[0], 0, 0, 65, 75, 0, 89, 171, Graphics.TOP | Graphics.LEFT);
                } else if (defaultAvatar != null) {
                    drawRegion(graphics, defaultAvatar, 0, 0, 65, 75, 0, 89, 171, Graphics.TOP | Graphics.LEFT);
                }

                // Draw SoftKeys
                drawColorButtons();
                break;
            case 15:
                drawBackground();
                drawBackgroundCards();

                // The list is moved 27 px down and restored before the soft keys.
                graphics.translate(0, 27);

                if (menuList != null) {
                    menuList.draw(graphics);
                }

                graphics.translate(0, -27);
                drawColorButtons();
                break;
            case 16:
                drawBackground();
                drawBackgroundCards();

                graphics.translate(0, 18);
                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_SPEED_HEADER, 120, 50, 65536, -1);
                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_SPEED_LINE1, 120, 69, 65536, -1);
                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_SPEED_LINE2, 120, 80, 65536, -1);
                graphics.translate(0, -18);

                graphics.translate(0, 65);
                graphics.setColor(0x0080FF);
                graphics.fillRect(90, 90, 60, 20);
                graphics.setColor(0x000000);
                graphics.drawRect(90, 90, 60, 20);
                // All of this block is shifted 65 px down, so the value box actually sits at y 155
                // to 175.
                textRenderer.drawText(graphics, fonts[3], Integer.toString(speedValue), 120, 92, 65536, -1);

                // Arrows only where the value can still change
                if (speedIndex > 0) {
                    // The markers sit at x 85 and 151, beside the 60 px box that starts at x 90.
                    drawRegion(graphics, arrowImage, 75, 84, 5, 10, 0, 85, 95, 20);
                }
                if (speedIndex < 6) {
                    drawRegion(graphics, arrowImage, 69, 84, 5, 10, 0, 151, 95, 20);
                }
                graphics.translate(0, -65);

                drawColorButtons();
                break;
            // The avatar box is always drawn with focus colours and both markers. The 30 px shift
            // covers the box and its captions only.
            case 23:
                drawBackground();

                textRenderer.drawText(graphics, fonts[3], GameConfig.TEXT_CURRENT_STREAK, 120, 65, 65536, -1);
                graphics.translate(0, 30);

                graphics.setColor(0xAAAAAA);
                graphics.fillRect(91, 87, 60, 77);
                graphics.setColor(0xFFFF00);
                graphics.drawRect(91, 87, 60, 77);

                drawRegion(graphics, arrowImage, 75, 84, 5, 10, 0, 86, 120, 20);
                drawRegion(graphics, arrowImage, 69, 84, 5, 10, 0, 152, 120, 20);

                // A loaded avatar is captioned from the selectedAvatarIndex row; the fallback uses
                // row 0.
                if (flagImages[0] != null) {
                    drawRegion(graphics, flagImages[0], 0, 0, 65, 75, 0, 89, 88, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(graphics, fonts[3], GameConfig.CARD_FRAMES[selectedAvatarIndex][0], 120,
                            195, 65536, -1);
                    textRenderer.drawText(graphics, fonts[3], GameConfig.CARD_FRAMES[selectedAvatarIndex][1], 120,
                            210, 65536, -1);
                } else if (defaultAvatar != null) {
                    drawRegion(graphics, defaultAvatar, 0, 0, 65, 75, 0, 89, 88, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(graphics, fonts[3], GameConfig.CARD_FRAMES[0][0], 120, 195, 65536, -1);
                    textRenderer.drawText(graphics, fonts[3], GameConfig.CARD_FRAMES[0][1], 120, 210, 65536, -1);
                }

                graphics.translate(0, -30);

                drawColorButtons();
                break;
            case 26:
                drawBackground();
                drawBackgroundCards();

                // The list is moved 26 px down and restored before the soft keys.
                graphics.translate(0, 26);

                if (menuList != null) {
                    menuList.draw(graphics);
                }

                graphics.translate(0, -26);
                drawColorButtons();
                break;
            // A black fill then the full overlay image and soft keys, all skipped while
            // overlayImage is null.
            case 27:
                try {
                    if (overlayImage != null) {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawColorButtons();
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
            }

            // Without a popup, the frame ends here.
            if (!busy) {
                return;
            }

            // A failure inside the popup returns at once, skipping the rest of the popup text and
            // the advance call.
            try {
                // Called first so the popup texts land on top of whatever it draws.
                drawCardImage();

                // Both calls run every frame with caption, the second leaving 0 as the last value
                // set before drawing.
                fonts[3].setShadow(caption, 16777216);
                fonts[3].setShadow(caption, 0);

                // The title is at y 73, and the optional lines follow 15 px apart at 106, 121 and
                // 136, each skipped when null.
                textRenderer.drawText(graphics, fonts[3], caption, 120, 73, 16842752, -1);

                if (label != null) {
                    textRenderer.drawText(graphics, fonts[3], label, 120, 106, 65536, -1);
                }

                if (footerText != null) {
                    textRenderer.drawText(graphics, fonts[3], footerText, 120, 121, 65536, -1);
                }
                if (hintText != null) {
                    textRenderer.drawText(graphics, fonts[3], hintText, 120, 136, 65536, -1);
                }

                drawColorButtons();
                // Runs after the popup is fully drawn, once per frame for as long as busy stays
                // true.
                advance(animFrame, cardCursor);
            } catch (Exception e) {
                return;
            }
        } catch (Exception e) {
        }
    }
}
