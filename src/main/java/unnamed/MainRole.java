/*
 * The player's character: it loads its 72 animation clips and shared effect sprites, then runs a
 * per-tick state machine for idle, walking, combo attacks, four skills, hit reactions, falling and
 * getting up. handleKey turns key codes into moves, item pickups, combo attacks or skill starts.
 * startSkill sets currentSkill, skillIndex and state 3, and onTurn's state 3 branch reads these
 * each frame to spawn Bullet effects or scan the tile grid for hits. The static effect loaders are
 * shared by every instance: they load only while null, and release clears them. setAltLook
 * replaces a few images in the array that all animations share.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

//主角色
public final class MainRole extends Actor {
	/**
	 * Static loaders are shared across instances; loadEffects fills each one only while it is
	 * null, and release nulls them so the next constructor loads them again.
	 */
	static AssetLoader effectSprite;
	static AssetLoader[] chargeEffects = null;
    /**
     * Picked from skillEffects by facing direction when skill 0 starts; it is a shared static
     * loader, so its mirrored flag is state shared with every other user.
     */
    private AssetLoader hitEffect;
    /**
     * Loaded only while null; used as the sprite for both the skill 2 bullet and the eight skill 3
     * bullets.
     */
    private AssetLoader shieldEffect;
    static AssetLoader[] skillEffects = null;
    /**
     * Built when skill 0 is cast and spawned on the last frame of the attack clip, then set to
     * null so it spawns only once per cast.
     */
    private Bullet frontEffect;
    /**
     * Built when skill 2 is cast and spawned on the last frame of its clip, then cleared, in the
     * same way as frontEffect.
     */
    private Bullet rearEffect;
    boolean altLook = false;//是否使用备用外形
	static AssetLoader guardEffect;
	static AssetLoader auraEffect;
	static AssetLoader wingEffect;
    private ItemTemplate currentSkill;//当前攻击使用的技能
    private byte skillIndex = 0;//当前选中的技能编号
    /**
     * Reset to 0 by skill 3 and capped at hitOrder.length, so one cast spawns at most eight
     * bullets even if frame 12 is seen on several ticks.
     */
    private byte effectCount;//已生成的技能特效数量
    /**
     * Codes match the switch in state 3: 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 down-left, 6
     * up-right, 7 down-right; spawning follows this array's order.
     */
    private byte[] hitOrder = {2, 4, 0, 6, 3, 5, 1, 7};//特效方向顺序
    /**
     * Each slot holds its bullet only between creation and GameData.spawnEffect, and is nulled
     * right after.
     */
    private Bullet[] hitEffects = new Bullet[hitOrder.length];
    private Bullet extraEffect;
    private long currentTime;//用于计算帧时间差
    /**
     * Milliseconds between attack frames: 90 from the name constructor, 60 for normal attacks and
     * 120 for skill 3. It is static, so every instance shares it.
     */
    private static long attackInterval;//帧间隔时长

    /**
     * onTurn clears comboCount once more than 1000 ms have passed since this time.
     */
    private static long lastHitTime;//上次攻击时间
    /**
     * Makes GameData.notifyHit fire at most once per onTurn pass, however many actors are hit; the
     * flag is cleared at the end of onTurn.
     */
    private boolean hitApplied;//当前帧是否已处理伤害

    /**
     * Actor reads the base data from the stream. The four effects slots hold the skill ids that
     * startSkill looks up for ids 0 to 3.
     */
    public MainRole(DataInputStream stream) throws IOException {
        super(stream, (byte)0);
        setFrameDelay(GameData.speedTable[4]);
        effects = new byte[4];
        loadAnimations();
        loadEffects();
    }

    /**
     * st[0] becomes rank and the whole array goes to loadStats. System.gc calls between the heavy
     * sprite and effect loads let memory be reclaimed.
     */
    public MainRole(byte rid, String name, byte group, byte[] st) {
        super(0, name, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
        level = 1;//角色层级
        rank = st[0];
        attackInterval = 90;

        loadAnimations();
        System.gc();
        System.out.println("end load mainrole sprite");

        setFrameDelay(GameData.speedTable[4]);
        effects = new byte[4];
        loadStats(st);
        loadEffects();
        System.out.println("end load mainrole skill");
        System.gc();
    }
    /**
     * Each effect group first calls the four-argument load on the group's base name, then loads
     * its numbered clips with the two-argument form. Calls to System.gc between groups keep peak
     * memory lower.
     */
    private void loadEffects() {
        if(effectSprite == null) {
            AssetLoader.load("ef22", null, false, (byte)0);
            effectSprite = AssetLoader.load("ef22_0", false);
        }
        if(chargeEffects == null) {
            chargeEffects = new AssetLoader[2];
            AssetLoader.load("ef24", null, false, (byte)0);
            chargeEffects[0] = AssetLoader.load("ef24_0", false);
            chargeEffects[1] = AssetLoader.load("ef24_1", false);
        }
        System.gc();
        if(skillEffects == null) {
            skillEffects = new AssetLoader[3];
            AssetLoader.load("ef26", null, false, (byte)0);
            skillEffects[0] = AssetLoader.load("ef26_0", false);
            skillEffects[1] = AssetLoader.load("ef26_1", false);
            skillEffects[2] = AssetLoader.load("ef26_2", false);
        }
        if(shieldEffect == null) {
            AssetLoader.load("ef23", null, false, (byte)0);
            shieldEffect = AssetLoader.load("ef23_0", false);
        }
        System.gc();
        if(guardEffect == null) {
            AssetLoader.load("ef27", null, false, (byte)0);
            guardEffect = AssetLoader.load("ef27_0", false);
        }
        if(auraEffect == null) {
            AssetLoader.load("ef28", null, false, (byte)0);
            auraEffect = AssetLoader.load("ef28_0", false);
        }
        if(wingEffect == null) {
            AssetLoader.load("ef29", null, false, (byte)0);
            wingEffect = AssetLoader.load("ef29_0", false);
        }
    }

    //从资源中初始化角色动画（一次性加载所有动画）
    public final void loadAnimations() {
        final byte roleId = typeId;
        animations = new AssetLoader[72];//初始化动画数据
        AssetLoader.load("r" + roleId, null, false, baseState);

        animations[0] = AssetLoader.load("r" + roleId + "_" + 0, false);
        animations[1] = AssetLoader.load("r" + roleId + "_" + 1, false);
        animations[2] = AssetLoader.load("r" + roleId + "_" + 2, false);
        animations[3] = AssetLoader.load("r" + roleId + "_" + 3, animations[2], 2);
        animations[4] = AssetLoader.load("r" + roleId + "_" + 4, false);
        animations[5] = AssetLoader.load("r" + roleId + "_" + 5, false);
        animations[6] = AssetLoader.load("r" + roleId + "_" + 6, false);
        animations[7] = AssetLoader.load("r" + roleId + "_" + 7, animations[6], 2);
        animations[8] = AssetLoader.load("r" + roleId + "_" + 8, false);
        animations[9] = AssetLoader.load("r" + roleId + "_" + 9, false);
        animations[10] = AssetLoader.load("r" + roleId + "_" + 10, false);
        animations[11] = AssetLoader.load("r" + roleId + "_" + 11, animations[10], 2);
        animations[12] = AssetLoader.load("r" + roleId + "_" + 12, false);
        animations[13] = AssetLoader.load("r" + roleId + "_" + 13, false);
        animations[14] = AssetLoader.load("r" + roleId + "_" + 14, false);
        animations[15] = AssetLoader.load("r" + roleId + "_" + 15, animations[14], 2);
        animations[16] = AssetLoader.load("r" + roleId + "_" + 16, false);
        animations[17] = AssetLoader.load("r" + roleId + "_" + 17, false);
        animations[18] = AssetLoader.load("r" + roleId + "_" + 18, false);
        animations[19] = AssetLoader.load("r" + roleId + "_" + 19, animations[18], 2);
        animations[20] = AssetLoader.load("r" + roleId + "_" + 20, false);
        animations[21] = AssetLoader.load("r" + roleId + "_" + 21, false);
        animations[22] = AssetLoader.load("r" + roleId + "_" + 22, false);
        animations[23] = AssetLoader.load("r" + roleId + "_" + 23, animations[22], 2);
        // Slots 24 to 39 take files in a different order: slot 24 + 4g + j loads file 24 + g + 4j
        // for j 0 to 2, and the fourth slot of each group loads file 36 + g. For example, slot 33
        // (g 2, j 1) loads file 30 and slot 35 loads file 38. These are the combo clips 24, 28, 32
        // and 36 that handleKey plays.
        byte i = 24;
        byte j;
        for(j = 0; j < 3; j++) {
            animations[i++] = AssetLoader.load("r" + roleId + "_" + (24 + (j << 2)), false);
        }
        animations[27] = AssetLoader.load("r" + roleId + "_" + (36), animations[26], 2);
        i = 28;
        for(j = 0; j < 3; j++) {
            animations[i++] = AssetLoader.load("r" + roleId + "_" + (25 + (j << 2)), false);
        }
        animations[31] = AssetLoader.load("r" + roleId + "_" + (37), animations[30], 2);
        i = 32;
        for(j = 0; j < 3; j++) {
            animations[i++] = AssetLoader.load("r" + roleId + "_" + (26 + (j << 2)), false);
        }
        animations[35] = AssetLoader.load("r" + roleId + "_" + (38), animations[34], 2);
        i = 36;
        for(j = 0; j < 3; j++) {
            animations[i++] = AssetLoader.load("r" + roleId + "_" + (27 + (j << 2)), false);
        }
        animations[39] = AssetLoader.load("r" + roleId + "_" + (39), animations[38], 2);
        animations[40] = AssetLoader.load("r" + roleId + "_" + (40), false);
        animations[41] = AssetLoader.load("r" + roleId + "_" + (41), false);
        animations[42] = AssetLoader.load("r" + roleId + "_" + (42), false);
        animations[43] = AssetLoader.load("r" + roleId + "_" + (43), animations[42], 2);
        animations[44] = AssetLoader.load("r" + roleId + "_" + (44), false);
        animations[45] = AssetLoader.load("r" + roleId + "_" + (45), false);
        animations[46] = AssetLoader.load("r" + roleId + "_" + (46), false);
        animations[47] = AssetLoader.load("r" + roleId + "_" + (47), animations[46], 2);
        animations[48] = AssetLoader.load("r" + roleId + "_" + (48), false);
        animations[49] = AssetLoader.load("r" + roleId + "_" + (49), false);
        animations[50] = AssetLoader.load("r" + roleId + "_" + (50), false);
        animations[51] = AssetLoader.load("r" + roleId + "_" + (51), animations[50], 2);
        animations[52] = AssetLoader.load("r" + roleId + "_" + (52), false);
        animations[53] = AssetLoader.load("r" + roleId + "_" + (53), false);
        animations[54] = AssetLoader.load("r" + roleId + "_" + (54), false);
        animations[55] = AssetLoader.load("r" + roleId + "_" + (55), animations[54], 2);
        animations[56] = AssetLoader.load("r" + roleId + "_" + (56), false);
        animations[57] = AssetLoader.load("r" + roleId + "_" + (57), false);
        animations[58] = AssetLoader.load("r" + roleId + "_" + (58), false);
        animations[59] = AssetLoader.load("r" + roleId + "_" + (59), animations[58], 2);
        animations[60] = AssetLoader.load("r" + roleId + "_" + (60), false);
        animations[61] = AssetLoader.load("r" + roleId + "_" + (61), false);
        animations[62] = AssetLoader.load("r" + roleId + "_" + (62), false);
        animations[63] = AssetLoader.load("r" + roleId + "_" + (63), animations[62], 2);
        animations[64] = AssetLoader.load("r" + roleId + "_" + (64), false);
        animations[65] = AssetLoader.load("r" + roleId + "_" + (65), false);
        animations[66] = AssetLoader.load("r" + roleId + "_" + (66), false);
        animations[67] = AssetLoader.load("r" + roleId + "_" + (67), animations[66], 2);
        animations[68] = AssetLoader.load("r" + roleId + "_" + (68), false);
        animations[69] = AssetLoader.load("r" + roleId + "_" + (69), false);
        animations[70] = AssetLoader.load("r" + roleId + "_" + (70), false);
        animations[71] = AssetLoader.load("r" + roleId + "_" + (71), animations[70], 2);
    }

    /**
     * Delegates entirely to Actor.readFrom.
     */
    public final void readState(DataInputStream dis) throws IOException {
        super.readFrom(dis);
    }

    /**
     * Faces dir and restarts the clip from frame 0. In state 82 it keeps that state and plays clip
     * 56; otherwise it returns to idle state 0 with clip 0, and when reversed it shows the clip
     * for the opposite direction.
     */
    public final void onDirection(int dir) {
        direction = dir;
        if(state == 82) {
        	playAnim((byte)56, true);
	        this.state = 82;
        }else {
	        playAnim((byte)0, true);
	        state = 0;
	        if(reversed)
		        currentAnim = animations[GameData.oppositeDirection(dir)];
        }
        frameIndex = 0;
	    actionDone = false;
	}

    /**
     * One game tick. Its order is: combo timeout, scheduled move steps, the attacking shortcut,
     * recovery from interruption, the per-state switch, and finally clearing hitApplied.
     */
    public final void onTurn(int key) {
        if(comboCount != 0) {
	        // Example: with the last hit at 5000 ms, a tick at 6001 ms resets the combo, so the
	        // next attack plays clip 24 again.
	        if(System.currentTimeMillis() - lastHitTime > 1000) {
	            comboCount = 0;
	        }
        }
        if(scheduled) {
	        super.updateMoveSteps();
        }
        
        // While attacking, the clip advances on the fast path and the method returns before the
        // state switch; at the last frame the state is reset and the combo cleared.
        if(attacking) {
		    this.advanceAnimFast();
		    if(this.frameIndex >= this.currentAnim.frameCount - 1) {
		        this.frameIndex = 0;
		        super.resetState();
		        comboCount = 0;
		    }
			return;
        }
        
	    // An interruption resumes walking in savedDirection with clip 4, except in states 12, 16,
	    // 66 and 64, which are left to finish.
	    if(interrupted 
	    	&& state != 12 && state != 16 && state != 66
	    	&& state != 64)
	    {
	        direction = savedDirection;
	        state = 1;
	        playAnim((byte)4, true);
	        interrupted = false;
	    }
        switch(state) {
        case 0:
	        if(!scheduled)
	        	handleKey(key);
	        // Only while still idle: with noPath false the clip restarts, otherwise it advances
	        // one frame.
	        if(!actionDone) {
	            if(state == 0) {//检测状态，确保状态正常
		            if(!noPath) {
		                restartAnim();
		            }else super.advanceAnimFrame();
	            }
	        }
            break;
        case 1://正在移动
            advanceMove();
            break;
        case 84:
            advanceMove();
            break;
        // The attack state has three steps: skill actions tied to particular frames, a time-gated
        // frame step, then a hit scan over grid cells taken from the current frame's offsets.
        case 3://攻击状态
            //执行不同的技能命令
        	if(skillActive) {
	            // Skill 0 releases its prepared bullet on the clip's last frame.
	            if(skillIndex == 0 && frameIndex == currentAnim.frameCount - 1) {
	                if(frontEffect != null) {
		            	GameData.spawnEffect(frontEffect);
	                    frontEffect = null;
	                }
	            }else if(skillIndex == 1 && frameIndex == 2) {
	            	// Skill 1 starts a move in the facing direction at frame 2.
	            	super.beginMove(direction, 1, 4, true, false, false);
	            }else if(skillIndex == 2 && frameIndex == currentAnim.frameCount - 1) {
	                if(rearEffect != null) {
		            	GameData.spawnEffect(rearEffect);
	                    rearEffect = null;
	                }
	            }else if(skillIndex == 3) {
	            	if(frameIndex < ((byte)20)) {
	                	if(!scheduled) {
	                		switch(key) {
	                		case 1:
	                			super.beginMove(0, 1, 4, true, false, false);
	                			break;
	                		case 2:
	                			super.beginMove(1, 1, 4, true, false, false);
	                			break;
	                		case 4:
	                			super.beginMove(2, 1, 4, true, false, false);
	                			break;
	                		case 8:
	                			super.beginMove(3, 1, 4, true, false, false);
	                			break;
	                		}
	                	}
	            	}
                	// Frame 12 lasts attackInterval ms and may be seen on several ticks;
                	// effectCount stops more than eight bullets. Offsets are half a tile width
                	// sideways and a full tile height up or down. For example, with tileWidth 24
                	// and tileHeight 16, code 4 (up-left) places its bullet at (-12, -16).
                	if(frameIndex == 12) {
                		byte posX, posY;
	                	for(byte i = 0; i < hitOrder.length; i++) {
	                		if(effectCount < hitOrder.length) {
	                			posX = 0;
	                			posY = 0;
	                			switch(hitOrder[i]) {
	                			case 0://上
	                				posY -= TileMap.tileHeight;
	                				break;
	                			case 1://下
	                				posY += TileMap.tileHeight;
	                				break;
		                		case 2://左
	                				posX -= (TileMap.tileWidth >> 1);
		                			break;
		                		case 3://右
	                				posX += (TileMap.tileWidth >> 1);
		                			break;
		                		case 4://左上
	                				posX -= (TileMap.tileWidth >> 1);
				                	posY -= TileMap.tileHeight;
				                	break;
		                		case 5://左下
	                				posX -= (TileMap.tileWidth >> 1);
				                	posY += TileMap.tileHeight;
				                	break;
		                		case 6://右上
	                				posX += (TileMap.tileWidth >> 1);
				                	posY -= TileMap.tileHeight;
				                	break;
		                		case 7://右下
	                				posX += (TileMap.tileWidth >> 1);
				                	posY += TileMap.tileHeight;
				                	break;
		                		}//获取特效位置
	                			hitEffects[i] = new Bullet(pixelX + posX, pixelY + posY, (byte)2, this, null
	                					, shieldEffect, false, (byte)4, (byte)4, 120, (hitOrder[i]), currentSkill, true, true);
	                			GameData.spawnEffect(hitEffects[i]);
	                			hitEffects[i] = null;
	                			effectCount++;
	                		}
	                	}
                	}
        		}
            }else{
        		// comboCount is 4 during the fourth normal attack, which lunges forward at frame
        		// 1.
        		if(comboCount > (byte)3) {//第四下普通攻击
        			if(frameIndex == 1) {
        				super.beginMove(direction, 1, 8, true, false, false);
        			}
        		}
        	}
            	// A frame advances only after attackInterval ms, and the method returns otherwise,
            	// so the hit scan runs once per frame step. With an interval of 60 and baseTime
            	// 1000, a tick at 1059 does nothing and a tick at 1060 advances.
            	currentTime = System.currentTimeMillis();
	            boolean advanced = false;
	            if(currentTime - baseTime >= attackInterval) {
	            	baseTime = currentTime;
	            	frameIndex ++;
	            	advanced = true;
	            }
            	if(!advanced) return;
                // Running past the last frame returns to idle, drops the skill and, after the
                // fourth attack, resets the combo.
                if(frameIndex == currentAnim.frameCount) {
                    onDirection(direction);
                    state = 0;
                    if(comboCount > (byte)3) {
                    	comboCount = 0;
                    }
                    currentSkill = null;
                    skillActive = false;
                    return;
                }
            	// auto is set only for normal attacks (currentSkill null) on the fourth combo hit
            	// whose frame has a non-zero hit box; it is passed on to receiveHit.
            	boolean auto = false;
            	if(currentSkill == null) {
	            	byte x1 = currentAnim.frameOffsets[frameIndex][0];
	            	byte y1 = currentAnim.frameOffsets[frameIndex][1];
	            	byte x2 = currentAnim.frameOffsets[frameIndex][2];
	            	byte y2 = currentAnim.frameOffsets[frameIndex][3];
	        		if(comboCount == (byte)4) {//当检测到数据文件中有数值后进行设置自动攻击
	        			if(x1 != 0 || y1 != 0
		            			|| x2 != 0 || y2 != 0) {
	            				auto = true;
        				}
        			}
            	}
            	{
                	// x1 and y1 give the start and end column, with a tileHalf bias and truncating
                	// division; x2 and y2 give the rows, adding tileWidth when non-negative.
                	// Example: with x1 -10, tileHalf 12, tileWidth 24 and col 5, -(22)/24 is 0, so
                	// startCol is 5; y1 30 gives 42/24 = 1, so endCol is 6.
                	byte x1 = currentAnim.frameOffsets[frameIndex][0];
                	byte y1 = currentAnim.frameOffsets[frameIndex][1];
                	byte x2 = currentAnim.frameOffsets[frameIndex][2];
                	byte y2 = currentAnim.frameOffsets[frameIndex][3];
                	if(x1 != 0 || y1 != 0
	        				|| x2 != 0 || y2 != 0) {
	        			{
	        				//前两个偏移决定列范围，后两个偏移决定行范围
		                	int startCol = (x1 < 0 ? -(Math.abs(x1) + TileMap.tileHalf)
		                			: Math.abs(x1) + TileMap.tileHalf) / TileMap.tileWidth + col;
		                	int endCol = (y1 < 0 ? -(Math.abs(y1) + TileMap.tileHalf)
		                			: Math.abs(y1) + TileMap.tileHalf) / TileMap.tileWidth + col;
		                	int startRow = (x2 < 0 ? -Math.abs(x2)
		                			: Math.abs(x2) + TileMap.tileWidth) / TileMap.tileWidth + row;
		                	int endRow = (y2 < 0 ? -Math.abs(y2)
		                			: Math.abs(y2) + TileMap.tileWidth) / TileMap.tileWidth + row;
		                	Actor chara;
		                	boolean hit = false;
		                	// Loops stop at the map edges and skip negative indices. Only the
		                	// actor stored directly in each cell is tested, and only kinds 2 and 4
		                	// receive hits.
		                	for(int py = startRow; py <= endRow && py < TileMap.mapHeight; py++) {
		                		if(py >= 0) {
			                		for(int px = startCol; px <= endCol && px < TileMap.mapWidth; px++) {
			                			if(px >= 0) {
				                			chara = Actor.grid[py][px];
				                			if(chara != null) {
				                				if(chara.kind == 2 || chara.kind == 4) {
					                				hit = chara.receiveHit(this,
					                						GameData.chooseMove(chara, this), currentSkill, auto);
				                				}
				                				if(hit) {
				                					if(!hitApplied) {
			                            				GameData.notifyHit(chara, false);
					                                    hitApplied = true;
				                					}
		    					                }
			                				}
			                			}
			                		}
		                		}
		                	}
	        			}
                	}
                }
            break;
        // Hit reaction: when the clip ends it goes back to 66 if that was the previous state,
        // otherwise to the downed state 64 with a fresh timestamp.
        case 12:
        	this.advanceAnimMedium();
        	if(frameIndex >= currentAnim.frameCount - 1) {
            	if(super.prevState == 66) {//恢复原先的状态
            		state = 66;
                	break;
            	}
            	state = 64; //设置为死亡判定状态
            	stateStartTime = System.currentTimeMillis();
        	}
        	break;
        // After 500 ms down, zero or negative hp removes the actor and ends the battle; otherwise
        // the character gets up and the combo is cleared.
        case 64:
        	if(System.currentTimeMillis() - this.stateStartTime >= 500) {//停留时间
        		if(hp <= 0) {
	            	System.out.println("死亡");
                	Actor.remove(this);//移除角色
	            	GameData.battle.endBattle();
                    return;
        		}
            	getUp();
        		comboCount = 0;
        	}
            break;
        // When the clip ends it returns to idle and zeroes charge.
        case 16:
        	advanceAnimMedium();
        	if(frameIndex >= currentAnim.frameCount) {
	            state = 0;
	            onDirection(direction);
	            charge = 0;
        	}
            break;
        // charge drops by 2 on each tick where battle.isReady(30) is true. For example, 5 becomes
        // 3, then 1, then -1, and the next ready tick clamps it to 0 and enters state 64.
        case 66:
	            if(GameData.battle.isReady(30)) {
		            if(charge <= 0) {
		            	charge = 0;
		            	state = 64;
		            	stateStartTime = System.currentTimeMillis();
		            	break;
		            }else {
		            	charge -= 2;
		            }
        	}
        	break;
        case 80:
        	super.advanceAnimMedium();
        	if(frameIndex >= currentAnim.frameCount - 1) {
            	state = 0;
                actionDone = true;
                onDirection(this.direction);
        	}
            break;
        // State 82 still accepts keys. On the first pass clip 56 is started and noPath is set as a
        // marker; later passes advance its frames.
        case 82:
        	handleKey(key);
        	if(state == 82) {
	            if(!noPath) {
	            	playAnim((byte)56, true);
	                noPath = true;
	                break;
	            }
	            super.advanceAnimFrame();
        	}
            break;
        // Frames advance when battle.isReady(60) is true. Frame 1 sets a draw shift for the facing
        // direction; at the clip end the shift, centerEffect and the spawned effect are cleared
        // and idle resumes.
        case 86:
        	if(GameData.battle.isReady(60))
        		frameIndex ++ ;
        	if(frameIndex == 1) {
        		shiftX = 0; shiftY = 0;
        		switch(direction) {
        		case 0:
        			shiftX = 0; shiftY = -16;
        			break;
        		case 1:
        			shiftX = 0; shiftY = 16;
        			break;
        		case 2:
        			shiftX = -24;
        			shiftY = 12;
        			break;
        		case 3:
        			shiftX = 24;
        			shiftY = 12;
        			break;
        		}
        	}else if(frameIndex >= currentAnim.frameCount) {
        		centerEffect = null;
        		shiftX = 0; shiftY = 0;
        		GameData.spawnEffect(null);
	            state = 0;
	            onDirection(this.direction);
        	}
        	break;
        }
        // Cleared here so the next tick may report a hit again.
        hitApplied = false;
    }
    /**
     * Ignored while input is locked. Keys 1, 2, 4 and 8 map to directions 0 to 3: a press in a new
     * direction only turns, and a press in the current direction walks if GameData.canMoveTo
     * allows it. Key 16 picks up or attacks; keys 80, 81, 83 and 84 start skills 0 to 3, but not
     * in state 82.
     */
    public final void handleKey(int key) {
    	if(GameData.inputLocked) {
    		return;
    	}else {
    		switch (key) {
    		    case 1:
    		        if(direction == 0) {
    			        if(GameData.canMoveTo(col, row, 0, false, false)) {
    		                startMoveDir(0);
    		                moving = true;
    		                super.advanceMove();
    			        }else onDirection(0);
    		        }else onDirection(0);
    		        afterMoveInput();
    		        break;
    		    case 2:
    		        if(direction == 1) {
    			        if(GameData.canMoveTo(col, row, 1, false, false)) {
    		                startMoveDir(1);
    		                moving = true;
    		                super.advanceMove();
    			        }else onDirection(1);
    		        } else onDirection(1);
    		        afterMoveInput();
    	            break;
    		    case 4:
    		        if(direction == 2) {
    			        if(GameData.canMoveTo(col, row, 2, false, false)) {
    		                startMoveDir(2);
    		                moving = true;
    		                super.advanceMove();
    			        }else onDirection(2);
    		        } else onDirection(2);
    		        afterMoveInput();
    		        break;
    		    case 8:
    		        if(direction == 3) {
    			        if(GameData.canMoveTo(col, row, 3, false, false)) {
    		                startMoveDir(3);
    		                moving = true;
    		                super.advanceMove();
    			        }else onDirection(3);
    		        } else onDirection(3);
    		        afterMoveInput();
    			    break;
            case 16://拾取或攻击
            	if(state == 82) {
            		GameScreen.clearKeyState();
            		break;
            	}
            	// An item on the actor's own tile is consumed: types 0 and 1 heal by owner.power,
            	// type 2 restores mp by owner.duration, and type 3 adds an inventory item. A
            	// message is shown, stats are refreshed and the item is removed.
            	Actor actor1 = GameData.entityAt(col, row);
            	if(actor1 != null) {//拾取物品
            		AnimatedSprite item = (AnimatedSprite)actor1;
            		switch(item.typeId) {
	    				case 0:
	    				case 1: {
	    					heal(item.owner.power);
	    				}break;
			            case 2: {
			            	restoreMp(item.owner.duration);
			            }break;
    					case 3: {
    						GameData.addItem(4, 1);
    					}break;
            		}
            		ChatPanel.addSystemMessage("获取 " +
	    					item.name + " 一个");
        	        super.updateStats();
            		Actor.removeById(item.id);
            		GameScreen.clearKeyState();
            	}else {
                	// A true result means the tile in front held a pickup, so no attack starts.
                	if(!findPickup()) {
	                	// Combo steps 0 to 3 play clips 24, 28, 32 and 36; the count then rises,
	                	// which selects the next clip and the fourth-hit lunge.
	                	switch(comboCount) {
	    					case 0: {
	                            setAction((byte)24);
	    	                }break;
	    	                case 1: {
	                            setAction((byte)28);
	    	                }break;
	    	                case 2: {
	                            setAction((byte)32);
	    	                }break;
	    	                case 3: {
	    	                	setAction((byte)36);
	    	                }break;
		                }
	    	        	comboCount ++;
	    	            attackInterval = 60;
	    	            lastHitTime = System.currentTimeMillis();
	    	            state = 3;
                	}
            	}
            	return;
    		case 80://技能1
    	        if(state == 82) return;
		    	startSkill((byte)0, false);
            	return;
    		case 81://技能2
    	        if(state == 82) return;
	    		startSkill((byte)1, false);
            	return;
    		case 83://技能3
    	        if(state == 82) return;
	    		startSkill((byte)2, false);
            	return;
    		case 84://技能4
    	        if(state == 82) return;
	    		startSkill((byte)3, false);
    		}
    	}
    }
    /**
     * Clearing attacking keeps onTurn off the fast path, so the state 3 branch drives the clip.
     */
    private void setAction(byte anim) {
        playAnim(anim, true);
        attacking = false;
    }
    //开始技能，输入技能识别码
    private void startSkill(byte id, boolean animate) {
		ItemTemplate skill = ItemTemplate.getById(effects[id]);
		switch(id) {
		case 0:
            if(GameData.battle.canCast(skill, id)) {
            	GameData.battle.castTimes[id]
            			= System.currentTimeMillis();
            	GameData.battle.castCounts[id] = 0;
	            setAction((byte)40);
            	// Facing right reuses the direction 2 loader with mirrored set; other directions
            	// use skillEffects[direction] unmirrored.
            	if(direction == 3) {//判断是否需要翻转
            		hitEffect = skillEffects[2];
            		hitEffect.mirrored = true;
            	}else{
	        		hitEffect = skillEffects[direction];
	        		hitEffect.mirrored = false;
            	}
            	byte posX = 0, posY = 0;
            	switch(direction) {
        		case 0://上
        			posY -= TileMap.tileHeight;
        			break;
        		case 1://下
        			posY += TileMap.tileHeight;
        			break;
            	case 2://左
        			// With tileWidth 24, the left offset is -12 and the right offset is +12, so
        			// both sides sit 12 pixels from the actor.
        			posX -= (TileMap.tileWidth - 12);
        			break;
            	case 3://右
        			posX += 12;
        			break;
        		}//获取特效位置
        		frontEffect = null;
	    		frontEffect = new Bullet(pixelX + posX, pixelY + posY, (byte)2, this, null
	    				, hitEffect, hitEffect.mirrored, (byte)4, (byte)6, 120, direction, skill, false, false);
            	mp -= skill.mpCost; 
            }else return;
    		break;
        case 1:
            if(GameData.battle.canCast(skill, id)) {
            	GameData.battle.castTimes[id]
            			= System.currentTimeMillis();
            	GameData.battle.castCounts[id] = 0;
	            setAction((byte)44);
            	mp -= skill.mpCost; 
            }else return;
			break;
        case 2:
            if(GameData.battle.canCast(skill, id)) {
            	GameData.battle.castTimes[id]
            			= System.currentTimeMillis();
            	GameData.battle.castCounts[id] = 0;
	            setAction((byte)48);
            	byte posX = 0, posY = 0;
            	switch(direction) {
        		case 0://上
        			posY -= TileMap.tileHeight;
        			break;
        		case 1://下
        			posY += TileMap.tileHeight;
        			break;
            	case 2://左
        			posX -= (TileMap.tileWidth - 12);
        			break;
            	case 3://右
        			posX += 12;
        			break;
        		}
        		rearEffect = null;
    			rearEffect = new Bullet(pixelX + posX, pixelY + posY, (byte)2, this, null
    				, shieldEffect, false, (byte)6, (byte)4, 120, direction, skill, true, false);
            	mp -= skill.mpCost; 
            }else return;
			break;
        case 3:
            if(GameData.battle.canCast(skill, id)) {
            	// Skill 3 also needs battle.hasPower(15); without it the method returns before the
            	// cast time is recorded or mp is spent.
            	if(!GameData.battle.hasPower((byte)15)) return;
            	GameData.battle.castTimes[id]
            			= System.currentTimeMillis();
            	GameData.battle.castCounts[id] = 0;
	            setAction((byte)52);
	            // Skill 3 uses a slower 120 ms frame step, and resetting effectCount lets frame 12
	            // spawn its eight bullets.
	            attackInterval = 120;
	            this.effectCount = 0;
	            GameData.skillReady = true;
            	mp -= skill.mpCost; 
            }else return;
			break;
		default: break;
		}
        super.updateStats();
        this.currentSkill = skill;
        skillIndex = id;
        skillActive = true;
        state = 3;
        GameScreen.clearKeyState();
        System.gc();
    }
    /**
     * Checks the tile in front. If its first occupant is not kind 1 the result is false. Otherwise
     * it walks the next chain to the first kind-1 actor whose mode is not -2, targets it and plays
     * a sound, and returns true even when no such actor is found.
     */
    private boolean findPickup() {
    	int x = col, y = row;
    	Actor chara = null;
    	switch(direction) {
    	case 0:
    		y --;
    		if(y >= 0)
    			chara = Actor.grid[y][x];
    		break;
    	case 1:
    		y ++;
    		if(y != TileMap.mapHeight)
    			chara = Actor.grid[y][x];
    		break;
    	case 2:
    		x --;
    		if(x >= 0)
    			chara = Actor.grid[y][x];
    		break;
    	case 3:
    		x ++;
    		if(x != TileMap.mapWidth)
    			chara = Actor.grid[y][x];
    		break;
    	}
    	if(chara != null) {
    		if(chara.kind != 1) {
    			return false;
    		}else{
    			Actor pickup = null;
    			while(chara != null){
    				if(pickup == null)
	        			pickup = chara.kind == 1
	        				&& chara.mode != -2 ?
	        				chara : null;
        			chara = chara.next;
    			}
	            //取同一格上第一个可拾取的物体
	            if(pickup != null) {
	            	this.targetActor = pickup;
	            	Sound.play((byte)1, (byte)1);
	            }
	            return true;
    		}
    	}//主角色拾取地图上的物品
    	return false;
    }
    /**
     * The pixel position is the column's horizontal centre and the row's top. For example, col 3
     * with tileWidth 24 and tileHalf 12 gives pixelX 84.
     */
    public final void setPosition(byte x, byte y) {
        col = x;
        row = y;
        pixelX = x * TileMap.tileWidth + TileMap.tileHalf;
        pixelY = y * TileMap.tileHeight;
    }
    /**
     * Does nothing if the look is unchanged. It copies animation 0's image array, swaps slots 0,
     * 5, 7, 8 and 9, gives that one array to every loaded clip, then calls onDirection to
     * redisplay the character.
     */
    final void setAltLook(boolean usedAlt) {
    	if(altLook == usedAlt) return;
    	//处理备用图形替换
    	altLook = usedAlt;
    	Image[] images = new Image[animations[0].image.length];
    	for(int i = 0;i < images.length;i++) {
    		images[i] = animations[0].image[i];
    	}
    	if(usedAlt) {
    		images[0] = swapImage("3_44", "1_0", images[0]);
    		images[5] = swapImage("6_411", "6_4", images[5]);
    		images[7] = swapImage("6_1111", "6_11", images[7]);
    		images[8] = swapImage("6_1311", "6_13", images[8]);
    		images[9] = swapImage("6_1411", "6_14", images[9]);
    	}else {
    		images[0] = swapImage("1_0", "3_44", images[0]);
    		images[5] = swapImage("6_4", "6_411", images[5]);
    		images[7] = swapImage("6_11", "6_1111", images[7]);
    		images[8] = swapImage("6_13", "6_1311", images[8]);
    		images[9] = swapImage("6_14", "6_1411", images[9]);
    	}
    	for(int i = 0;i < animations.length;i++) {
    		if(animations[i] != null) {
    			animations[i].image = images;
    		}
    	}
    	onDirection(direction);
    	System.gc();
    }
    //优先取缓存图片，否则从资源解压读取，并把被替换的图片按备用名缓存
    private static Image swapImage(String fileName, String altName, Image fallback) {
		Image cached;
    	if(AssetLoader.images.containsKey(fileName)
    			&& (cached = (Image) AssetLoader.images.get(fileName)) != null) {
    		return cached;
    	}
		Image image = null;
		try {
	    	  DataInputStream png_dis = new DataInputStream(
	    			  "".getClass().getResourceAsStream("/sprite/" + fileName + ".bin")
	    	  );
	    	  byte[] buff = new byte[AssetLoader.read(png_dis)];
	    	  png_dis.readFully(buff);
 	    	  png_dis.close();
  	    	  Decompressor png_dec = new Decompressor();
			  buff = png_dec.decompress(buff);
  	    	  image = Image.createImage(buff, 0, buff.length);
  	    	  if(!AssetLoader.images.containsKey(altName))
  	    		  AssetLoader.images.put(altName, fallback);
		} catch(Exception e) {
			e.printStackTrace();
		}
    	return image;
    }
    /**
     * Besides instance references, this nulls the shared static loaders, so the next MainRole
     * constructor reloads them through loadEffects before Actor.release runs.
     */
    final void release() {
    	currentSkill = null;
    	extraEffect = null;
    	frontEffect = null;
    	rearEffect = null;
    	hitEffects = null;
    	effectSprite = null;
    	skillEffects[0] = null;
    	skillEffects[1] = null;
    	skillEffects[2] = null;
    	skillEffects = null;
    	hitEffect = null;
    	shieldEffect = null;
    	chargeEffects[0] = null;
    	chargeEffects[1] = null;
    	chargeEffects = null;
    	auraEffect = null;
		guardEffect = null;
		wingEffect = null;
    	super.release(true);
    }
}
