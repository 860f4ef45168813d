import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable,
		PlayerListener {
	static private MIDlet midlet = null;
	static private byte[] buffer = new byte[68];
	private int state = 0;
	private final static int attackChances[] = { 3, 3, 6 };
	private final static int colCounts[] = { 4, 4, 1 };
	public static GameData gameData = null;
	public static Image[][] actorImages = new Image[9][2];
	public static Image backgroundImage;
	public static Image titleImage;
	public static Image fontImage;
	public static Image iconImage;
	public static int frameCounter;
	public static int tickCounter;
	public static int viewX;
	public static int viewY;
	public static int levelIndex;
	public static int score;
	public static int lives;
	public static byte gameMode;
	public static ActionDispatcher actionDispatcher;
	public static CacheNode playerActor;
	static private int keyStates;
	static private int keyPressed;
	static private int keyReleased;
	static private int lastKey;
	static private int menuIndex;
	static private int menuOffset;
	public static int[][] hudLayout;

	/**
	 * Advances one actor by one tick. It runs its script, applies c.input according to actorType,
	 * then always runs the fall, sprite and death steps. hudLayout needs a row for every actorType
	 * handled here. Types 0 and 1 read columns 0 to 4; types 2 to 5 read columns 0 and 1. Always
	 * returns 0.
	 */
	private static int updateActor(CacheNode c) {
		runScript(true, c);
		// Only kind 2 actors get updateSpriteAi. It runs after the first script step and before
		// c.input is read below.
		if (c.kind == 2) {
			updateSpriteAi(c);
		}
		CacheNode c2;

		switch (c.actorType) {
		case 0:
			if ((c.input & 2) != 0) {
				// While carryType is 2, walking uses action 32 instead of 1, and no neighbour swap
				// is tried.
				if (c.carryType == 2) {
					// With bit 0x8000 set, a press toward the other side only turns the actor,
					// because facing is set below either way; it starts moving on the next tick.
					// With the bit clear it moves at once.
					if ((c.input & 0x8000) == 0 || c.facing == 0) {
						setX2(c, hudLayout[c.actorType][0]);
						c.action = 32;
						actionDispatcher.setNextAbsolute(2, c);
						runScript(true, c);
						advanceX(c);
					}
					c.facing = 0;

				} else {
					c2 = swapWithNeighbor(c);
					// Swapping is refused while something is held. Both actors lose bits 0x1c and
					// restart flagTimer; only the neighbour gets 0x400, and c.partner links the
					// pair.
					if (c2 != null && c.held == null) {
						// swap places with the neighbouring actor
						deferActor(46, 24, c);
						deferActor(20, 16, c2);
						c.flags &= ~0x1c;

						c.flagTimer = 0;
						c2.flags &= ~0x1c;
						c2.flags |= 0x400;

						c2.flagTimer = 0;
						c.partner = c2;
					} else {
						if ((c.input & 0x8000) == 0 || c.facing == 0) {
							setX2(c, hudLayout[c.actorType][0]);
							c.action = 1;
							actionDispatcher.setNextAbsolute(2, c);
							runScript(true, c);
							advanceX(c);
						}
						c.facing = 0;
					}
				}

			} else if ((c.input & 1) != 0) {
				if (c.carryType == 2) {
					// Same rule as the right-hand press, using bit 0x4000 and facing 1.
					if ((c.input & 0x4000) == 0 || c.facing == 1) {
						setX2(c, -hudLayout[c.actorType][0]);
						c.action = 32;
						actionDispatcher.setNextAbsolute(2, c);
						runScript(true, c);
						advanceX(c);
					}
					c.facing = 1;

				} else {
					c2 = swapWithNeighbor(c);
					if (c2 != null && c.held == null) {
						deferActor(46, 24, c);
						deferActor(20, 16, c2);
						c.flags &= ~0x1c;

						c.flagTimer = 0;
						c2.flags &= ~0x1c;
						c2.flags |= 0x400;

						c2.flagTimer = 0;
						c.partner = c2;
					} else {
						if ((c.input & 0x4000) == 0 || c.facing == 1) {
							setX2(c, -hudLayout[c.actorType][0]);
							c.action = 1;
							actionDispatcher.setNextAbsolute(2, c);
							runScript(true, c);
							advanceX(c);
						}
						c.facing = 1;
					}
				}

			} else if ((c.input & 4) != 0) {
				if (c.carryType == 2) {
					setOffsetY(c, hudLayout[c.actorType][1]);
					c.action = 32;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceZ(c);
				} else {
					c2 = swapWithNeighbor(c);
					if (c2 != null && c.held == null) {
						deferActor(46, 24, c);
						deferActor(20, 16, c2);
						c.flags &= ~0x1c;

						c.flagTimer = 0;
						c2.flags &= ~0x1c;
						c2.flags |= 0x400;

						c2.flagTimer = 0;
						c.partner = c2;
					} else {
						setOffsetY(c, hudLayout[c.actorType][1]);
						c.action = 1;
						actionDispatcher.setNextAbsolute(2, c);
						runScript(true, c);
						advanceZ(c);
					}
				}
			} else if ((c.input & 8) != 0) {
				if (c.carryType == 2) {
					setOffsetY(c, -hudLayout[c.actorType][1]);
					c.action = 32;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceZ(c);
				} else {
					c2 = swapWithNeighbor(c);
					if (c2 != null && c.held == null) {
						deferActor(46, 24, c);
						deferActor(20, 16, c2);
						c.flags &= ~0x1c;

						c.flagTimer = 0;
						c2.flags &= ~0x1c;
						c2.flags |= 0x400;

						c2.flagTimer = 0;
						c.partner = c2;

					} else {
						setOffsetY(c, -hudLayout[c.actorType][1]);
						c.action = 1;
						actionDispatcher.setNextAbsolute(2, c);
						runScript(true, c);
						advanceZ(c);
					}
				}
			}
			// This chain is separate from the direction chain above, so for actorType 0 a move and
			// an action can both run in the same tick. The other actor types use one chain, where
			// a pressed direction blocks every action.
			if ((c.input & 0x10) != 0) {
				// Both movement components are zeroed so that motion set by a direction earlier in
				// this tick does not carry into the action.
				setX2(c, 0);
				setOffsetY(c, 0);
				if (c.held != null) {
					switch (c.carryType) {
					case 0:
						c.action = 25;
						actionDispatcher.setNextAbsolute(35, c);
						runScript(true, c);
						break;

					case 1:
						c.action = 26;
						actionDispatcher.setNextAbsolute(35, c);
						runScript(true, c);
						break;
					case 2:
						c.action = 29;
						actionDispatcher.setNextAbsolute(35, c);
						runScript(true, c);
						break;

					case 3:
						c.action = 33;
						actionDispatcher.setNextAbsolute(35, c);
						runScript(true, c);
						break;
					}
				} else {
					c2 = findTouchedActor(c);
					if (c2 != null) {
						// held must be assigned before carryType is copied from it. Bit 0x100
						// marks c2 as carried.
						c.held = c2;
						if (c2.carryType == 2) {
							c.action = 28;
						} else {
							c.action = 24;
						}
						actionDispatcher.setNextAbsolute(34, c);
						c.carryType = c.held.carryType;
						c.held.flags |= 0x100;

						runScript(true, c);
					} else {
						if (hasNearbyFoe(c)) {
							// 655360 is 10 units and 163840 is 2.5 units in 16.16 fixed point.
							// Both signs flip with facing, so the offset is mirrored.
							if (c.facing != 0) {
								setPosition(c, -655360, 163840);
							} else {
								setPosition(c, 655360, -163840);
							}
							c.action = 38;
							actionDispatcher.setNextAbsolute(7, c);
							runScript(true, c);
						} else if ((c.flags & 1) != 0) {
							c.action = 4;
							actionDispatcher.setNextAbsolute(3, c);
							runScript(true, c);
						} else {
							c.action = 3;
							actionDispatcher.setNextAbsolute(3, c);
							runScript(true, c);
						}
					}
				}
			} else if ((c.input & 0x20) != 0) {
				setX2(c, 0);
				setOffsetY(c, 0);
				// With nothing held and a foe nearby, action 41 comes first. Otherwise carryType 2
				// blocks this action entirely.
				if (c.held == null && hasNearbyFoe(c)) {
					c.action = 41;
					actionDispatcher.setNextAbsolute(4, c);
					runScript(true, c);
				} else if (c.carryType != 2) {
					c.action = 5;
					actionDispatcher.setNextAbsolute(4, c);
					runScript(true, c);
				}
			} else if ((c.input & 0x400) != 0 && c.carryType != 2) {
				setX2(c, 0);
				setOffsetY(c, 0);
				if (c.held != null) {
					c.held.status = 0;
					if (c.carryType == 3) {
						c.held.subState = 6;
					} else {
						c.held.subState = 0;
					}
					// throw held actor
					if (c.facing != 0) {
						setX2(c.held, -4 * 65536);
					} else {
						setX2(c.held, 4 * 65536);
					}

					// The offsets are -6 and 8 units in 16.16 fixed point. carryType still holds
					// the old value when subState is chosen above, so it is reset to -1 only after
					// the throw.
					setOffset(c.held, -6 * 65536, 8 * 65536);
					actionDispatcher.setNextAbsolute(43, c.held);
					c.held = null;
					c.carryType = -1;

				}
				c.action = 35;
				actionDispatcher.setNextAbsolute(5, c);
				runScript(true, c);

			} else if ((c.input & 0x800) != 0 && c.carryType != 2) {
				setX2(c, 0);
				setOffsetY(c, 0);
				c.action = 9;
				actionDispatcher.setNextAbsolute(6, c);
				runScript(true, c);

			} else if ((c.input & 0x40) != 0 && c.held == null) {
				setX2(c, 0);
				setOffsetY(c, 0);
				c.action = 40;
				actionDispatcher.setNextAbsolute(8, c);
				runScript(true, c);

			} else if ((c.input & 0x1000) != 0) {
				setX2(c, 0);
				setOffsetY(c, 0);
				if (c.carryType == 1) {
					c.action = 27;
					actionDispatcher.setNextAbsolute(35, c);
					runScript(true, c);

				} else if (c.held == null) {
					c.action = 42;
					actionDispatcher.setNextAbsolute(8, c);
					runScript(true, c);

				}
			} else if ((c.input & 0x80) != 0 && c.carryType != 2) {
				if (c.facing != 0) {
					// Columns 3, 2 and 4 of the actor's hudLayout row feed setBox6. Column 3 is
					// negated when facing is 1, so the move is mirrored.
					setBox6(c, -hudLayout[c.actorType][3], hudLayout[c.actorType][2], 0, 0,
							hudLayout[c.actorType][4], 0);
				} else {
					setBox6(c, hudLayout[c.actorType][3], hudLayout[c.actorType][2], 0, 0,
							hudLayout[c.actorType][4], 0);
				}
				c.action = 6;
				actionDispatcher.setNextAbsolute(9, c);

				runScript(true, c);
				advanceX(c);
				advanceY(c);
			}
			break;
		case 1:
			if ((c.input & 2) != 0) {
				if (c.carryType == 2) {
					c.facing = 0;
					setX2(c, hudLayout[c.actorType][0]);
					c.action = 32;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceX(c);
				} else {
					c.facing = 0;
					setX2(c, hudLayout[c.actorType][0]);
					c.action = 1;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceX(c);
				}
			} else if ((c.input & 1) != 0) {
				if (c.carryType == 2) {
					c.facing = 1;
					setX2(c, -hudLayout[c.actorType][0]);
					c.action = 32;
					actionDispatcher.setNextAbsolute(2, c);

					runScript(true, c);
					advanceX(c);
				} else {
					c.facing = 1;
					setX2(c, -hudLayout[c.actorType][0]);
					c.action = 1;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceX(c);
				}
			} else if ((c.input & 4) != 0) {
				if (c.carryType == 2) {
					setOffsetY(c, hudLayout[c.actorType][1]);
					c.action = 32;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceZ(c);
				} else {
					setOffsetY(c, hudLayout[c.actorType][1]);
					c.action = 1;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceZ(c);
				}
			} else if ((c.input & 8) != 0) {
				setOffsetY(c, -hudLayout[c.actorType][1]);
				// Same choice as the other directions: action 32 while carryType is 2, else 1.
				c.action = c.carryType == 2 ? 32 : 1;
				actionDispatcher.setNextAbsolute(2, c);
				runScript(true, c);
				advanceZ(c);
			}

			else if ((c.input & 0x10) != 0) {
				if (c.held != null) {
					switch (c.carryType) {
					case 0:
						c.action = 25;
						actionDispatcher.setNextAbsolute(35, c);
						runScript(true, c);
						break;

					case 1:
						c.action = 26;
						actionDispatcher.setNextAbsolute(35, c);
						runScript(true, c);
						break;
					case 2:
						c.action = 29;
						actionDispatcher.setNextAbsolute(35, c);
						runScript(true, c);
						break;

					case 3:
						c.action = 33;
						actionDispatcher.setNextAbsolute(35, c);
						runScript(true, c);
						break;
					}
				} else {
					c2 = findTouchedActor(c);
					if (c2 != null) {
						c.held = c2;
						if (c2.carryType == 2) {
							c.action = 28;
						} else {
							c.action = 24;
						}
						actionDispatcher.setNextAbsolute(34, c);
						c.carryType = c.held.carryType;
						c.held.flags |= 0x100;

						runScript(true, c);
					} else if ((c.flags & 1) != 0) {
						c.action = 4;
						actionDispatcher.setNextAbsolute(3, c);
						runScript(true, c);
					} else {
						c.action = 3;
						actionDispatcher.setNextAbsolute(3, c);
						runScript(true, c);
					}
				}
			} else if ((c.input & 0x20) != 0 && c.carryType != 2) {
				c.action = 5;
				actionDispatcher.setNextAbsolute(4, c);
				runScript(true, c);
			} else if ((c.input & 0x800) != 0 && c.carryType != 2) {
				c.action = 9;
				actionDispatcher.setNextAbsolute(6, c);
				runScript(true, c);
			} else if ((c.input & 0x1000) != 0 && c.carryType == 1) {
				c.action = 27;
				actionDispatcher.setNextAbsolute(35, c);
				runScript(true, c);
			} else if ((c.input & 0x80) != 0 && c.carryType != 2) {
				if (c.facing != 0) {
					setBox6(c, -hudLayout[c.actorType][3], hudLayout[c.actorType][2], 0, 0,
							hudLayout[c.actorType][4], 0);
				} else {
					setBox6(c, hudLayout[c.actorType][3], hudLayout[c.actorType][2], 0, 0,
							hudLayout[c.actorType][4], 0);
				}
				c.action = 6;
				actionDispatcher.setNextAbsolute(9, c);
				runScript(true, c);
				advanceX(c);
				advanceY(c);
			}

			break;

		case 5:
		case 4:
		case 2:
			if ((c.input & 2) != 0) {
				if (c.carryType == 2) {
					c.facing = 0;
					setX2(c, hudLayout[c.actorType][0]);
					c.action = 32;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceX(c);
				} else {
					c.facing = 0;
					setX2(c, hudLayout[c.actorType][0]);
					c.action = 1;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceX(c);
				}
			} else if ((c.input & 1) != 0) {
				if (c.carryType == 2) {
					c.facing = 1;
					setX2(c, -hudLayout[c.actorType][0]);
					c.action = 32;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceX(c);
				} else {
					c.facing = 1;
					setX2(c, -hudLayout[c.actorType][0]);
					c.action = 1;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceX(c);
				}
			} else if ((c.input & 4) != 0) {
				if (c.carryType == 2) {
					setOffsetY(c, hudLayout[c.actorType][1]);
					c.action = 32;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceZ(c);
				} else {
					setOffsetY(c, hudLayout[c.actorType][1]);
					c.action = 1;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceZ(c);
				}
			} else if ((c.input & 8) != 0) {
				if (c.carryType == 2) {
					setOffsetY(c, -hudLayout[c.actorType][1]);
					c.action = 32;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceZ(c);
				} else {
					setOffsetY(c, -hudLayout[c.actorType][1]);
					c.action = 1;
					actionDispatcher.setNextAbsolute(2, c);
					runScript(true, c);
					advanceZ(c);
				}
			}
			else if ((c.input & 0x10) != 0) {
				if (c.held != null) {
					c.action = 29;
					actionDispatcher.setNextAbsolute(35, c);
					runScript(true, c);
				} else {
					c2 = findTouchedActor(c);
					if (c2 != null) {
						c.held = c2;
						c.action = 28;
						actionDispatcher.setNextAbsolute(34, c);
						c.carryType = c.held.carryType;
						c.held.flags |= 0x100;

						runScript(true, c);
					} else if ((c.flags & 1) != 0) {
						c.action = 4;
						actionDispatcher.setNextAbsolute(3, c);
						runScript(true, c);
					} else {
						c.action = 3;
						actionDispatcher.setNextAbsolute(3, c);
						runScript(true, c);
					}
				}
			} else if ((c.input & 0x20) != 0 && c.held == null) {
				c.action = 5;
				actionDispatcher.setNextAbsolute(4, c);
				runScript(true, c);
			} else if ((c.input & 0x800) != 0 && c.held == null) {
				c.action = 9;
				actionDispatcher.setNextAbsolute(6, c);
				runScript(true, c);
			} else if ((c.input & 0x1000) != 0 && c.held == null) {
				// Only actorType 4 gets the mirrored setPosition offset and dispatch target 29;
				// types 2 and 5 use target 8.
				if (c.actorType == 4) {
					c.action = 34;
					if (c.facing != 0) {
						setPosition(c, -655360, 163840);
					} else {
						setPosition(c, 655360, -163840);
					}
					actionDispatcher.setNextAbsolute(29, c);
					runScript(true, c);
				} else {
					c.action = 34;
					actionDispatcher.setNextAbsolute(8, c);
					runScript(true, c);
				}
			} else if ((c.input & 0x40) != 0 && c.held == null) {
				// The player is pinned beside c using plain unit offsets: 14 on x for type 2, and
				// 18 on x and -15 on y for type 4. z + 1 goes through setZFixed, and the player is
				// turned to face c.
				if (isPlayerAhead(c)) {
					switch (c.actorType) {
					case 2:
						deferActor(35, 30, c);

						deferActor(21, 17, playerActor);

						c.flags &= ~0x1c;

						c.flagTimer = 0;

						playerActor.flags &= ~0x1c;
						playerActor.flags |= 0x400;

						playerActor.flagTimer = 0;

						c.partner = playerActor;
						if (c.facing != 0) {
							setX(c.partner, (c.x - 14));

							setY(c.partner, (c.y));

							setZFixed(c.partner, (c.z + 1));

							playerActor.facing = 0;

							setBox5(c.partner, 65536 * 10, -22 * 65536, 0, 0,
									524288);

						} else {
							setX(c.partner, (c.x + 14));

							setY(c.partner, (c.y));

							setZFixed(c.partner, (c.z + 1));

							playerActor.facing = 1;

							setBox5(c.partner, -65536 * 10, -22 * 65536, 0, 0,
									524288);

						}

						c.status &= ~8;

						break;
					case 4:
						deferActor(35, 31, c);

						deferActor(22, 18, playerActor);

						c.flags &= ~0x1c;

						c.flagTimer = 0;

						playerActor.flags &= ~0x1c;
						playerActor.flags |= 0x400;

						playerActor.flagTimer = 0;

						c.partner = playerActor;
						if (c.facing != 0) {
							setX(c.partner, (c.x - 18));

							setY(c.partner, (c.y - 15));

							setZFixed(c.partner, (c.z + 1));

							playerActor.facing = 0;

						} else {
							setX(c.partner, (c.x + 18));

							setY(c.partner, (c.y - 15));

							setZFixed(c.partner, (c.z + 1));

							playerActor.facing = 1;

						}
						c.status &= ~8;
						break;

					}

				}

			}
			break;

		case 3:
			if ((c.input & 2) != 0) {
				c.facing = 0;
				setX2(c, hudLayout[c.actorType][0]);
				c.action = 1;
				actionDispatcher.setNextAbsolute(2, c);
				runScript(true, c);
				advanceX(c);
			} else if ((c.input & 1) != 0) {
				c.facing = 1;
				setX2(c, -hudLayout[c.actorType][0]);
				c.action = 1;
				actionDispatcher.setNextAbsolute(2, c);

				runScript(true, c);
				advanceX(c);
			} else if ((c.input & 4) != 0) {
				setOffsetY(c, hudLayout[c.actorType][1]);
				c.action = 1;
				actionDispatcher.setNextAbsolute(2, c);
				runScript(true, c);
				advanceZ(c);
			} else if ((c.input & 8) != 0) {
				setOffsetY(c, -hudLayout[c.actorType][1]);
				c.action = 1;
				actionDispatcher.setNextAbsolute(2, c);
				runScript(true, c);
				advanceZ(c);
			}
			else if ((c.input & 0x10) != 0) {
				if (c.held != null) {
					c.action = 33;
					actionDispatcher.setNextAbsolute(35, c);
					runScript(true, c);
				} else {
					c2 = findTouchedActor(c);
					if (c2 != null) {
						c.held = c2;
						c.action = 24;
						actionDispatcher.setNextAbsolute(34, c);
						c.carryType = c.held.carryType;
						c.held.flags |= 0x100;

						runScript(true, c);
					} else if ((c.flags & 1) != 0) {
						c.action = 4;
						actionDispatcher.setNextAbsolute(3, c);
						runScript(true, c);
					} else {
						c.action = 3;
						actionDispatcher.setNextAbsolute(3, c);
						runScript(true, c);
					}
				}
			} else if ((c.input & 0x20) != 0) {
				c.action = 5;
				actionDispatcher.setNextAbsolute(4, c);
				runScript(true, c);
			} else if ((c.input & 0x800) != 0) {
				c.action = 9;
				actionDispatcher.setNextAbsolute(6, c);
				runScript(true, c);
			}

			break;

		default:
			break;
		}
		// These three steps run for every actor type, including types the switch ignores, and
		// after any branch above.
		enterFallState(c);
		addSprite(2, c);
		queueDeath(c);
		// Bits 0x1c and flagTimer survive only while the actor stays idle (action 0) with time
		// left on the timer. Any new action or an expired timer clears both; otherwise the timer
		// drops by one per call.
		if ((c.flagTimer == 0) || (c.action != 0)) {
			c.flags &= ~0x1c;

			c.flagTimer = 0;
		} else {
			c.flagTimer--;
		}
		return 0;
	}

}
