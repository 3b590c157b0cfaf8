import com.samsung.util.AudioClip;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {
    private int fontHeight = 16;
    private int spriteWidth = 32;
    private int spriteHeight = 32;
    private int hoverRange = 16;
    private int trailOffset = 8;
    private int tileGap = 8;
    private int animSteps = 5;
    private int stepX = 4;
    private int stepY = 4;
    private int fixedShift = 4;
    public String[] texts = null;
    public String statusText = null;
    private AudioClip audioClip = null;
    public byte gameMode;
    private PuzzleWorld world;
    private Random random;
    private int screenWidth;
    private int screenHeight;
    private int contentHeight;
    private int phase;
    public boolean soundEnabled = false;
    public boolean vibrationEnabled = false;
    private byte[] nameChars = new byte[6];
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    private boolean softLeftPressed;
    private boolean softRightPressed;
    private int splashTick;
    private int flyerX;
    private int flyerY;
    private int flyerFixedX;
    private int flyerFixedY;
    private int flyerSpeed;
    private int flyerSpeedY;
    private int flyerFrame;
    private int splashTimer;
    private boolean splashDone;
    private boolean movingRight;
    private boolean splashActive;
    private int livesShown;
    private int score;
    private int trailX;
    private int trailY;
    private byte trailVisible;
    private byte wingFrame;
    private byte wingTick;
    private int prevDrawY;
    private int trailTargetY;
    private int prevDrawX;
    private int prevDrawFrame;
    public int keyCodeUp;
    public int keyCodeDown;
    public int keyCodeLeft;
    public int keyCodeRight;
    public int keyCodeFire;
    public int keyCodeSoftLeft;
    public int keyCodeSoftRight;
    public byte inputMode;
    private int splashStep;
    private int level;
    private int levelScore;
    private int lives;
    private boolean continueMode;
    private long elapsedMs;
    private int transitionTick;
    private byte transitionType;
    private Image arrowImage;
    private Image frameImage;
    private Image iconImage;
    private long timeLimitMs;
    private int visibleHeight;
    private Graphics backBuffer;
    private int dialogDelay;
    private byte dialogState;
    private byte dialogChoice;
    private boolean returnToGame = false;
    private byte blinkTimer;
    private String resultText;
    private int textLine;
    private int scrollOffset;
    private int maxScroll;
    private int textWidth;
    private String scrollText;
    private byte[] highScoreData;
    private byte highScoreSlot;
    private byte nameCursor;
    private byte charIndex;
    private boolean cursorVisible;
    private int nextLevel;
    private byte helpPage = 0;
    private short[] helpTextIds = {57, 54, 55, 56, 58, 59, 60, 61, 62, 63, 64, 65};
    private byte[] helpIconIds = {-1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 8};
    private byte confirmType;

    private final boolean updateNameEntry() {
        boolean changed = false;
        // The cursor toggles when the timer reaches 0 and the timer is reset to 10, so it blinks
        // once every 11 calls.
        if (blinkTimer > 0) {
            blinkTimer--;
        } else {
            blinkTimer = 10;
            cursorVisible = !cursorVisible;
            changed = true;
        }
        // the character table has 40 entries laid out in rows of 10
        if (leftPressed) {
            leftPressed = false;
            // Moves wrap within the 40 entries. Left from 0 gives 39, and up from 3 gives 33,
            // which keeps the same column on the last row.
            charIndex--;
            if (charIndex < 0) {
                charIndex += 40;
            }
            changed = true;
        } else if (rightPressed) {
            rightPressed = false;
            charIndex++;
            if (charIndex >= 40) {
                charIndex -= 40;
            }
            changed = true;
        } else if (upPressed) {
            upPressed = false;
            charIndex -= 10;
            if (charIndex < 0) {
                charIndex += 40;
            }
            changed = true;
        } else if (downPressed) {
            downPressed = false;
            charIndex += 10;
            if (charIndex >= 40) {
                charIndex -= 40;
            }
            changed = true;
        } else if (firePressed) {
            firePressed = false;
            nameChars[nameCursor] = (byte) currentChar();
            // The cursor stops at index 5, the last of six characters. Further presses overwrite
            // that last character.
            if (nameCursor < 5) {
                nameCursor++;
            }
            refreshNameEntry();
            changed = true;
        } else {
            if (softLeftPressed) {
                softLeftPressed = false;
                // each entry takes 11 bytes: score (4), name (6), level (1)
                int offset = highScoreSlot * 11;
                if (highScoreSlot < 9) {
                    System.arraycopy(highScoreData, offset, highScoreData, offset + 11, 99 - offset);
                }
                putInt(highScoreData, offset, score);
                System.arraycopy(nameChars, 0, highScoreData, offset + 4, 6);
                highScoreData[offset + 10] = (byte) level;
                saveRecord(2, highScoreData);
                highScoreData = null;
                freeResources();
                int page = 1;
                showTextScreen(buildHighScoreText(), 0);
                return true;
            }
            if (softRightPressed) {
                softRightPressed = false;
                // Soft right acts as backspace. If the cursor already sits on a space (32), it
                // steps back one place first, then blanks that character.
                if (nameCursor > 0 && nameChars[nameCursor] == 32) {
                    nameCursor--;
                }
                nameChars[nameCursor] = 32;
                refreshNameEntry();
                changed = true;
            }
        }
        return changed;
    }

    private final void startTransition(boolean forward) {
        transitionTick = 0;
        // A forward transition is type 1, any other is type 2, and the tick restarts at 0.
        transitionType = (byte) (forward ? 1 : 2);
    }

    private final void showLevelResult(int nextLevel) {
        blinkTimer = 0;
        startTransition(false);
        clearKeys();
        setGameActive(false);
        this.nextLevel = nextLevel;
        if (level == 0) {
            if (this.nextLevel != -1) {
                resultText = texts[76];
            } else {
                resultText = texts[40];
            }
        } else if (this.nextLevel > 0) {
            int bonusSeconds = 0;
            // Every whole second left under the limit becomes a bonus point. For example, a limit
            // of 120000 ms with 95400 ms elapsed gives 24.
            if (elapsedMs < timeLimitMs) {
                bonusSeconds = (int) ((timeLimitMs - elapsedMs) / 1000L);
                addPoints(bonusSeconds, -1, -1);
            }
            // Elapsed time is split into minutes and seconds. For example, 95400 ms is 95 s, shown
            // as 01:35, with each part zero-padded to two digits.
            int totalSeconds = (int) elapsedMs / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds - minutes * 60;
            StringBuffer buffer = new StringBuffer(80);
            buffer.append(texts[36]);
            buffer.append("##");
            buffer.append(texts[37]);
            if (minutes <= 9) {
                buffer.append('0');
            }
            buffer.append(minutes);
            buffer.append(':');
            if (seconds <= 9) {
                buffer.append('0');
            }
            buffer.append(seconds);
            buffer.append("#");
            buffer.append(texts[38]);
            buffer.append(bonusSeconds);
            padNumber(buffer, bonusSeconds);
            buffer.append("##");
            buffer.append(texts[39]);
            buffer.append(score);
            padNumber(buffer, score);
            resultText = buffer.toString();
        } else {
            resultText = texts[40];
        }
        drawScreen(null);
        phase = 7;
    }

    // appends spaces so that numbers of up to five digits line up
    private final void padNumber(StringBuffer buffer, int value) {
        // The padding goes after the number and brings it to five characters. For example, 42 gets
        // three spaces. Values of five or more digits get no padding.
        if (value <= 9) {
            buffer.append("    ");
        } else if (value <= 99) {
            buffer.append("   ");
        } else if (value <= 999) {
            buffer.append("  ");
        } else if (value <= 9999) {
            buffer.append(" ");
        }
    }

    private final boolean handleResultKeys() {
        if (!softLeftPressed && !softRightPressed && !firePressed) {
            return false;
        }
        // All three flags are cleared so the same press is not handled again in a later phase.
        firePressed = false;
        softRightPressed = false;
        softLeftPressed = false;
        // Level 0 always returns to the menu, whatever result was shown.
        if (this.level == 0) {
            returnToMenu();
        } else if (nextLevel > 0) {
            this.level = nextLevel;
            // Levels run up to 30. Going past the last level starts the intermission instead of
            // loading a new level.
            if (this.level <= 30) {
                loadLevel();
                initLevel(false, false);
                phase = 1;
                setGameActive(true);
            } else {
                unloadLevel();
                startIntermission();
            }
        } else {
            // loadSavedGame overwrites level and score, so this run's values are saved first and
            // restored afterwards. That way finishGame still sees the score and level reached in
            // this run.
            if (hasSavedGame()) {
                int savedScore = this.score;
                int savedLevel = this.level;
                loadSavedGame();
                // A save made at the level just lost is reset to 3 lives and zero score and then
                // written back. Saves from other levels are left untouched.
                if (savedLevel == this.level) {
                    lives = 3;
                    livesShown = 3;
                    levelScore = 0;
                    this.score = 0;
                    saveGame(continueMode);
                }
                this.level = savedLevel;
                this.score = savedScore;
            }
            finishGame();
        }
        return true;
    }

    private final void startIntermission() {
        splashTick = 0;
        splashTimer = 0;
        splashActive = true;
        splashDone = false;
        movingRight = true;
        splashStep = 0;
        flyerFrame = 0;
        flyerSpeed = 0;
        flyerSpeedY = 0;
        flyerX = screenWidth >> 1;
        // The flyer sits one sprite height above whichever is lower, the screen height or
        // visibleHeight.
        if (screenHeight <= visibleHeight) {
            flyerY = screenHeight - spriteHeight;
        } else {
            flyerY = visibleHeight - spriteHeight;
        }
        // Positions and speeds are fixed point with fixedShift 4, meaning 1/16 pixel units. The
        // top speed of 64 is 4 pixels per frame, and a step of 4 is a quarter pixel per frame.
        flyerFixedX = flyerX << fixedShift;
        flyerFixedY = flyerY << fixedShift;
        moveFlyer(flyerX, flyerY);
        prevDrawY = -1;
        prevDrawX = -1;
        prevDrawFrame = -1;
        trailX = flyerX + trailOffset - flyerSpeed;
        trailTargetY = flyerY;
        trailY = flyerY;
        trailVisible = 1;
        scrollOffset = 0;
        scrollText = texts[50];
        textLine = 0;
        textWidth = screenWidth;
        // The background is drawn both directly and into backBuffer.
        drawBackground(null, 0, 0, true);
        drawBackground(backBuffer, 0, 0, true);
        phase = 8;
    }

    private final boolean updateIntermission() {
        // Any of the three keys ends the intermission.
        if (!softLeftPressed && !softRightPressed && !firePressed) {
            // The wing frame advances once every four calls and cycles through 0..3.
            if (wingTick == 0) {
                wingFrame = (byte) ((wingFrame + 1) % 4);
            }
            wingTick++;
            if (wingTick > 3) {
                wingTick = 0;
            }
            // The trail moves one pixel per call toward its target height and picks a new random
            // target once it arrives.
            if (trailY == trailTargetY) {
                trailTargetY = flyerY - spriteWidth + randomInt(spriteWidth + hoverRange);
            } else if (trailY < trailTargetY) {
                trailY++;
            } else {
                trailY--;
            }
            trailX = this.flyerX + trailOffset - flyerSpeed;
            int oldX = this.flyerX;
            // accelerate towards the far edge, then brake and turn around
            if (movingRight) {
                // The right turning point is two sprite widths from the edge. Braking from 64 in
                // steps of 4 takes 16 frames. Speeds stay multiples of 4, so they reach exactly 0
                // before the direction flips.
                if (this.flyerX >= screenWidth - (spriteWidth << 1)) {
                    if (flyerSpeed > 0) {
                        flyerSpeed -= 4;
                    } else {
                        movingRight = false;
                    }
                } else if (flyerSpeed < 64) {
                    flyerSpeed += 4;
                }
            } else if (this.flyerX <= spriteWidth) {
                if (flyerSpeed < 0) {
                    flyerSpeed += 4;
                } else {
                    movingRight = true;
                }
            } else if (flyerSpeed > -64) {
                flyerSpeed -= 4;
            }
            flyerFixedX += flyerSpeed;
            this.flyerX = flyerFixedX >> fixedShift;
            moveFlyer(oldX, flyerY);
            return true;
        }
        firePressed = false;
        softRightPressed = false;
        softLeftPressed = false;
        finishGame();
        return true;
    }

    private final void showHelp() {
        showTextScreen(texts[helpTextIds[helpPage]], 42);
        phase = 9;
    }

    private final boolean updateHelp() {
        boolean changed = false;
        if (rightPressed) {
            rightPressed = false;
            helpPage++;
            // Pages wrap in both directions over helpTextIds. helpIconIds is indexed by the same
            // page, so both arrays must keep the same length.
            if (helpPage >= helpTextIds.length) {
                helpPage = 0;
            }
            scrollOffset = 0;
            scrollText = texts[helpTextIds[helpPage]];
            textWidth = screenWidth;
            drawBackground(null, 0, 0, true);
            changed = true;
        } else if (leftPressed) {
            leftPressed = false;
            helpPage--;
            if (helpPage < 0) {
                helpPage = (byte) (helpTextIds.length - 1);
            }
            scrollOffset = 0;
            scrollText = texts[helpTextIds[helpPage]];
            textWidth = screenWidth;
            drawBackground(null, 0, 0, true);
            changed = true;
        }
        return changed | updateScrollText();
    }

    private final void drawHelp(Graphics graphics) {
        drawBackground(graphics, 12615680, 9461760, true);
        int panelHeight = 40;
        int innerWidth = screenWidth - borderSize(screenWidth);
        int innerHeight = panelHeight - borderSize(panelHeight);
        drawPanel(graphics, screenWidth - innerWidth >> 1, panelHeight - innerHeight >> 1, innerWidth, innerHeight, 12615680, 9461760);
        if (dialogState == 0) {
            // pages without an icon show a title instead
            if (helpIconIds[helpPage] == -1) {
                String title;
                if (helpPage == 0) {
                    title = texts[47];
                } else if (helpPage == 1) {
                    title = texts[44];
                } else if (helpPage == 2) {
                    title = texts[45];
                } else {
                    title = texts[46];
                }
                drawString(title, graphics, screenWidth >> 1, 6 + (30 - fontHeight >> 1), true);
            } else {
                int frameX = screenWidth - 30 >> 1;
                int frameY = panelHeight - 30 >> 1;
                // Icon n starts at x = 22 + n*22, so icon 0 starts at 22. The 22-pixel icon, inset
                // by 4 on each side, fills the 30-pixel frame.
                drawRegion(graphics, iconImage, 22 + helpIconIds[helpPage] * 22, 0, 22, 22, frameX + 4, frameY + 4);
                drawRegion(graphics, frameImage, 128, 256, 30, 30, frameX, frameY);
            }
            drawRegion(graphics, arrowImage, 13, 0, 7, 13, 5, panelHeight - 13 >> 1);
            // The right arrow is placed 5 pixels from the right edge, mirroring the left arrow's
            // 5-pixel margin.
            drawRegion(graphics, arrowImage, 20, 0, 7, 13, screenWidth - 7 - 5, panelHeight - 13 >> 1);
        }
        drawSoftKeys(graphics, null, texts[18]);
    }

    private final void drawSoftKeys(Graphics graphics, String leftLabel, String rightLabel) {
        int offset = borderSize(18);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(12615680);
        graphics.fillRect(0, contentHeight + 2 + offset, screenWidth, 18);
        if (leftLabel != null) {
            drawString(leftLabel, graphics, 3, contentHeight + 2 + 3 + offset, false);
        }
        if (rightLabel != null) {
            // The right label width is estimated at 9 pixels per character with 8 for the last.
            // Four characters give 35 pixels, and the label ends 3 pixels from the right edge.
            drawString(rightLabel, graphics, screenWidth - ((rightLabel.length() - 1) * 9 + 8) - 3, contentHeight + 2 + 3 + offset, false);
        }
    }

    private final void showConfirm(byte confirmType) {
        this.confirmType = confirmType;
        scrollOffset = 0;
        textLine = 0;
        textWidth = screenWidth;
        returnToGame = false;
        switch (this.confirmType) {
            case 0:
                scrollText = texts[51];
                break;
            case 1:
                scrollText = texts[52];
                break;
            default:
                break;
        }
        phase = 10;
        drawBackground(null, 0, 0, true);
        setDialogButtons(true, -1);
    }

    private final boolean updateConfirm() {
        if (dialogState == 0) {
            if (softLeftPressed) {
                softLeftPressed = false;
                setDialogButtons(false, 0);
                return true;
            }
            if (softRightPressed) {
                softRightPressed = false;
                setDialogButtons(false, 1);
                return true;
            }
            if (upPressed) {
                upPressed = false;
                if (scrollOffset > 0) {
                    // Scrolling moves 2 pixels per press and is clamped to 0..maxScroll. A press
                    // at either limit returns false because nothing changed.
                    scrollOffset -= 2;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    return true;
                }
            } else if (downPressed) {
                downPressed = false;
                if (scrollOffset < maxScroll) {
                    scrollOffset += 2;
                    if (scrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                    }
                    return true;
                }
            }
            return false;
        }
        // a button was pressed: wait for the press animation before acting on it
        dialogDelay--;
        if (dialogDelay < 0) {
            dialogDelay = 0;
            if (dialogState == 2) {
                dialogState = 0;
                switch (dialogChoice) {
                    case 0:
                        applyConfirm(true);
                        break;
                    case 1:
                        applyConfirm(false);
                        break;
                    default:
                        break;
                }
            } else {
                dialogState = 0;
            }
        }
        return true;
    }

    private final void applyConfirm(boolean accepted) {
        switch (confirmType) {
            // Type 0: accepting returns to the menu, declining goes back to phase 1 with a forward
            // transition.
            case 0:
                if (accepted) {
                    returnToMenu();
                    break;
                }
                phase = 1;
                returnToGame = true;
                startTransition(true);
                setDialogButtons(true, -1);
                break;
            // Type 1: accepting moves to phase 2, declining moves to phase 3 with a forward
            // transition.
            case 1:
                if (accepted) {
                    phase = 2;
                    returnToGame = false;
                    break;
                }
                phase = 3;
                returnToGame = true;
                startTransition(true);
                setDialogButtons(true, -1);
                break;
            default:
                break;
        }
    }
}
