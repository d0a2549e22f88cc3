/*
 * Runs the front-end menus and the race from one tick() call per frame, switching on the integer
 * SaveData.state. onStateEnter and onStateExit reset cursors and load or release images and lists
 * for a state, and tick reads key presses from MenuScreen, moves SaveData.menuIndex and asks for a
 * successor through setNextState. Presses left over after a tick are cleared. During state 5,
 * updateGameplay passes frame time and driving keys to the GameState and runs the end-of-race and
 * pause menus by world.phase. Selections and unlock flags live in static SaveData fields that the
 * handlers share, and SaveData.save writes them after the options menu or a finished race.
 */
package app.map;

import game.mm3.mobiles.nokia3510.MenuScreen;
import game.mm3.mobiles.nokia3510.TileImages;
import bto.sh.TextField;
import game.sound.mobiles.nokia3510.SoundCanvas;
import javax.microedition.lcdui.Display;

/**
 * Menu and game state machine, run once per tick(). Handlers switch on SaveData.state, while
 * setNextState only writes SaveData.nextState.
 */
public final class GameController {
	/**
	 * Read through the instance in the state 4 handler, where it decides whether the five-second
	 * hold timers run at all.
	 */
	private static boolean keyHeld = false;
	private GameState world;
	public MenuScreen screen;
	private boolean finished;
	private long startTime;
	/**
	 * Time at which the current key 5 or key 6 hold began, or 0 when no hold is being timed.
	 */
	private long holdStart;
	private int frameCount;
	private long lastFrameTime;
	/**
	 * Phase of the world at the last updateGameplay call, before advance ran, so a phase that
	 * advance has just entered differs from it on the next tick.
	 */
	private int prevPhase;

	/**
	 * SaveData.load runs before the world and screen are built. The screen is given the world and
	 * made current before world.start is called.
	 */
	public GameController(Display display) {
		SaveData.load();
		this.world = new GameState();
		this.screen = new MenuScreen();
		this.screen.setState(this.world);
		this.startTime = System.currentTimeMillis();
		this.frameCount = 0;
		this.lastFrameTime = this.startTime;
		display.setCurrent(this.screen);
		this.world.start();
		this.finished = false;
	}

	/**
	 * This is a plain assignment, so when one tick calls it twice the later value wins.
	 */
	public final void setNextState(int state) {
		SaveData.nextState = state;
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final void onStateEnter() {
		switch (SaveData.state) {
			case 1: {
				this.world.begin();
				SaveData.startTime = System.currentTimeMillis();
				break;
			}

			case 3: {
				SaveData.startTime = System.currentTimeMillis();
				break;
			}

			case 4: {
				SaveData.menuIndex = 0;
				this.screen.clearHeld();
				break;
			}

			case 6: {
				MenuScreen.dots = -1;
				this.world.loadStep = 0;
				break;
			}

			case 7: {
				int sel;
				// This preselects the first entry whose flag is 1 in this mode, or 0 if there is
				// none.
				for (sel = 0; sel < 4; sel++) {
					if (SaveData.flags[this.world.mode][sel] == 1) {
						SaveData.menuIndex = sel;
						break;
					}
				}

				if (sel == 4) {
					SaveData.menuIndex = 0;
				}

				this.world.phase = 0;
				this.screen.clearHeld();
				break;
			}

			case 8: {
				SaveData.menuIndex = 0;
				break;
			}

			case 9: {
				// Drains any buffered digit presses until consumeDigit reports -1, so the name
				// field does not start with stale input.
				while (this.screen.consumeDigit() != -1) {
				}

				SaveData.menuIndex = 0;
				break;
			}

			case 10: {
				this.screen.startTime = System.currentTimeMillis();
				this.screen.loadCredits();
				break;
			}

			case 11: {
				this.screen.fillRecords(0);
				break;
			}

			case 12: {
				this.screen.fillRecords(1);
				break;
			}

			case 13: {
				this.screen.fillTotals();
				break;
			}

			case 15: {
				this.screen.fillHelpLines();
				break;
			}

			case 20: {
				SaveData.tickCount = 0;
			}

			default: {
				break;
			}
		}

		// Runs for every state, including those with no case above, so each screen opens
		// unscrolled.
		this.screen.scrollOffset = 0;
	}

	/**
	 * Only states 2, 5 and 10 release anything. State 10 falls through to the empty default.
	 */
	public final void onStateExit() {
		switch (SaveData.state) {
			case 2: {
				// The images listed in SaveData.splashImages are released before the HUD set is loaded.
				for (int i1 = 0; i1 < SaveData.splashImages.length; i1++) {
					TileImages.releaseImage(SaveData.splashImages[i1]);
				}

				MenuData.texts[16] = null;
				this.screen.setUpView();
				TileImages.loadCommonImages();
				return;
			}

			case 5: {
				TileImages.releaseRaceImages();
				return;
			}

			case 10: {
				this.screen.unloadCredits();
			}

			default: {
				break;
			}
		}
	}

	/**
	 * The next tick measures dt from this moment rather than from the last tick.
	 */
	public final void resetFrameTimer() {
		this.lastFrameTime = System.currentTimeMillis();
	}

	public final void tick() {
		// This is incremented on every tick, and entering state 20 resets it to 0.
		SaveData.tickCount++;
		long tm;
		// dt is passed on only in state 5.
		long dt = (tm = System.currentTimeMillis()) - this.lastFrameTime;
		this.lastFrameTime = tm;
		this.frameCount++;

		// Presses not consumed by the handler for the current state are dropped by clearPresses at
		// the end.
		switch (SaveData.state) {
			case 0: {
				this.setNextState(1);
				break;
			}

			case 1: {
				int elapsed;
				// After a 500 ms delay the text scrolls one font line per 750 ms. With a 12 px
				// font and 2000 ms elapsed, the offset is 1500 * 12 / 750 = 24 px, two lines. It
				// ends once the offset passes lineCount - 6 lines.
				if ((elapsed = (int) (System.currentTimeMillis() - SaveData.startTime)) > 500) {
					this.screen.scrollOffset = (elapsed - 500) * SaveData.plainSmallFont.getHeight() / 750;
					if (this.screen.scrollOffset > (this.screen.lineCount - 6)
							* SaveData.plainSmallFont.getHeight()) {
						this.setNextState(2);
					}
				}

				if (this.screen.consumeKey(4)) {
					this.setNextState(2);
				}

				break;
			}

			case 2: {
				int periods;
				// One index is shown per 2 s, and key 4 moves startTime back to skip a period. The
				// state ends one period after the last index.
				periods = (int) ((System.currentTimeMillis() - SaveData.startTime) / 2000L);
				if (this.screen.consumeKey(4)) {
					SaveData.startTime -= 2000L;
					break;
				}

				// With three splash images, periods must reach 4, so the state ends after 8 s.
				// Each key 4 press cuts that by 2 s.
				if (periods > SaveData.splashImages.length) {
					this.setNextState(3);
				}

				break;
			}

			case 3: {
				// Ends on key 5 or after 2 s, whichever comes first.
				if (this.screen.sawKey5 || System.currentTimeMillis() - SaveData.startTime > 2000L) {
					this.setNextState(21);
				}

				break;
			}

			// The cursor wraps, so going up from 0 gives 5 and going down from 5 gives 0.
			case 4: {
				if (this.screen.consumeKey(0)) {
					SaveData.menuIndex--;
					if (SaveData.menuIndex < 0) {
						SaveData.menuIndex = 5;
					}
				}

				if (this.screen.consumeKey(1)) {
					SaveData.menuIndex++;
					if (SaveData.menuIndex > 5) {
						SaveData.menuIndex = 0;
					}
				}

				if (this.screen.consumeKey(4)) {
					// Entries 0-5 wrap around: modes 1, 3 and 2, then states 11, 9 and 10.
					switch (SaveData.menuIndex) {
						case 0: {
							this.world.mode = 1;
							this.setNextState(7);
							break;
						}

						case 1: {
							this.world.mode = 3;
							this.setNextState(7);
							break;
						}

						case 2: {
							this.world.mode = 2;
							this.setNextState(7);
							break;
						}

						case 3: {
							this.setNextState(11);
							break;
						}

						case 4: {
							this.setNextState(9);
							break;
						}

						case 5: {
							this.setNextState(10);
						}

						default: {
							break;
						}
					}
				}

				if (this.screen.consumeKey(7)) {
					this.setNextState(19);
				}

				// Holding key 5 or key 6 for five seconds sets or resets all unlock flags.
				if (this.keyHeld) {
					if (this.screen.isHeld(5)) {
						// On the first held tick holdStart is still 0 and only gets stamped. Once
						// more than 5000 ms pass, the flags are rewritten on each tick the key
						// stays held.
						if (this.holdStart > 0L) {
							if (System.currentTimeMillis() - this.holdStart > 5000L) {
								for (int r = 0; r < SaveData.flags.length; r++) {
									for (int c = 0; c < SaveData.flags[r].length; c++) {
										SaveData.flags[r][c] = 1;
									}
								}

								for (int u = 0; u < SaveData.locked.length; u++) {
									SaveData.locked[u] = false;
								}
							}
							break;
						}

						this.holdStart = System.currentTimeMillis();
						break;
					}

					if (this.screen.isHeld(6)) {
						if (this.holdStart > 0L) {
							if (System.currentTimeMillis() - this.holdStart > 5000L) {
								for (int r = 0; r < SaveData.flags.length; r++) {
									for (int c = 0; c < SaveData.flags[r].length; c++) {
										SaveData.flags[r][c] = 0;
									}
								}

								for (int r = 0; r < 2; r++) {
									// The reset keeps the first two entries of rows 0 and 3 open
									// and locks every slot in SaveData.locked except slot 0.
									SaveData.flags[0][r] = 1;
									SaveData.flags[3][r] = 1;
								}

								for (int u = 1; u < SaveData.locked.length; u++) {
									SaveData.locked[u] = true;
								}
							}
							break;
						}

						this.holdStart = System.currentTimeMillis();
						break;
					}

					// Releasing both keys zeroes holdStart, so a later hold starts a fresh
					// five-second count.
					this.holdStart = 0L;
				}

				break;
			}

			case 5: {
				this.updateGameplay(dt);
				break;
			}

			case 6: {
				// loadLevel is called on every tick while loadStep is below 4, and pending key 4
				// presses are discarded. Only a loadStep of exactly 4 moves on to state 20.
				if (this.world.loadStep < 4) {
					this.world.loadLevel(SaveData.trackSlots[this.world.mode][SaveData.selectedTrack]);
					this.screen.consumeKey(4);
					break;
				}

				if (this.world.loadStep == 4) {
					this.screen.refreshWorld();
					this.setNextState(20);
				}

				break;
			}

			// Key 3 switches from mode 1 to mode 0 and key 2 switches back. Both put the cursor on
			// the first entry of the new row.
			case 7: {
				if (this.world.mode == 1) {
					if (this.screen.consumeKey(3)) {
						this.world.mode = 0;
						SaveData.menuIndex = 0;
					}
				} else if (this.world.mode == 0) {
					if (this.screen.consumeKey(2)) {
						this.world.mode = 1;
						SaveData.menuIndex = 0;
					}
				}

				// The clamp runs before navigation, since the mode switch above changes which
				// trackSlots row is indexed.
				if (SaveData.menuIndex < 0) {
					SaveData.menuIndex = 0;
				} else if (SaveData.menuIndex >= SaveData.trackSlots[this.world.mode].length) {
					SaveData.menuIndex = SaveData.trackSlots[this.world.mode].length - 1;
				}

				// A key 0 press at index 0 fails this test, so key 1 is then checked in the same
				// tick.
				if (this.screen.consumeKey(0) && SaveData.menuIndex > 0) {
					SaveData.menuIndex--;
				} else if (this.screen.consumeKey(1)
						&& SaveData.menuIndex < SaveData.trackSlots[this.world.mode].length - 1) {
					SaveData.menuIndex++;
				}

				if (this.screen.consumeKey(7)) {
					this.setNextState(4);
					break;
				}

				if (this.screen.consumeKey(4)) {
					// Only entries with a non-zero flag can be chosen. Modes 0 and 1 go on to
					// state 17, the others to state 8.
					if (SaveData.flags[this.world.mode][SaveData.menuIndex] != 0) {
						SaveData.selectedTrack = SaveData.menuIndex;
						if (this.world.mode == 0
								|| this.world.mode == 1) {
							this.setNextState(17);
						} else {
							this.setNextState(8);
						}
					}
				}

				break;
			}

			// Each accepted press ends the tick, so one action is taken per tick. The cursor runs
			// from 0 to 3 without wrapping.
			case 8: {
				if (this.screen.consumeKey(0) && SaveData.menuIndex > 0) {
					SaveData.menuIndex--;
					break;
				}

				if (this.screen.consumeKey(1)
						&& SaveData.menuIndex < 3) {
					SaveData.menuIndex++;
					break;
				}

				if (this.screen.consumeKey(7)) {
					this.setNextState(7);
					break;
				}

				// A locked slot ignores key 4. Otherwise the car, mode and track are recorded and
				// loading starts in state 6.
				if (this.screen.consumeKey(4)
						&& !SaveData.locked[SaveData.menuIndex]) {
					SaveData.selectedCar = SaveData.menuIndex;
					this.world.record(this.world.mode, (byte) SaveData.selectedTrack);
					this.world.record((byte) SaveData.selectedCar);
					this.setNextState(6);
				}

				break;
			}

			case 9: {
				switch (SaveData.menuIndex) {
					case 0: {
						if (this.screen.hasDigitPressed()) {
							SaveData.playerName.insert(this.screen.consumeDigit());
							// The navigation presses are consumed here, so typing a digit does not
							// also move the cursor below.
							this.screen.consumeKey(0);
							this.screen.consumeKey(1);
						}

						if (this.screen.isHeld(0)
								|| this.screen.isHeld(1)) {
							SaveData.playerName.cycle();
							if (SaveData.playerName.getText().length() == 0) {
								SaveData.playerName = new TextField(4, "NAME");
							}
						}
						break;
					}

					case 1: {
						if (this.screen.consumeKey(2)) {
							SoundCanvas.soundEnabled = !SoundCanvas.soundEnabled;
						} else if (this.screen.consumeKey(3)) {
							SoundCanvas.soundEnabled = !SoundCanvas.soundEnabled;
						}
						break;
					}

					case 2: {
						if (this.screen.consumeKey(2)) {
							SoundCanvas.muted = !SoundCanvas.muted;
						} else if (this.screen.consumeKey(3)) {
							SoundCanvas.muted = !SoundCanvas.muted;
						}
						break;
					}

					case 3: {
						if (this.screen.consumeKey(4)) {
							this.setNextState(15);
						}
					}

					default: {
						break;
					}
				}

				SaveData.playerName.update();
				// Index 2 is stepped over in both directions. Going down from 1 gives 3, going up
				// from 3 gives 1, and the ends wrap through optionTexts.length.
				if (this.screen.consumeKey(0)) {
					SaveData.menuIndex--;
					if (SaveData.menuIndex == 2) {
						SaveData.menuIndex--;
					}

					if (SaveData.menuIndex < 0) {
						SaveData.menuIndex = MenuData.optionTexts.length - 1;
					}
				}

				if (this.screen.consumeKey(1)) {
					SaveData.menuIndex++;
					if (SaveData.menuIndex == 2) {
						SaveData.menuIndex++;
					}

					if (SaveData.menuIndex == MenuData.optionTexts.length) {
						SaveData.menuIndex = 0;
					}
				}

				if (this.screen.consumeKey(7)) {
					// An empty name on leaving is replaced with a new field, the player name is
					// saved, and the main menu follows.
					if (SaveData.menuIndex == 0 && SaveData.playerName.getText().length() == 0) {
						SaveData.playerName = new TextField(4, "NAME");
					}

					SaveData.save();
					this.setNextState(4);
				}

				break;
			}

			case 10: {
				// Whole seconds are compared with creditCount. With 12 credits the state ends from
				// 13000 ms onward, or at once on key 7.
				if ((System.currentTimeMillis() - this.screen.startTime) / 1000L >
						this.screen.creditCount
						|| this.screen.consumeKey(7)) {
					this.setNextState(4);
				}

				break;
			}

			// Record pages 11, 12 and 13 form a chain: key 3 goes forward, key 2 goes back, and
			// key 4 returns to the main menu.
			case 11: {
				if (this.screen.consumeKey(4)) {
					this.setNextState(4);
					break;
				}

				if (this.screen.consumeKey(3)) {
					this.setNextState(12);
					break;
				}

				this.navigateMenu();
				break;
			}

			case 12: {
				if (this.screen.consumeKey(4)) {
					this.setNextState(4);
					break;
				}

				if (this.screen.consumeKey(3)) {
					this.setNextState(13);
					break;
				}

				if (this.screen.consumeKey(2)) {
					this.setNextState(11);
					break;
				}

				this.navigateMenu();
				break;
			}

			case 13: {
				if (this.screen.consumeKey(4)) {
					this.setNextState(4);
					break;
				}

				if (this.screen.consumeKey(2)) {
					this.setNextState(12);
					break;
				}

				this.navigateMenu();
				break;
			}

			case 15: {
				if (this.screen.consumeKey(4)) {
					this.setNextState(16);
					break;
				}

				if (this.screen.consumeKey(7)) {
					this.setNextState(9);
					break;
				}

				this.navigateMenu();
				break;
			}

			// Help pages 15 and 16 swap with each other. Key 7 on page 15 and key 4 on page 16
			// both return to the options menu.
			case 16: {
				if (this.screen.consumeKey(7)) {
					this.setNextState(15);
					break;
				}

				if (this.screen.consumeKey(4)) {
					this.setNextState(9);
					break;
				}

				this.navigateMenu();
				break;
			}

			case 17: {
				if (this.world.phase == 0) {
					if (this.screen.consumeKey(7)) {
						this.setNextState(7);
						break;
					}

					if (this.screen.consumeKey(4)) {
						this.world.record(this.world.mode, (byte) SaveData.selectedTrack);
						// Mode 0 records the byte 1 and any other mode records 0, in the same
						// order as the car choice in state 8.
						this.world.record(
								this.world.mode == 0 ? (byte) 1 : (byte) 0);
						this.setNextState(6);
						break;
					}

					this.navigateMenu();
					break;
				}

				if (this.screen.consumeKey(4)) {
					this.setNextState(7);
					break;
				}

				this.navigateMenu();
				break;
			}

			case 18: {
				if (this.screen.consumeKey(4)) {
					// Modes 2 and 3 return to state 7, the others to state 17.
					this.setNextState(this.world.mode != 2 && this.world.mode != 3 ? 17 : 7);
					break;
				}

				this.navigateMenu();
				break;
			}

			case 19: {
				if (this.screen.consumeKey(4)) {
					// Only the flag is raised, and isFinished reports it to the caller.
					this.finished = true;
					break;
				}

				if (this.screen.consumeKey(7)) {
					this.setNextState(4);
				}

				break;
			}

			case 20: {
				if (this.screen.isHeld(0)) {
					this.screen.scrollOffset -= 4;
					break;
				}

				// Key 0 wins over key 1. With neither held, key 5 starts play: phase 0, state 5,
				// then restart.
				if (!this.screen.isHeld(1)) {
					if (this.screen.sawKey5) {
						this.world.startTime = System.currentTimeMillis();
						this.world.phase = 0;
						this.setNextState(5);
						this.world.restart();
					}

					break;
				}

				this.screen.scrollOffset += 4;
				break;
			}

			case 21: {
				if (this.screen.sawKey5) {
					this.setNextState(4);
				}

				break;
			}

			default: {
				break;
			}
		}

		this.screen.clearPresses();
	}

	private final void navigateMenu() {
		if (this.screen.isHeld(0)) {
			this.screen.scrollOffset -= 4;
			return;
		}

		if (this.screen.isHeld(1)) {
			this.screen.scrollOffset += 4;
		}
	}

	/**
	 * Phases 1 and 4 both leave the switch and go on to the driving input at the end. Every other
	 * phase advances the world and returns.
	 */
	private final void updateGameplay(long frameDt) {
		switch (this.world.phase) {
			case 1: {
				break;
			}

			case 2: {
				// On the first tick of phase 2 a key 4 already pending is thrown away, so a press
				// made during the race cannot confirm the results.
				if (this.prevPhase != 2) {
					this.screen.consumeKey(4);
				}

				if (this.screen.consumeKey(4)) {
					// The entry is marked with flag 2, and progress is saved after the next state
					// is chosen.
					SaveData.flags[this.world.mode][this.world.trackIndex] = 2;
					int slot;
					if ((slot = SaveData.advanceState(this.world.mode, this.world.trackIndex))
							!= -1) {
						this.setNextState(18);
						this.screen.noticeText = slot;
					} else {
						// A slot other than -1 is shown on state 18. Otherwise the next state is 17
						// if the world is complete, else 7.
						this.setNextState(this.world.isComplete() ? 17
								: 7);
					}

					SaveData.save();
				}

				// prevPhase is stored before advance, so a phase change made by advance is seen as
				// new on the next tick.
				this.prevPhase = this.world.phase;
				this.world.advance((int) frameDt);
				return;
			}

			case 3: {
				if (this.prevPhase != 3) {
					this.screen.consumeKey(4);
				}

				// Before the world is complete, key 7 records the car and track again and reloads
				// through state 6.
				if (!this.world.isComplete() && this.screen.consumeKey(7)) {
					this.world.record((byte) SaveData.selectedCar);
					this.world.record(this.world.mode, (byte) SaveData.selectedTrack);
					this.setNextState(6);
					this.prevPhase = this.world.phase;
					this.world.advance((int) frameDt);
					return;
				}

				if (this.screen.consumeKey(4)) {
					if (this.world.isComplete()) {
						this.setNextState(17);
					} else {
						this.setNextState(7);
					}
				}

				this.prevPhase = this.world.phase;
				this.world.advance((int) frameDt);
				return;
			}

			// The three-entry cursor wraps, so down from 2 gives 0 and up from 0 gives 2.
			case 4: {
				if (this.screen.consumeKey(1)) {
					SaveData.menuIndex++;
					if (SaveData.menuIndex > 2) {
						SaveData.menuIndex = 0;
					}
				} else if (this.screen.consumeKey(0)) {
					SaveData.menuIndex--;
					if (SaveData.menuIndex < 0) {
						SaveData.menuIndex = 2;
					}
				} else if (this.screen.consumeKey(4)) {
					// Pause menu: 0 resumes, 1 records and restarts through state 6, 2 quits to
					// state 4.
					switch (SaveData.menuIndex) {
						case 0: {
							this.world.phase = 1;
							break;
						}

						case 1: {
							this.world.record((byte) this.world.player.speedIndex);
							this.world.record(this.world.mode, (byte) SaveData.selectedTrack);
							this.setNextState(6);
							break;
						}

						case 2: {
							this.world.phase = 1;
							this.setNextState(4);
						}

						default: {
							break;
						}
					}
				}
				break;
			}

			default: {
				this.prevPhase = this.world.phase;
				this.world.advance((int) frameDt);
				return;
			}
		}

		if (this.screen.isHeld(0)) {
			this.world.player.turnLeft();
		}

		if (this.screen.isHeld(1)) {
			this.world.player.turnRight();
		}

		// Key 5 or key 7 opens the pause menu with its cursor on the first entry.
		if (this.screen.consumeKey(5) || this.screen.consumeKey(7)) {
			this.world.phase = 4;
			SaveData.menuIndex = 0;
		}

		if (this.screen.consumeKey(6)) {
			MapRenderer.enabled = !MapRenderer.enabled;
		}

		// Keys 2 and 3 are checked while held rather than consumed, so accelerate and brake act on
		// every tick the key is down.
		if (this.screen.isHeld(2)) {
			this.world.player.accelerate();
		}

		if (this.screen.isHeld(3)) {
			this.world.player.brake();
		}

		this.prevPhase = this.world.phase;
		this.world.advance((int) frameDt);
	}

	/**
	 * Only while racing in phase 1 does this move to phase 4, the menu that updateGameplay
	 * handles. In any other state or phase nothing changes.
	 */
	public final void resumeFromPause() {
		if (SaveData.state == 5 && this.world.phase == 1) {
			this.world.phase = 4;
		}
	}

	/**
	 * Restarts the frame clock and forgets held keys, so the next tick neither sees a long dt nor
	 * acts on stale holds.
	 */
	public final void reset() {
		this.resetFrameTimer();
		this.screen.clearHeld();
	}
}
