/*
 * Runs one hostile grid actor, built from a string array of stats, through a per-turn state
 * machine in onTurn. In state 0 it checks how far away the player is, walks toward the nearest
 * free tile beside the player using a stack of directions from TileMap.findPath, and calls
 * chooseAction once it stands within two tiles on the player's row or column. chooseAction starts
 * an attack animation and state 3, which steps frames on a 120 ms clock and calls attackArea to
 * test each frame's hit box. States 12, 16, 64, 65 and 66 run reaction animations and timers;
 * state 64 with hp at zero removes the actor, may spawn a drop, and advances matching quest
 * counters in GameData.questData. loadResource must fill the static resourceTable before
 * getStringArray is called.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

// Enemy actor that chases the player and attacks; defeating one advances kill-count quests.
public final class Hero extends Actor {
	private byte sightRange;
	/**
	 * Three Definition ids; on defeat one of them, chosen at random, is spawned as a drop.
	 */
	private byte dropTypes[];
	/**
	 * Item passed to receiveHit for the current attack; null for attack variant 0.
	 */
	private ItemTemplate target;
	/**
	 * Time of the last chosen attack, used for the 2000 ms attack cooldown and the 1000 ms combo
	 * reset.
	 */
	private long lastActionTime;
	/**
	 * Milliseconds between frames in state 3; chooseAction sets it to 120.
	 */
	private long actionDuration;
	/**
	 * Turn counter that makes the actor blink while it is defeated in state 64.
	 */
	private int idleCount;
	static DataTable resourceTable;

	/**
	 * Bullet built for variant 1 of type 41; skillEffect stays non-null until the bullet has been
	 * spawned.
	 */
	private Bullet attackEffect;
	private AssetLoader skillEffect;
	private long currentTime;

	/**
	 * args needs at least 17 numeric entries after index 0: rank at 2, hp and maxHp at 3, stats at
	 * 4 to 10, drop ids at 11 to 13, and attack item ids at 14 to 16; a non-numeric entry throws
	 * NumberFormatException. loadAnimations runs before onDirection because onDirection plays
	 * animation 0.
	 */
	public Hero(byte id, String args[], byte spawnCol, byte spawnRow, byte facing, boolean hostile, byte subtype, int mode) {
		super(id, args[0], Byte.parseByte(args[1]), spawnCol, spawnRow, facing, (byte) 2);
		sightRange = 6;
		this.spawnKind = subtype;
		canAct = hostile;
		frameDelay = 2;
		rank = Byte.parseByte(args[2]);
		hp = Short.parseShort(args[3]);
		maxHp = Short.parseShort(args[3]);
		mp = Short.parseShort(args[4]);
		attack = Short.parseShort(args[5]);
		magic = Short.parseShort(args[6]);
		defense = Short.parseShort(args[7]);
		evasion = Short.parseShort(args[8]);
		accuracy = Short.parseShort(args[9]);
		xp = Short.parseShort(args[10]);
		dropTypes = new byte[3];
		dropTypes[0] = Byte.parseByte(args[11]);
		dropTypes[1] = Byte.parseByte(args[12]);
		dropTypes[2] = Byte.parseByte(args[13]);
		effects = new byte[3];
		effects[0] = Byte.parseByte(args[14]);
		effects[1] = Byte.parseByte(args[15]);
		effects[2] = Byte.parseByte(args[16]);
		loadAnimations();
		onDirection(facing);
		setPosition(spawnCol, spawnRow);
		this.mode = mode;
	}

	// Loads the animation frames for this type, or shares them with an already loaded actor of the same type.
	public final void loadAnimations() {
		int absTypeId;
		// A negative type id shares the animations of its absolute value.
		if ((absTypeId = typeId) < 0) {
			absTypeId = -absTypeId;
		}
		Actor loaded;
		if ((loaded = Actor.findByType(absTypeId)) != null) {
			extraData = loaded.extraData;
			animations = loaded.animations;
			variantCount = loaded.variantCount;
			return;
		}
		variantCount = 1;
		// The array size equals the loop bound (6 + variantCount) * 4: one variant gives 28, two
		// give 36, three give 40 and four give 44.
		int animCount = 28;
		switch (typeId) {
		case 41:
			variantCount = 2;
			animCount = 36;
			break;
		case 43:
		case 44:
			variantCount = 4;
			animCount = 44;
			break;
		case 45:
			variantCount = 3;
			animCount = 40;
			break;
		default:
			break;
		}
		animations = new AssetLoader[animCount];
		extraData = new Hashtable<>();
		AssetLoader.load(new StringBuffer().append("r").append(typeId).toString(), extraData, false, baseState);
		// Each group of four holds three loaded frames and a transformed copy of the third one
		for (int i = 0; i < (6 + variantCount) * 4; i += 4) {
			animations[i] = (AssetLoader) extraData.get(new StringBuffer().append("r").append(typeId).append("_").append(i).toString());
			animations[i + 1] = (AssetLoader) extraData.get(new StringBuffer().append("r").append(typeId).append("_").append(i + 1).toString());
			animations[i + 2] = (AssetLoader) extraData.get(new StringBuffer().append("r").append(typeId).append("_").append(i + 2).toString());
			// The fourth frame is derived from the third with mode 2 and stored back under its
			// key, so an actor that shares extraData later finds it too.
			animations[i + 3] = AssetLoader.load(new StringBuffer().append("r").append(typeId).append("_").append(i + 3).toString(), animations[i + 2], 2);
			extraData.put(new StringBuffer().append("r").append(typeId).append("_").append(i + 3).toString(), animations[i + 3]);
		}
	}

	// Hero does not read any data from the stream.
	public final void readState(DataInputStream unused) {}

	// Loads the hero resource table from /m.dat.
	static void loadResource() {
		try {
			if (resourceTable == null) {
				// On failure the table stays null, so a later call tries the load again.
				resourceTable = new DataTable("/m.dat");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Looks up the definition string array of a hero id
	static String[] getStringArray(int id) {
		// The key is the decimal id, so id 7 looks up "7".
		return resourceTable.getEntry(new StringBuffer().append("").append(id).toString());
	}

	// Frees the resource table.
	static void releaseResource() {
		if (resourceTable != null) {
			resourceTable.entries.clear();
			resourceTable.entries = null;
			// Once nulled, loadResource can build the table again.
			resourceTable = null;
		}
	}

	// Sets the facing direction and resets to the idle animation
	public final void onDirection(int direction) {
		this.direction = direction;
		super.playAnim((byte) 0, true);
		frameIndex = 0;
		// Clearing actionDone lets state 0 run its idle handling again.
		actionDone = false;
	}

	// Main logic of hero
	public final void onTurn(int unused) {
		// A combo counts as broken once a second has passed since the last attack.
		if (comboCount != 0 && System.currentTimeMillis() - lastActionTime > 1000L) {
			comboCount = 0;
		}
		if (scheduled) {
			super.updateMoveSteps();
		}
		if (reacting) {
			// The hit overlay steps one frame per battle tick of 90 and stops at its last frame.
			if (hitFrame < hitAnim.frameCount - 1) {
				if (GameData.battle.isReady(90)) {
					hitFrame++;
				}
			} else {
				reacting = false;
			}
		}
		// While the attack animation plays, only advance it
		if (attacking) {
			advanceAnimFast();
			if (frameIndex >= currentAnim.frameCount - 1) {
				frameIndex = 0;
				resetState();
				comboCount = 0;
			}
			return;
		}
		// An interruption outside the reaction states restores savedDirection and switches to
		// movement state 1 with animation 4.
		if (interrupted && state != 12 && state != 66 && state != 65 && state != 64) {
			direction = savedDirection;
			state = 1;
			playAnim((byte) 4, true);
			interrupted = false;
			System.out.println("\u4E2D\u65AD\u6253\u5012------------------------------");
		}
		// State machine
		switch (state) {
		case 0:
			int bestStart;
			// Both range tests use a square area: six tiles in each axis for sight, and two tiles
			// on a shared row or column for attacking.
			if (isInRange(GameData.player, sightRange, false)) {
				if (isInRange(GameData.player, 2, true)) {
					direction = GameData.chooseMove(this, GameData.player);
					chooseAction();
					return;
				}
				byte bestRow;
				byte bestCol;
				bestStart = -1;
				bestCol = (byte) GameData.player.col;
				bestRow = (byte) GameData.player.row;
				// The four tiles above, right of, below and left of the player, in that order.
				byte[][] candidates = new byte[][] {
							{ bestCol, (byte) (bestRow - 1) }, { (byte) (bestCol + 1), bestRow },
							{ bestCol, (byte) (bestRow + 1) }, { (byte) (bestCol - 1), bestRow } };
				int minDist = 10000;
				for (int i = 0, length = candidates.length; i < length; i++) {
					byte col = candidates[i][0];
					byte row = candidates[i][1];
					// A tile is usable if it lies inside the map, its tile value is not negative,
					// and it is empty or holds this actor or an actor of kind 4.
					if (col >= 0 && col < TileMap.mapWidth && row >= 0 && row < TileMap.mapHeight
							&& TileMap.tiles[row][col] >= 0 && (Actor.grid[row][col] == null || Actor.grid[row][col] == this
									|| Actor.grid[row][col].kind == 4)) {
						// Squared distance with a strict comparison, so a tie keeps the earlier
						// candidate; with the hero at (3,5) and the player at (5,5) the scores are
						// 5, 9, 5 and 1, so (4,5) wins.
						int dist = (col - this.col) * (col - this.col) + (row - this.row) * (row - this.row);
						if (dist < minDist) {
							bestStart = i;
							minDist = dist;
						}
					}
				}
				byte bestPos[];
				if (bestStart == -1) {
					bestPos = new byte[] { -1, -1 };
				} else {
					bestPos = candidates[bestStart];
				}
				candidates[0] = null;
				candidates[1] = null;
				candidates[2] = null;
				candidates[3] = null;
				if (bestPos[0] != -1) {
					byte destCol = bestPos[0];
					byte destRow = bestPos[1];
					boolean validPath = true;
					if (destCol == this.col && destRow == this.row) {
						validPath = false;
					} else if (path.isEmpty()) {
						Vector foundPathSteps = TileMap.findPath(this.col, this.row, destCol, destRow, true);
						int pathLength = foundPathSteps.size();
						if (pathLength <= 0) {
							noPath = true;
							validPath = false;
						} else {
							int prevCol = this.col;
							int prevRow = this.row;
							// Element 0 is skipped; each pushed value is the direction from the
							// previous tile to the next step.
							for (int stepIdx = 1; stepIdx < pathLength; stepIdx++) {
								byte step[] = (byte[]) foundPathSteps.elementAt(stepIdx);
								byte dir = (byte) GameData.directionBetween(prevCol, prevRow, step[0], step[1]);
								path.push(new Byte(dir));
								prevCol = step[0];
								prevRow = step[1];
							}

						}
					}
					if (!validPath) {
						direction = GameData.chooseMove(this, GameData.player);
						chooseAction();
						return;
					}
				}
			}
			// One step is taken per turn; if the popped step is blocked, it is dropped and the
			// turn ends.
			if (!path.isEmpty()) {
				byte direction = ((Byte) path.pop()).byteValue();
				if (GameData.canMoveTo(col, row, direction, false, false)) {
					startMoveDir(direction);
					advanceMove();
					return;
				}
				break;
			}
			if (actionDone) {
				return;
			}
			if (!noPath) {
				restartAnim();
			}
			// frameDelay is 2 from the constructor, so this branch depends on canAct; the actor
			// wanders while within five tiles of targetCol and targetRow, and otherwise resets
			// them to its current tile.
			if (frameDelay != 0 && canAct) {
				if (Math.abs(targetCol - col) < 5 && Math.abs(targetRow - row) < 5) {
					super.wander();
				} else {
					targetCol = col;
					targetRow = row;
				}
				return;
			}
			if (noPath) {
				advanceAnimFrame();
			}
			break;
		// Attack in progress
		case 3:
			Hero hero;
			currentTime = System.currentTimeMillis();
			hero = this;
			boolean advance;
			// A frame advances only after actionDuration has passed since baseTime, and baseTime
			// then moves to now.
			if (hero.currentTime - hero.baseTime < hero.actionDuration) {
				advance = false;
			} else {
				hero.baseTime = hero.currentTime;
				hero.frameIndex++;
				advance = true;
			}
			if (advance) {
				// The bullet is spawned on the last frame, and clearing skillEffect stops a second
				// spawn.
				if (typeId == 41 && frameIndex == currentAnim.frameCount - 1 && skillEffect != null) {
					GameData.spawnEffect(attackEffect);
					skillEffect = null;
				}
				// After the last frame the actor returns to idle state 0 and drops its attack
				// item.
				if (frameIndex == currentAnim.frameCount) {
					frameIndex = 0;
					onDirection(direction);
					state = 0;
					target = null;
					skillActive = false;
				} else {
					attackArea(false);
				}
			}
			break;
		case 12: 
			advanceAnimMedium();
			if (frameIndex >= currentAnim.frameCount - 1) {
				// After the reaction animation the actor returns to state 66 if it came from
				// there, and otherwise lies down in state 64 with a fresh timestamp.
				if (prevState == 66) {
					state = 66;
				} else {
					state = 64;
					stateStartTime = System.currentTimeMillis();
				}
			}
			break;
		case 16: 
			advanceAnimMedium();
			if (frameIndex >= currentAnim.frameCount) {
				state = 0;
				onDirection(direction);
				prevState = -1;
			}
			break;
		// Downed: recovers while hp remains, otherwise blinks and is defeated
		case 64: 
			// Nothing happens for the first 500 ms; after that a living actor gets up at once.
			if (System.currentTimeMillis() - stateStartTime < 500L) {
				break;
			}
			if (hp != 0) {
				getUp();
				comboCount = 0;
				break;
			}
			if (System.currentTimeMillis() - stateStartTime < 2000L) {
				// idleCount 9 to 15 hides the actor and 16 shows it again and resets, giving a
				// repeating blink until 2000 ms have passed.
				if (++idleCount > 8) {
					present = false;
					if (idleCount >= 16) {
						present = true;
						idleCount = 0;
					}
				}
				break;
			}
			// Defeat
			Actor.remove(this);
			prevState = -1;
			// Picks one of the three dropTypes at random; an id with no Definition spawns nothing.
			int randomDropIndex = Math.abs(GameData.random.nextInt()) % 3;
			Definition randomDropDefinition;
			if ((randomDropDefinition = Definition.find(dropTypes[randomDropIndex])) != null) {
				new AnimatedSprite(100, randomDropDefinition.name, randomDropDefinition.flags,
						(byte) col, (byte) row, randomDropDefinition);
			}
			// In mode 0 the actor is retired unless respawnCount has run out, meaning it is
			// neither -1 nor above 0.
			if (mode == 0) {
				if (respawnCount != -1 && respawnCount <= 0) {
					discard();
				} else {
					GameData.retire(this);
				}
			} else {
				discard();
			}
			// questData[0] holds the quest count, and triples of type, kills and goal start at
			// index 1; a count of 2 gives questEnd 6, and the loop checks only indices 1 and 4.
			int questEnd = (GameData.questData[0] << 1) + GameData.questData[0];
			for (int i1 = 1; i1 < questEnd;)
				if (i1 % 3 != 1 || GameData.questData[i1] != typeId) {
					i1++;
				} else {
					// The counter stops at 126 so it stays within a byte; the message shows kills
					// clamped to the goal, and the loop ends at the first matching triple.
					if (GameData.questData[i1 + 1] < 126) {
						GameData.questData[i1 + 1]++;
						byte objectDefineIndex = GameData.questData[i1];
						byte kills = GameData.questData[i1 + 1];
						byte goal = GameData.questData[i1 + 2];
						if (kills > goal) {
							kills = goal;
						}
						ChatPanel.addSystemMessage(new StringBuffer().append("[\u4EFB\u52A1]\u6740\u6B7B").append(GameData.names[objectDefineIndex - 31]).append(":").append(kills).append("/").append(goal).append(kills == goal ? "\u5B8C\u6210" : "").toString());
					}
					break;
				}
			break;
		// Plays the effect animation until animDuration has passed, then resumes the previous state
		case 65:
			// Once Actor.idleDuration has passed since hitTime, prevState is restored; for any
			// state but 12, setting attacking makes the next turns only advance the animation.
			if (System.currentTimeMillis() - hitTime >= Actor.idleDuration) {
				reacting = true;
				hitAnim = MainRole.chargeEffects[1];
				hitFrame = 0;
				attacking = false;
				scheduled = false;
				if (prevState == 12) {
					playAnim((byte) 12, true);
				} else {
					attacking = true;
				}
				frameIndex = 0;
				charge = 0;
				state = prevState;
			} else if (hitFrame < hitAnim.frameCount - 1) {
				if (GameData.battle.isReady(150)) {
					hitFrame++;
				}
			} else if (hitFrame == hitAnim.frameCount - 1) {
				hitFrame = 0;
			}
			break;
		// Counts the guard timer down, then goes down
		case 66: 
			// charge drops by 2 on each battle tick of 30, and at zero the actor goes down in
			// state 64.
			if (GameData.battle.isReady(30)) {
				if (charge <= 0) {
					charge = 0;
					state = 64;
					stateStartTime = System.currentTimeMillis();
				} else {
					charge -= 2;
				}
			}
			break;
		case 1: 
			advanceMove();
			break;
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 13:
		case 14:
		case 15:
		default:
			break;
		}
		return;
	}

	// Picks a random attack when the cooldown has passed, otherwise keeps idling
	private void chooseAction() {
		// During the 2000 ms cooldown, or outside state 0, the actor only animates.
		if (System.currentTimeMillis() - lastActionTime < 2000L || state != 0) {
			if (!noPath) {
				restartAnim();
			} else {
				advanceAnimFrame();
			}
			return;
		}
		// Gives a value from 0 to 3, clipped to 0 when the type has fewer variants, so a type with
		// one variant always uses variant 0; variant k plays animation 24 + 4k.
		comboCount = (byte) (Math.abs(GameData.random.nextInt()) & 3);
		if (comboCount >= variantCount) {
			comboCount = 0;
		}
		ItemTemplate target = null;
		switch (comboCount) {
		case 0:
			beginAction((byte) 24);
			break;
		case 1:
			if (typeId == 41) {
				int px = 0;
				int py = 0;
				// Puts the bullet 24 pixels ahead of the actor: direction 0 moves it up, 1 down, 2
				// left and 3 right.
				switch (direction) {
				case 0:
					py = -24;
					break;
				case 1:
					py = 24;
					break;
				case 2:
					px = -24;
					break;
				case 3:
					px = 24;
					break;
				}
				skillEffect = MainRole.effectSprite;
				attackEffect = new Bullet(pixelX + px, pixelY + py + TileMap.tileHeight, 3, this, GameData.player, skillEffect, skillEffect.mirrored, 8, 6, 120, direction, null, false, true);
			}
			target = ItemTemplate.getById(effects[0]);
			beginAction((byte) 28);
			break;
		case 2:
			target = ItemTemplate.getById(effects[1]);
			beginAction((byte) 32);
			break;
		case 3:
			target = ItemTemplate.getById(effects[2]);
			beginAction((byte) 36);
			break;
		}
		actionDuration = 120L;
		lastActionTime = System.currentTimeMillis();
		state = 3;
		skillActive = true;
		this.target = target;
		System.gc();
	}

	// Starts an action animation
	private void beginAction(byte anim) {
		playAnim(anim, true);
		// Clearing attacking keeps onTurn on the state 3 path instead of the fast animation
		// branch.
		attacking = false;
	}

	// Set position of hero based on col row
	public final void setPosition(byte baseX, byte baseY) {
		col = baseX;
		row = baseY;
		// pixelX is the horizontal centre of the tile and pixelY its top edge.
		pixelX = baseX * TileMap.tileWidth + TileMap.tileHalf;
		pixelY = baseY * TileMap.tileHeight;
	}

	// Validate if enemy is in range
	private boolean isInRange(Actor target, int range, boolean inLineOnly) {
		// While the game is paused nothing is in range, so the actor neither chases nor attacks.
		if (GameData.gamePaused) {
			return false;
		}
		int absDisX = Math.abs(col - target.col);
		int absDisY = Math.abs(row - target.row);
		if (absDisX <= range && absDisY <= range) {
			if (inLineOnly) {
				// With inLineOnly, an offset of one tile on both axes is in range but still
				// rejected.
				if (target.col != col && target.row != row) {
					return false;
				}
				return true;
			}
			return true;
		}
		return false;
	}

	// Hits the player when standing inside the current frame's attack box
	private void attackArea(boolean unused) {
		byte left = currentAnim.frameOffsets[frameIndex][0];
		byte right = currentAnim.frameOffsets[frameIndex][1];
		byte top = currentAnim.frameOffsets[frameIndex][2];
		byte bottom = currentAnim.frameOffsets[frameIndex][3];
		// A frame whose four offsets are all zero deals no damage.
		if (left == 0 && right == 0 && top == 0 && bottom == 0) {
			return;
		}
		// Each pixel offset is pushed away from zero, by tileHalf horizontally and by tileWidth
		// downward, and then divided by tileWidth with truncation; if tileWidth were 24 and
		// tileHalf 12, a left of -30 gives -42 / 24 = -1, so one column to the left.
		int minCol = (left < 0 ? -(Math.abs(left) + TileMap.tileHalf) : Math.abs(left) + TileMap.tileHalf) / TileMap.tileWidth + col;
		int maxCol = (right < 0 ? -(Math.abs(right) + TileMap.tileHalf) : Math.abs(right) + TileMap.tileHalf) / TileMap.tileWidth + col;
		int minRow = (top < 0 ? -Math.abs(top) : Math.abs(top) + TileMap.tileWidth) / TileMap.tileWidth + row;
		int maxRow = (bottom < 0 ? -Math.abs(bottom) : Math.abs(bottom) + TileMap.tileWidth) / TileMap.tileWidth + row;
		for (int deltaRow = minRow; deltaRow <= maxRow && deltaRow < TileMap.mapHeight; deltaRow++) {
			if (deltaRow >= 0) {
				for (int deltaCol = minCol; deltaCol <= maxCol && deltaCol < TileMap.mapWidth; deltaCol++) {
					if (deltaCol < 0) {
						continue;
					}
					Actor targetActor = Actor.grid[deltaRow][deltaCol];
					// Only cells holding an actor of kind 0 cause the player to be hit.
					if (targetActor == null || targetActor.kind != 0) {
						continue;
					}
					GameData.player.receiveHit(this, GameData.chooseMove(GameData.player, this), target, false);

				}

			}
		}

	}

	// Clears references and marks the hero as removed
	private void discard() {
		attackEffect = null;
		skillEffect = null;
		target = null;
		dropTypes = null;
		interrupted = false;
		present = false;
		// State 5 falls into the default case of onTurn, so the actor does nothing more there.
		state = 5;
		super.release(false);
	}
}
