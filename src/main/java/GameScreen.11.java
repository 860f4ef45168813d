import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	private static MIDlet midlet = null;

	private static byte[] buffer = new byte[68];
	public static Graphics graphics = null;
	private long startTime = 0L;
	public static long frameBase = -1L;

	public static TileScroller currentLevel = null;
	public static Image hudImage;
	public static Image choiceImage;
	public static Image backImage;
	public static Image backImage2;
	public static int score, baseY, levelIndex, offsetX, viewWidth, baseY2,
		tileSize, cameraY, ammo, coinCount2, lives, flags, frameDelay, cameraY2,
		bonusCount, dayLength, difficulty;
	public static byte controlScheme, laneIndex;
	public static int gravity, cooldown, cursorY, cursorX;
	public static boolean soundEnabled;
	public static PageCache actionDispatcher;
	public static PageCache scriptRunner;
	public static CacheNode playerActor;
	public static CacheNode enemyActor;
	public static CacheNode boss;
	private static CacheNode[] deathQueue;

	public static int[] settings;

	public static int keysDown;
	public static int counterC;
	public static int coinCount;
	private static boolean musicPlaying;

	public static int baseX;
	public static int barHeight;

	public static int barWidth;
	public static Font smallFont;
	public static int bottomBarHeight;
	public static Font largeFont;

	private static String labelText;

	private static String labelText2;
	private static final String labelSeparator;

	private static final int[] mainMenuItems;

	private static final int[] creditsItems;
	private static final int[] settingsOrder;
	private static int clipY;
	private static int blinkPhase;
	public static final int[] hitboxes;

	public static final int[][] bossRects;

	private static int startLevel(CacheNode node) {
		int lastAction;

		// durations is indexed by the speed setting, which the settings menu keeps in the range 0
		// to 2.
		frameDelay = durations[settings[5]];
		clearQueues();
		actionDispatcher.releaseAll();
		levelIndex = currentLevel.mapWidth;
		offsetX = currentLevel.mapHeight;
		baseY2 = barHeight;
		viewWidth = 160;
		tileSize = 10;
		lastAction = 0;
		score = lastAction;
		baseY = lastAction;
		cameraY = lastAction;
		ammo = lastAction;
		coinCount2 = lastAction;
		lives = lastAction;

		playerActor = actionDispatcher.acquire(1, 0);
		playerActor.kind = 0;
		playerActor.resetFlag = lastAction;

		playerActor.width = 20;
		playerActor.x = baseX;

		playerActor.height = 10;
		// From the fourth stage on, the player resumes with the stored values of the current difficulty
		if (settings[6] >= 3) {
			score = levelTargets[difficulty][0];
			cameraY = levelTargets[difficulty][1];
			ammo = levelTargets[difficulty][2];
			playerActor.width = levelTargets[difficulty][3];
			playerActor.height = levelTargets[difficulty][4];
		}
		// 16.16 fixed point: a width of 20 becomes 1310720.
		playerActor.fixedWidth = playerActor.width << 16;
		playerActor.fixedX = baseX << 16;
		playerActor.fixedHeight = playerActor.height << 16;
		playerActor.lastTarget = -1;
		playerActor.hits = lastAction;
		playerActor.speed = speedTable[controlScheme];
		playerActor.wait = lastAction;

		enemyActor = actionDispatcher.acquire(36, 1);
		enemyActor.kind = 1;
		enemyActor.active = lastAction;

		boss = actionDispatcher.acquire(37, 3);
		boss.kind = 2;
		boss.active = lastAction;

		gravity = lastAction;
		cooldown = lastAction;
		dayLength = 1440;
		flags = 0;
		updateSpeed();

		node.step = 0;
		node.selection = 0;
		node.dirty = true;
		// The page is switched and the first intro frame is drawn in the same call.
		scriptRunner.setNodePage(64, node);
		runIntro(node);

		return lastAction;
	}

	private static int runIntro(CacheNode node) {
		int lastAction = 0;

		actionDispatcher.evictUnused();
		if (node.dirty) {
			fillScreen(lastAction);
		}
		if (node.dirty) {
			TileScroller.clearDirty();
		}
		drawFrame();
		node.dirty = false;
		int bottom = bottomBarHeight;
		setColor(lastAction);
		int y = baseX - (barWidth >> 2) * 3;
		fillRectangle(lastAction, y - (bottom + 5), 240, (bottom << 1) + 10);
		// Shift binds looser than minus, so this is (240 - 7 * digitGlyphBase) / 2, which centres
		// seven glyph widths.
		int x = 240 - 7 * digitGlyphBase >> 1;
		setColor(16750848);
		drawText(x, y - bottom - 2, strings[205] + digitStrings[1 + difficulty]);
		// Black bars open from the middle during the first 15 frames, then the stage text is shown
		if (node.step < 15) {
			node.dirty = true;
			setColor(lastAction);
			// Both bars start at y and retreat 26 px per frame.
			fillRectangle(lastAction, lastAction, 240, y - node.step * 26);
			fillRectangle(lastAction, y + node.step * 26, 240, y - node.step * 19);
		} else {
			int index = 195 + difficulty * 3;
			int max = Math.max(textWidth(strings[index]), textWidth(strings[1 + index]));
			int boxHeight = (bottom << 1) + 20;
			int boxY = y - (boxHeight >> 1);
			setColor(lastAction);
			fillRectangle(240 - max - 10 >> 1, boxY, 10 + max, boxHeight);
			setColor(16777215);
			boxY += 7;
			drawTextAligned(120, boxY, strings[index], 17);
			drawTextAligned(120, boxY + (7 + bottom), strings[1 + index], 17);
		}
		// Confirming after frame 15 jumps to 29, and the following increment reaches 30, which
		// leaves the intro at once.
		if ((counterC & 131072) != 0 && node.step > 15) {
			node.step = 29;
		}
		node.step++;
		if (node.step == 30) {
			if (cursorY == 1) {
				requestMusic(cursorX, true);
			}
			node.step = 0;
			node.selection = lastAction;
			node.dirty = true;
			frameBase = -1;
			scriptRunner.setNodePage(68, node);
		}
		// Input is cleared after every frame, so each key press is handled once.
		counterC = lastAction;
		coinCount = lastAction;

		return lastAction;
	}

	private static int runStageClear(CacheNode node) {
		int lastAction = 0;

		// This runs only on step 0, so the bonus is added once per stage clear.
		if (node.step == 0) {
			cameraY2 += panelSizes[difficulty];
		}
		if (node.dirty) {
			fillScreen(lastAction);
		}
		if (node.dirty) {
			TileScroller.clearDirty();
		}
		drawFrame();
		int bottom = bottomBarHeight;
		if (difficulty == 2) {
			setColor(lastAction);
			fillRectangle(lastAction, 320 - (bottom * 3 + 10) >> 1, 240, bottom * 3 + 10);
			setColor(16776960);
			drawTextAligned(120, 320 - bottom * 3 >> 1, strings[173], 17);
			setColor(16777215);
			drawTextAligned(120, (320 - bottom * 3 >> 1) + bottom, strings[174], 17);
			labelText = strings[175] + " " + panelSizes[difficulty];
			drawTextAligned(120, (320 - bottom * 3 >> 1) + bottom * 2, labelText, 17);
		} else {
			setColor(lastAction);
			fillRectangle(lastAction, 160 - (bottom + 5), 240, (bottom << 1) + 10);
			labelText = strings[187 + difficulty] + strings[176];
			setColor(16777215);
			drawTextAligned(120, 160 - bottom - 2, labelText, 17);
			labelText = strings[175] + " " + panelSizes[difficulty];
			drawTextAligned(120, 162, labelText, 17);
		}
		node.dirty = false;
		if (node.selection != 0) {
			setColor(lastAction);
			// The bars grow 26 px per frame from top and bottom. At step 43 each one is 78 px
			// tall. Step 46 starts the next stage.
			fillRectangle(lastAction, lastAction, 240, (node.step - 40) * 26);
			fillRectangle(lastAction, 320 - (node.step - 40) * 26, 240, (node.step - 40) * 26);
		}
		node.step++;
		// && binds tighter than ||. Confirming before step 41 skips ahead to the closing bars;
		// otherwise step 41 is reached normally.
		if ((counterC & 131072) != 0 && node.step < 41 || node.step == 41) {
			node.selection = 1;
			node.step = 41;
		}
		if (node.step == 46) {
			actionDispatcher.releaseAll();
			stopMusic();
			difficulty++;
			score = lastAction;
			node.step = lastAction;
			node.selection = lastAction;
			node.itemCount = lastAction;
			switch (difficulty) {
				case 0:
					scriptRunner.setNodePage(77, node);
					break;
				case 1:
					scriptRunner.setNodePage(78, node);
					break;
				case 2:
					scriptRunner.setNodePage(79, node);
					break;
				case 3:
					scriptRunner.setNodePage(102, node);
			}
			// Difficulty 3 means the last stage is done. The completion bit is set and settings 6
			// to 9 are reset instead of storing progress. The record is written in both cases.
			if (difficulty < 3) {
				storeProgress();
			} else {
				settings[15] |= 1;
				settings[6] = lastAction;
				settings[7] = lastAction;
				settings[8] = 2;
				settings[9] = 2;
			}
			writeSaveRecord();
		}
		counterC = lastAction;
		coinCount = lastAction;
		return lastAction;
	}

	private static int resetMenuState(CacheNode node) {
		int lastAction = 0;
		flags = lastAction;
		cameraY2 = lastAction;
		bonusCount = lastAction;
		laneIndex = keyMap[settings[1]];

		node.step = lastAction;
		node.selection = lastAction;
		switch (difficulty) {
			case 1:
				scriptRunner.setNodePage(78, node);
				break;
			case 2:
				scriptRunner.setNodePage(79, node);
				break;
			// The default covers difficulty 0 and any value above 2.
			default:
				scriptRunner.setNodePage(77, node);
		}
		return lastAction;
	}

	private static int runSplash(CacheNode node) {
		int lastAction = 0;

		fillScreen(lastAction);
		setClip(lastAction, lastAction, 240, 320);
		// 0x10 | 0x4 is TOP | LEFT.
		graphics.drawImage(backImage2, lastAction, lastAction, 0x10 | 0x4);
		drawSprite(backImage, 240 - hitboxes[2] >> 1, 4, hitboxes);
		drawSoftKeys(64, true);
		if ((counterC & 131072) != 0 || (counterC & 262144) != 0) {
			node.step = lastAction;
			node.selection = lastAction;
			scriptRunner.setNodePage(74, node);
			// Menus run at a fixed frame delay of 10, whatever the speed setting.
			frameDelay = 10;
		}
		counterC = lastAction;
		coinCount = lastAction;

		return lastAction;
	}

	// Vertical menu: each entry of items is the page opened when that entry is chosen
	private static int updateOptionMenu(CacheNode node, int[] items, int firstLabel, int backScript, int backStep, int titleIndex) {
		int lastAction = 0;

		int length = items.length;

		node.selection = -1;
		if ((counterC & 8192) != 0) {
			node.selection = node.step;
			node.step--;
			// Up wraps from row 0 to the last row, and down wraps back to 0. selection holds the
			// previous row, or -1 when the cursor did not move.
			node.step = node.step < lastAction ? length - 1 : node.step;
		}
		if ((counterC & 16384) != 0) {
			node.selection = node.step;
			node.step++;
			node.step = node.step >= length ? lastAction : node.step;
		}
		drawTitleScreen(titleIndex);
		for (int i5 = lastAction; i5 < length; i5++) {
			setColor(i5 == node.step ? 16776960 : 16777215);
			// Rows are 24 px apart starting at y 112. Anchor 17 is HCENTER | TOP, so text is
			// centred on x 120. The current row is yellow, the others white.
			drawTextAligned(120, 112 + i5 * 24, strings[firstLabel + i5], 17);
		}
		drawLetterbox(lastAction, lastAction, 240, 320);
		// The highlight panel sits 9 px above the row's text.
		drawPanel(103 + node.step * 24, smallFont.stringWidth(strings[firstLabel + node.step]));
		if (((counterC & 131072) != 0 || (counterC & 262144) != 0) && node.step < length) {
			scriptRunner.setNodePage(items[node.step], node);
			node.step = lastAction;
		}
		// A backScript of 0 or less disables the back key; the main menu passes -1.
		if (backScript > 0 && (counterC & 524288) != 0) {
			node.dirty = true;
			node.step = Math.max(lastAction, backStep);
			scriptRunner.setNodePage(backScript, node);
		}
		counterC = lastAction;
		coinCount = lastAction;
		return lastAction;
	}

	private static int updateMainMenu(CacheNode node) {
		return updateOptionMenu(node, mainMenuItems, 10, -1, -1, 5);
	}

	private static int updateLanguageMenu(CacheNode node) {
		int lastAction = 0;

		int length = languageNames.length;
		int titleIndex = 5;
		int unusedA = -1;
		int unusedB = -1;
		node.selection = -1;
		int changed = lastAction;
		if ((counterC & 8192) != 0) {
			node.selection = node.step;
			node.step--;
			node.step = node.step < lastAction ? length - 1 : node.step;
			changed = 1;
		}
		if ((counterC & 16384) != 0) {
			node.selection = node.step;
			node.step++;
			node.step = node.step >= length ? lastAction : node.step;
			changed = 1;
		}
		if (changed != 0) {
			// The language is applied while scrolling, so the names redraw in the newly selected
			// font size.
			settings[16] = node.step;
			setFontSize(node.step);
			node.dirty = true;
		}
		drawTitleScreen(titleIndex);
		for (int i5 = lastAction; i5 < length; i5++) {
			setColor(i5 == node.step ? 16776960 : 16777215);
			drawTextAligned(120, 112 + i5 * 24, languageNames[i5], 17);
		}
		drawLetterbox(lastAction, lastAction, 240, 320);
		drawPanel(103 + node.step * 24, smallFont.stringWidth(languageNames[node.step]));
		if (((counterC & 131072) != 0 || (counterC & 262144) != 0) && node.step < length) {
			node.step = lastAction;
			node.itemCount = lastAction;
			musicPlaying = true;
			scriptRunner.setNodePage(71, node);
		}
		counterC = lastAction;
		coinCount = lastAction;

		return lastAction;
	}

	private static int updateConfirmMenu(CacheNode node) {
		int lastAction = 0;

		int rowOffset;
		int labelIndex;
		if ((counterC & 8192) != 0) {
			node.step--;
			node.step = node.step < lastAction ? 1 : node.step;
		}
		if ((counterC & 16384) != 0) {
			node.step++;
			node.step = node.step >= 2 ? lastAction : node.step;
		}
		showTitle();
		if (node.selection != 0) {
			setColor(16777215);
			// Temporarily put the entry for the current language into slot 0 so it can be wrapped
			String saved = strings[lastAction];
			strings[lastAction] = difficultyNames[settings[16]];
			// The wrapped text fills the returned number of rows plus one blank row, and the two
			// choices are drawn below it.
			rowOffset = 1 + wrapText(112, lastAction, 1);
			strings[lastAction] = saved;
			labelIndex = 99;
		} else {
			labelIndex = 17;
			rowOffset = lastAction;
		}
		for (int i3 = lastAction; i3 < 2; i3++) {
			if (i3 == node.step) {
				setColor(16776960);
			} else {
				setColor(16777215);
			}
			drawTextAligned(120, 112 + (rowOffset + i3) * 24, strings[labelIndex + i3], 17);
		}
		drawPanel(103 + (rowOffset + node.step) * 24, smallFont.stringWidth(strings[17 + node.step]));
		if ((counterC & 131072) == 0 && (counterC & 262144) == 0) {
			if ((counterC & 524288) != 0) {
				scriptRunner.setNodePage(75, node);
			}
		} else {
			// The sum encodes both the page and the row. With selection 0 the rows give cases 0
			// and 1; with selection 2 they give cases 2 and 3. So row 0 on the first page only
			// switches to the second page.
			switch (node.step + node.selection) {
				case 0:
					node.selection = 2;
					node.step = lastAction;
					node.dirty = true;
					break;
				case 1:
					node.dirty = true;
					stopMusic();
					restoreProgress();
					scriptRunner.setNodePage(66, node);
					break;
				case 2:
					scriptRunner.setNodePage(97, node);
					break;
				case 3:
					node.selection = lastAction;
					node.step = lastAction;
					node.dirty = true;
			}
		}
		counterC = lastAction;
		coinCount = lastAction;
		return lastAction;
	}

	private static int runFadeIn(CacheNode node) {
		int lastAction = 0;

		// Frames 0-3 flash black and white before the picture is shown
		if (node.step == 0 || node.step == 2) {
			fillScreen(lastAction);
		} else if (node.step == 1 || node.step == 3) {
			fillScreen(16777215);
		} else {
			fillScreen(lastAction);
			drawSprite(backImage2, 120, 160, bossRects[lastAction]);
			if (node.step < 20) {
				setColor(lastAction);
				// The bars slide 8 px per frame and vanish at step 20; at step 19 the first is
				// still 8 px wide.
				fillRectangle(lastAction, 160, 160 - (node.step << 3), 10);
				fillRectangle(lastAction + (node.step << 3), 150, 160, 10);
			}
		}
		node.step++;
		// The screen ends at step 50, or on confirm after step 5, so the black and white flash
		// cannot be skipped.
		if (node.step == 50 || node.step > 5 && (counterC & 131072) != 0) {
			// A non-negative return opens page 96 with step 1; otherwise the game goes back to
			// page 71.
			node.selection = addHighScore(cameraY2);
			if (node.selection >= lastAction) {
				node.step = 1;
			} else {
				node.step = lastAction;
				node.selection = lastAction;
			}
			node.itemCount = lastAction;
			if (node.step != 0) {
				node.dirty = true;
				scriptRunner.setNodePage(96, node);
			} else {
				node.itemCount = lastAction;
				scriptRunner.setNodePage(71, node);
				frameDelay = 10;
			}
			// The record is saved on both paths.
			writeSaveRecord();
		}
		counterC = lastAction;
		coinCount = lastAction;

		return lastAction;
	}

	private static int runLoadScreen(CacheNode node) {
		int lastAction = 0;

		// Only the first frame tries to load. It also clears input and sets coinCount to -1.
		if (node.step == 0) {
			keysDown = lastAction;
			counterC = lastAction;
			coinCount = -1;
			if (null == getSpriteImage(9, false)) {
				labelText = "LOAD ERROR";
				lastAction = 1;
			}
		} else {
			// Later frames keep showing the error; the page changes only after a successful load.
			lastAction = 1;
		}
		if (lastAction != 0) {
			drawMessage(node, labelText + " 6");
		} else {
			node.step = lastAction;
			node.selection = lastAction;
			scriptRunner.setNodePage(81, node);
			// The frame delay goes back to the speed setting, replacing the fixed 10 used on menu
			// screens.
			frameDelay = durations[settings[5]];
		}
		return 0;
	}

	private static int openOptionsMenu(CacheNode node) {
		int lastAction = 0;
		node.step = lastAction;
		node.selection = lastAction;
		node.dirty = true;
		scriptRunner.setNodePage(83, node);
		updateConfirmMenu(node);
		return lastAction;
	}

	private static int openSettingsMenu(CacheNode node) {
		int lastAction = 0;
		// itemCount ends at 5, so the cursor cycles through rows 0 to 4.
		node.itemCount = 6;
		node.itemCount--;
		node.step = lastAction;
		node.selection = lastAction;
		node.menuFlag = lastAction;
		node.dirty = true;
		scriptRunner.setNodePage(86, node);
		drawTitleScreen(2);
		updateSettingsMenu(node);
		return lastAction;
	}

	private static int openCreditsMenu(CacheNode node) {
		node.step = 0;
		node.dirty = true;
		scriptRunner.setNodePage(90, node);
		updateCreditsMenu(node);
		return 0;
	}

	private static int updateSettingsMenu(CacheNode node) {
		int lastAction = 0;
		int i5;
		// Row 3 is not selectable and is skipped in both directions
		if ((counterC & 8192) != 0) {
			node.selection = node.step;
			node.step--;
			node.step = node.step < lastAction ? node.itemCount - 1 : node.step;
			if (node.step == 3) {
				node.step = 2;
			}
		}
		if ((counterC & 16384) != 0) {
			node.selection = node.step;
			node.step++;
			node.step = node.step >= node.itemCount ? lastAction : node.step;
			if (node.step == 3) {
				node.step = 4;
			}
		}
		drawTitleScreen(2);
		int j = 0;
		if (node.dirty) {
			for (i5 = 0; i5 < node.itemCount; i5++) {
				if (i5 == node.step) {
					setColor(16776960);
				} else {
					setColor(16777215);
				}
				if (i5 == 4) {
					labelText2 = strings[21] + " ";
				} else {
					labelText2 = strings[20 + settingsOrder[i5]];
				}
				switch (i5) {
					case 0:
						labelText = strings[82 + settings[1]];
						break;
					case 1:
						if (settings[5] == 0) {
							labelText = "1";
						} else if (settings[5] == 1) {
							labelText = "2";
						} else {
							labelText = "3";
						}
						break;
					case 2:
						labelText = languageNames[settings[16]];
						break;
					case 4:
						labelText = strings[soundEnabled ? 87 : 88];
						break;
					case 5:
						labelText = strings[settings[4] != 0 ? 87 : 88];
						break;

					default:
						break;
				}
				if (i5 != 3) {
					int w1 = textWidth(labelText2);
					int w2 = textWidth(labelSeparator);
					int w3 = textWidth(labelText);
					int startX = (240 - (w1 + w2 + w3)) / 2;
					// Rows after 3 move up one slot, so the skipped row leaves no gap: row 4 is
					// drawn at y 184.
					int rowY = 112 + (i5 < 3 ? i5 : i5 - 1) * 24;
					drawText(startX, rowY, labelText2);
					drawText(startX + w1, rowY, labelSeparator);
					drawText(startX + w1 + w2, rowY, labelText);
					if (i5 == node.step) {
						// The full width of the selected row sizes the highlight panel.
						j = w1 + w2 + w3;
					}
				}
			}
			drawLetterbox(lastAction, lastAction, 240, 320);
			int selRow = node.step;
			drawPanel(103 + (selRow < 3 ? selRow : selRow - 1) * 24, j);
		}
		int action = -1;
		// Left and right change the value of the current row. With neither pressed, action stays
		// -1 and only the back key is checked.
		if ((counterC & 32768) != 0 || (counterC & 65536) != 0) {
			action = node.step;
		}
		switch (action) {
			case 0:
				node.selection = node.step;
				if ((counterC & 32768) != 0) {
					settings[1]--;
					if (settings[1] < 0) {
						settings[1] = 2;
					}
				} else {
					settings[1]++;
					if (settings[1] > 2) {
						settings[1] = 0;
					}
				}
				node.step = action;
				node.dirty = true;
				break;
			case 1:
				node.selection = node.step;
				if ((counterC & 32768) != 0) {
					settings[5]--;
					if (settings[5] < 0) {
						settings[5] = 2;
					}
				} else {
					settings[5]++;
					if (settings[5] > 2) {
						settings[5] = 0;
					}
				}
				// The new speed takes effect immediately.
				frameDelay = durations[settings[5]];
				node.step = action;
				node.dirty = true;
				break;
			case 2:
				i5 = settings[16];
				node.selection = node.step;
				if ((counterC & 32768) != 0) {
					i5--;
					if (i5 < 0) {
						i5 = 4;
					}
				} else {
					i5++;
					if (i5 >= 5) {
						i5 = lastAction;
					}
				}
				node.step = action;
				settings[16] = i5;
				setFontSize(i5);
				break;
			case 4:
				node.selection = node.step;
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					// Turning sound on restarts the music right away.
					cursorY = 1;
					requestMusic(cursorX, true);
				} else {
					stopMusic();
				}
				node.step = action;
				node.dirty = true;
				break;
			case 5:
				node.selection = node.step;
				settings[4] ^= 1;
				node.step = action;
				node.dirty = true;
				break;
			default:
				if ((counterC & 524288) != 0) {
					// The menu returns to page 76 with step 1; the credits menu returns with 2 and
					// the about screen with 3.
					node.step = 1;
					node.selection = lastAction;
					node.dirty = true;
					scriptRunner.setNodePage(76, node);
				}
				break;
		}
		counterC = lastAction;
		coinCount = lastAction;
		return lastAction;
	}

	private static int updateCreditsMenu(CacheNode node) {
		return updateOptionMenu(node, creditsItems, 27, 76, 2, 3);
	}

	private static int updateAboutMenu(CacheNode node) {
		int lastAction = 0;

		// 40960 combines bits 32768 and 8192, and 81920 combines 65536 and 16384. Each group flips
		// between the two pages, so presses from both groups in one frame cancel out.
		if ((counterC & 40960) != 0) {
			node.step ^= 1;
			node.dirty = true;
		}
		if ((counterC & 81920) != 0) {
			node.step ^= 1;
			node.dirty = true;
		}
		graphics.setFont(largeFont);
		int firstLabel = node.step == 0 ? 104 : 111;
		if (node.dirty) {
			node.dirty = false;
			drawTitleScreen(2);
			int y = 112;
			setColor(16777215);
			for (int i3 = lastAction; i3 < 6; i3++) {
				String label = strings[firstLabel + i3];
				// On the first page, row 1 shows the version and row 2 stays empty
				if (firstLabel == 104) {
					if (i3 == 1) {
						graphics.drawString("v " + getVersion(), 120, y + 24, 17);
						continue;
					}
					if (i3 == 2) {
						continue;
					}
				}
				drawTextAligned(120, y + i3 * 24, label, 17);
			}
			drawLevelSelector(node.step + 1, 2);
		}
		if ((counterC & 524288) != 0) {
			node.step = 3;
			node.dirty = true;
			scriptRunner.setNodePage(76, node);
		}
		counterC = lastAction;
		coinCount = lastAction;
		// The small font is restored for the screens drawn after this one.
		graphics.setFont(smallFont);

		return lastAction;
	}

	// Draws count strings starting at firstIndex word-wrapped to 240 px, centred; returns the number of lines drawn
	private static final int wrapText(int startY, int firstIndex, int count) {
		int lineCount = 0;
		Font font = graphics.getFont();
		String line = "";
		String unusedCopy = line;
		for (int i5 = 0; i5 < count; i5++) {
			String s3 = strings[firstIndex + i5];
			int length = s3.length();
			int start = 0;
			do {
				// Words are split at single spaces. The line carries over from one string to the
				// next, so all count strings flow into one paragraph.
				int space = s3.indexOf(32, start);
				String candidate = "" + line + (line.equals("") ? "" : " ")
					+ (space > 0 ? s3.substring(start, space) : s3.substring(start));
				int tooWide = font.stringWidth(candidate) > 240 ? 1 : 0;
				// The final word of the last string is drawn together with the line built so far,
				// and the loop ends there.
				int last = space < 0 && i5 + 1 == count && tooWide == 0 ? 1 : 0;
				if (tooWide == 0 && last == 0) {
					line = candidate;
					start = space >= 0 ? space + 1 : length;
				} else {
					// When the candidate is too wide, the collected line is drawn and start stays
					// unchanged, so the same word is tried again on a fresh line.
					drawTextAligned(120, startY + lineCount * 24, last != 0 ? candidate : line, 17);
					line = "";
					lineCount++;
					if (last != 0) {
						break;
					}
				}
			} while (start < length);
		}
		return lineCount;
	}

	private static int openHelpScreen(CacheNode node) {
		node.step = 0;
		node.selection = 0;
		node.dirty = true;
		// Sprite 8 is loaded before page 96 opens.
		getSpriteImage(8, false);
		scriptRunner.setNodePage(96, node);
		return 0;
	}

	private static final int[] colCounts = {
		4, 4, 1
	};

	public static final String digitStrings[] = {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
	};

	public static int digitGlyphBase;
	public static final int durations[];

	public static final int[] speedTable;

	public static final int[] panelSizes;

	public static final byte[] keyMap;

	public static int[][] levelTargets;

	public static final String[] languageNames;

	public static final String[] difficultyNames;

	public static String[] strings;
}
