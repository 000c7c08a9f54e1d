package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

// Enemy actor that chases the player and attacks; defeating one advances kill-count quests.
public final class Hero extends Actor {
	private byte moveSpeed;
	private byte skillIds[];
	private ItemTemplate target;
	private long lastActionTime;
	private long actionDuration;
	private int idleCount;
	static DataTable resourceTable;

	private Bullet attackEffect;
	private ImageCache skillEffect;
	private long currentTime;

	public Hero(byte spawnX, String args[], byte spawnCol, byte spawnRow, byte facing, boolean hostile, byte subtype, int rewardType) {
		super(spawnX, args[0], Byte.parseByte(args[1]), spawnCol, spawnRow, facing, (byte) 2);
		moveSpeed = 6;
		this.subtype = subtype;
		blockable = hostile;
		attackEnabled = 2;
		rank = Byte.parseByte(args[2]);
		hp = Short.parseShort(args[3]);
		maxHp = Short.parseShort(args[3]);
		mp = Short.parseShort(args[4]);
		attack = Short.parseShort(args[5]);
		magicAttack = Short.parseShort(args[6]);
		defense = Short.parseShort(args[7]);
		magicDefense = Short.parseShort(args[8]);
		agility = Short.parseShort(args[9]);
		luck = Short.parseShort(args[10]);
		skillIds = new byte[3];
		skillIds[0] = Byte.parseByte(args[11]);
		skillIds[1] = Byte.parseByte(args[12]);
		skillIds[2] = Byte.parseByte(args[13]);
		effects = new byte[3];
		effects[0] = Byte.parseByte(args[14]);
		effects[1] = Byte.parseByte(args[15]);
		effects[2] = Byte.parseByte(args[16]);
		onDefeat();
		onDirection(facing);
		setPosition(spawnCol, spawnRow);
		this.rewardType = rewardType;
	}

	// Loads the animation frames for this type, or shares them with an already loaded actor of the same type.
	public final void onDefeat() {
		int absTypeId;
		if ((absTypeId = typeId) < 0) {
			absTypeId = -absTypeId;
		}
		Actor loaded;
		if ((loaded = Actor.findByType(absTypeId)) != null) {
			animTable = loaded.animTable;
			anims = loaded.anims;
			return;
		}
		actionCount = 1;
		int animCount = 28;
		switch (typeId) {
		case 41:
			actionCount = 2;
			animCount = 36;
			break;
		case 43:
		case 44:
			actionCount = 4;
			animCount = 44;
			break;
		case 45:
			actionCount = 3;
			animCount = 40;
			break;
		default:
			break;
		}
		anims = new ImageCache[animCount];
		animTable = new Hashtable<>();
		ImageCache.load(new StringBuffer().append("r").append(typeId).toString(), animTable, false, imageSource);
		// Each group of four holds three loaded frames and a transformed copy of the third one
		for (int i = 0; i < (6 + actionCount) * 4; i += 4) {
			anims[i] = (ImageCache) animTable.get(new StringBuffer().append("r").append(typeId).append("_").append(i).toString());
			anims[i + 1] = (ImageCache) animTable.get(new StringBuffer().append("r").append(typeId).append("_").append(i + 1).toString());
			anims[i + 2] = (ImageCache) animTable.get(new StringBuffer().append("r").append(typeId).append("_").append(i + 2).toString());
			anims[i + 3] = ImageCache.transform(new StringBuffer().append("r").append(typeId).append("_").append(i + 3).toString(), anims[i + 2], 2);
			animTable.put(new StringBuffer().append("r").append(typeId).append("_").append(i + 3).toString(), anims[i + 3]);
		}
	}

	// Hero does not read any data from the stream.
	public final void readData(DataInputStream unused) {}

	// Loads the hero resource table from /m.dat.
	static void loadResource() {
		try {
			if (resourceTable == null) {
				resourceTable = new DataTable("/m.dat");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Looks up the definition string array of a hero id
	static String[] getStringArray(int id) {
		return resourceTable.getEntry(new StringBuffer().append("").append(id).toString());
	}

	// Frees the resource table.
	static void releaseResource() {
		if (resourceTable != null) {
			resourceTable.entries.clear();
			resourceTable.entries = null;
			resourceTable = null;
		}
	}

	// Sets the facing direction and resets to the idle animation
	public final void onDirection(int direction) {
		this.direction = direction;
		super.playAnim((byte) 0, true);
		frameIndex = 0;
		hidden = false;
	}

	// Main logic of hero
	public final void onTurn(int unused) {
		long actionDelta;
		if (actionIndex != 0 && (actionDelta = System.currentTimeMillis() - lastActionTime) > 1000L) {
			actionIndex = 0;
		}
		if (pendingMove) {
			super.updateMoveSteps();
		}
		if (autoMoving) {
			if (animStep < animSet.count() - 1) {
				if (GameData.timer.elapsed(90)) {
					animStep++;
				}
			} else {
				autoMoving = false;
			}
		}
		// While the attack animation plays, only advance it
		if (attacking) {
			advanceAnimSlow();
			if (frameIndex >= currentAnim.frameCount - 1) {
				frameIndex = 0;
				resetState();
				actionIndex = 0;
			}
			return;
		}
		if (interrupted && state != 12 && state != 66 && state != 65 && state != 64) {
			direction = guardPoints;
			state = 1;
			playAnim((byte) 4, true);
			interrupted = false;
			System.out.println("\u4E2D\u65AD\u6253\u5012------------------------------");
		}
		// State machine
		switch (state) {
		case 0:
			int bestStart;
			if (isInRange(GameData.player, moveSpeed, false)) {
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
				byte[][] candidates = new byte[][] {
							{ bestCol, (byte) (bestRow - 1) }, { (byte) (bestCol + 1), bestRow },
							{ bestCol, (byte) (bestRow + 1) }, { (byte) (bestCol - 1), bestRow } };
				int minDist = 10000;
				for (int i = 0, length = candidates.length; i < length; i++) {
					byte col = candidates[i][0];
					byte row = candidates[i][1];
					if (col >= 0 && col < TileMap.cols && row >= 0 && row < TileMap.rows
							&& TileMap.tiles[row][col] >= 0 && (Actor.board[row][col] == null || Actor.board[row][col] == this
									|| Actor.board[row][col].kind == 4)) {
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
							for (int stepIdx = 1; stepIdx < pathLength; stepIdx++) {
								byte step[] = (byte[]) foundPathSteps.elementAt(stepIdx);
								byte dir = (byte) GameData.distance(prevCol, prevRow, step[0], step[1]);
								path.enqueue(new Byte(dir));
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
			if (!path.isEmpty()) {
				byte direction = ((Byte) path.dequeue()).byteValue();
				if (GameData.canMove(col, row, direction, false, false)) {
					startMoveDir(direction);
					advanceMove();
					return;
				}
				break;
			}
			if (hidden) {
				return;
			}
			if (!noPath) {
				restartAnim();
			}
			if (attackEnabled != 0 && blockable) {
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
			if (hero.currentTime - hero.baseTime < hero.actionDuration) {
				advance = false;
			} else {
				hero.baseTime = hero.currentTime;
				hero.frameIndex++;
				advance = true;
			}
			if (advance) {
				if (typeId == 41 && frameIndex == currentAnim.frameCount - 1 && skillEffect != null) {
					GameData.removeEffect(attackEffect);
					skillEffect = null;
				}
				if (frameIndex == currentAnim.frameCount) {
					frameIndex = 0;
					onDirection(direction);
					state = 0;
					target = null;
					actionActive = false;
				} else {
					attackArea(false);
				}
			}
			break;
		case 12: 
			advanceAnimMedium();
			if (frameIndex >= currentAnim.count() - 1) {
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
			if (frameIndex >= currentAnim.count()) {
				state = 0;
				onDirection(direction);
				prevState = -1;
			}
			break;
		// Downed: recovers while hp remains, otherwise blinks and is defeated
		case 64: 
			if (System.currentTimeMillis() - stateStartTime < 500L) {
				break;
			}
			if (hp != 0) {
				resetState2();
				actionIndex = 0;
				break;
			}
			if (System.currentTimeMillis() - stateStartTime < 2000L) {
				if (++idleCount > 8) {
					stunned = false;
					if (idleCount >= 16) {
						stunned = true;
						idleCount = 0;
					}
				}
				break;
			}
			// Defeat
			Actor.removeFromBoard(this);
			prevState = -1;
			int randomDropIndex = Math.abs(GameData.random.nextInt()) % 3;
			Definition randomDropDefinition;
			if ((randomDropDefinition = Definition.find(skillIds[randomDropIndex])) != null) {
				new AnimatedSprite(100, randomDropDefinition.name, randomDropDefinition.flags,
						(byte) col, (byte) row, randomDropDefinition);
			}
			if (rewardType == 0) {
				if (respawnCount != -1 && respawnCount <= 0) {
					resetState3();
				} else {
					GameData.handleDefeat(this);
				}
			} else {
				resetState3();
			}
			int questDataIndex = (GameData.dataBuffer[0] << 1) + GameData.dataBuffer[0];
			for (int i1 = 1; i1 < questDataIndex;)
				if (i1 % 3 != 1 || GameData.dataBuffer[i1] != typeId) {
					i1++;
				} else {
					if (GameData.dataBuffer[i1 + 1] < 126) {
						GameData.dataBuffer[i1 + 1]++;
						byte objectDefineIndex = GameData.dataBuffer[i1];
						byte pos = GameData.dataBuffer[i1 + 1];
						byte qtd = GameData.dataBuffer[i1 + 2];
						if (pos > qtd) {
							pos = qtd;
						}
						ChatPanel.addSystemMessage(new StringBuffer().append("[\u4EFB\u52A1]\u6740\u6B7B").append(GameData.itemNames[objectDefineIndex - 31]).append(":").append(pos).append("/").append(qtd).append(pos == qtd ? "\u5B8C\u6210" : "").toString());
					}
					break;
				}
			break;
		// Plays the effect animation until animDuration has passed, then resumes the previous state
		case 65:
			long currentTime2;
			if ((currentTime2 = System.currentTimeMillis()) - transitionStart >= Actor.animDuration) {
				autoMoving = true;
				animSet = MainRole.chargeEffects[1];
				animStep = 0;
				attacking = false;
				pendingMove = false;
				if (prevState == 12) {
					playAnim((byte) 12, true);
				} else {
					attacking = true;
				}
				frameIndex = 0;
				guardPointsTimer = 0;
				state = prevState;
			} else if (animStep < animSet.count() - 1) {
				if (GameData.timer.elapsed(150)) {
					animStep++;
				}
			} else if (animStep == animSet.count() - 1) {
				animStep = 0;
			}
			break;
		// Counts the guard timer down, then goes down
		case 66: 
			if (GameData.timer.elapsed(30)) {
				if (guardPointsTimer <= 0) {
					guardPointsTimer = 0;
					state = 64;
					stateStartTime = System.currentTimeMillis();
				} else {
					guardPointsTimer -= 2;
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
		if (System.currentTimeMillis() - lastActionTime < 2000L || state != 0) {
			if (!noPath) {
				restartAnim();
			} else {
				advanceAnimFrame();
			}
			return;
		}
		actionIndex = (byte) (Math.abs(GameData.random.nextInt()) & 3);
		if (actionIndex >= actionCount) {
			actionIndex = 0;
		}
		ItemTemplate target = null;
		switch (actionIndex) {
		case 0:
			beginAction((byte) 24);
			break;
		case 1:
			if (typeId == 41) {
				int px = 0;
				int py = 0;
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
				attackEffect = new Bullet(pixelX + px, pixelY + py + TileMap.tileHeight, 3, this, GameData.player, skillEffect, skillEffect.frameData, 8, 6, 120, direction, null, false, true);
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
		actionActive = true;
		this.target = target;
		System.gc();
	}

	// Starts an action animation
	private void beginAction(byte direction) {
		playAnim(direction, true);
		attacking = false;
	}

	// Set position of hero based on col row
	public final void setPosition(byte baseX, byte baseY) {
		col = baseX;
		row = baseY;
		pixelX = baseX * TileMap.tileWidth + TileMap.offsetX;
		pixelY = baseY * TileMap.tileHeight;
	}

	// Validate if enemy is in range
	private boolean isInRange(Actor target, int range, boolean ignoreCrosshair) {
		if (GameData.paused) {
			return false;
		}
		int absDisX = Math.abs(col - target.col);
		int absDisY = Math.abs(row - target.row);
		if (absDisX <= range && absDisY <= range) {
			if (ignoreCrosshair) {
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
		byte left = currentAnim.frameBounds[frameIndex][0];
		byte right = currentAnim.frameBounds[frameIndex][1];
		byte top = currentAnim.frameBounds[frameIndex][2];
		byte bottom = currentAnim.frameBounds[frameIndex][3];
		if (left == 0 && right == 0 && top == 0 && bottom == 0) {
			return;
		}
		int minCol = (left < 0 ? -(Math.abs(left) + TileMap.offsetX) : Math.abs(left) + TileMap.offsetX) / TileMap.tileWidth + col;
		int maxCol = (right < 0 ? -(Math.abs(right) + TileMap.offsetX) : Math.abs(right) + TileMap.offsetX) / TileMap.tileWidth + col;
		int minRow = (top < 0 ? -Math.abs(top) : Math.abs(top) + TileMap.tileWidth) / TileMap.tileWidth + row;
		int maxRow = (bottom < 0 ? -Math.abs(bottom) : Math.abs(bottom) + TileMap.tileWidth) / TileMap.tileWidth + row;
		for (int deltaRow = minRow; deltaRow <= maxRow && deltaRow < TileMap.rows; deltaRow++) {
			if (deltaRow >= 0) {
				for (int deltaCol = minCol; deltaCol <= maxCol && deltaCol < TileMap.cols; deltaCol++) {
					if (deltaCol < 0) {
						continue;
					}
					Actor targetActor = Actor.board[deltaRow][deltaCol];
					if (targetActor == null || targetActor.kind != 0) {
						continue;
					}
					GameData.player.receiveHit(this, GameData.chooseMove(GameData.player, this), target, false);

				}

			}
		}

	}

	// Clears references and marks the hero as removed
	private void resetState3() {
		attackEffect = null;
		skillEffect = null;
		target = null;
		skillIds = null;
		interrupted = false;
		stunned = false;
		state = 5;
		super.release(false);
	}
}
