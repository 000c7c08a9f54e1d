/*
 * Abstract base for characters on a tile map, holding combat stats, a grid position with a
 * matching pixel position, a table of directional animations and a list of rising damage or heal
 * labels. A static registry ties actors together: a Hashtable keyed by id, a key array in
 * registration order, and a grid whose cells each hold a chain of actors linked through next. A
 * step begins with startMoveDir and is driven frame by frame by advanceMove, which updates the
 * grid cell and scrolls the camera. Hits go through receiveHit, which can start a scripted
 * push-back that updateMoveSteps carries out. The registry methods assume cache and grid have
 * already been allocated.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor
{
    /**
     * Builds an actor from a stream through the subclass's readState. floatingTexts is created
     * only after readState returns, so readState must not add labels.
     */
    protected Actor(final DataInputStream dataInputStream, final byte type) throws IOException
    {
        path = new ObjectQueue();
        direction = 1;
        kind = 0;
        readState(dataInputStream);
        floatingTexts = new Vector();
    }

    /**
     * The home and target cells both start at the spawn cell. resetPosition returns to that home,
     * and wander keeps moves within five tiles of the target.
     */
    protected Actor(int id, String name, byte typeId, byte col, byte row, byte direction, byte kind)
    {
        path = new ObjectQueue();
        this.id = id;
        this.name = name;
        this.typeId = typeId;
        this.col = col;
        this.row = row;
        this.direction = direction;
        this.kind = kind;
        homeCol = col;
        homeRow = row;
        targetCol = col;
        targetRow = row;
        floatingTexts = new Vector();
    }

    abstract void readState(DataInputStream p0) throws IOException;

    /**
     * The time stamp lets paint pace how often this effect's frames advance.
     */
    final void setHeadEffect(final AssetLoader headEffect)
    {
        this.headEffect = headEffect;
        headEffectTime = System.currentTimeMillis();
    }

    final void setBodyEffect(final AssetLoader bodyEffect)
    {
        this.bodyEffect = bodyEffect;
        bodyEffectTime = System.currentTimeMillis();
    }

    /**
     * Pixels moved per advanceMove call. startMoveDir turns a negative value positive and sets
     * reversed.
     */
    final void setFrameDelay(final int frameDelay)
    {
        this.frameDelay = frameDelay;
    }

    /**
     * Fills an eight-slot animation table from sprites named "r", typeId, "_", n. Slots 3, 4 and 5
     * take n = 0, 1, 2, and slots 0, 1 and 2 take n = 4, 5, 6. Slots 6 and 7 stay null. When
     * typeId is -2 nothing is loaded, so currentAnim ends up null and the pixel position is not
     * recomputed.
     */
    final void loadFrom()
    {
        animations = null;
        animations = new AssetLoader[8];
        if (typeId != -2)
        {
            // When baseState has changed since the last load, the cached image and path for the
            // base name are evicted, so the load below reads them again with the new baseState.
            if (lastBase != baseState)
            {
                AssetLoader.imageMap.remove(new StringBuffer().append("r").append(typeId).toString());
                AssetLoader.pathMap.remove(new StringBuffer().append("r").append(typeId).toString());
            }
            AssetLoader.load(new StringBuffer().append("r").append(typeId).toString(), null, true, baseState);
            // GameData.nameBuilder is a shared scratch buffer, so it is cleared before each name
            // is built.
            GameData.nameBuilder.delete(0, GameData.nameBuilder.length());
            GameData.nameBuilder.append("r");
            GameData.nameBuilder.append(Integer.toString(typeId));
            GameData.nameBuilder.append("_");
            GameData.nameBuilder.append(Integer.toString(0));
            GameData.spriteName = null;
            GameData.spriteName = GameData.nameBuilder.toString();
            animations[3] = AssetLoader.load(GameData.spriteName, true);
            GameData.nameBuilder.delete(0, GameData.nameBuilder.length());
            GameData.nameBuilder.append("r");
            GameData.nameBuilder.append(Integer.toString(typeId));
            GameData.nameBuilder.append("_");
            GameData.nameBuilder.append(Integer.toString(1));
            GameData.spriteName = null;
            GameData.spriteName = GameData.nameBuilder.toString();
            animations[4] = AssetLoader.load(GameData.spriteName, true);
            GameData.nameBuilder.delete(0, GameData.nameBuilder.length());
            GameData.nameBuilder.append("r");
            GameData.nameBuilder.append(Integer.toString(typeId));
            GameData.nameBuilder.append("_");
            GameData.nameBuilder.append(Integer.toString(2));
            GameData.spriteName = null;
            GameData.spriteName = GameData.nameBuilder.toString();
            animations[5] = AssetLoader.load(GameData.spriteName, true);
            GameData.nameBuilder.delete(0, GameData.nameBuilder.length());
            GameData.nameBuilder.append("r");
            GameData.nameBuilder.append(Integer.toString(typeId));
            GameData.nameBuilder.append("_");
            GameData.nameBuilder.append(Integer.toString(4));
            GameData.spriteName = null;
            GameData.spriteName = GameData.nameBuilder.toString();
            animations[0] = AssetLoader.load(GameData.spriteName, true);
            GameData.nameBuilder.delete(0, GameData.nameBuilder.length());
            GameData.nameBuilder.append("r");
            GameData.nameBuilder.append(Integer.toString(typeId));
            GameData.nameBuilder.append("_");
            GameData.nameBuilder.append(Integer.toString(5));
            GameData.spriteName = null;
            GameData.spriteName = GameData.nameBuilder.toString();
            animations[1] = AssetLoader.load(GameData.spriteName, true);
            GameData.nameBuilder.delete(0, GameData.nameBuilder.length());
            GameData.nameBuilder.append("r");
            GameData.nameBuilder.append(Integer.toString(typeId));
            GameData.nameBuilder.append("_");
            GameData.nameBuilder.append(Integer.toString(6));
            GameData.spriteName = null;
            GameData.spriteName = GameData.nameBuilder.toString();
            animations[2] = AssetLoader.load(GameData.spriteName, true);
        }
        final Actor self = this;
        if (self.animations != null)
        {
            if (AssetLoader.cache == null) AssetLoader.cache = new Hashtable();
            // Direction 3 uses slot 2, the same sprite as direction 2. Every other direction
            // indexes its own slot, so direction 0 plays the sprite loaded with suffix 4.
            if (self.direction == 3)
            {
                self.currentAnim = self.animations[2];
            }
            else
            {
                self.currentAnim = self.animations[self.direction];
            }
            self.onDirection(self.direction);
            self.frameIndex = 0;
        }
        if (self.currentAnim != null) {self.updatePixelPosition();}
        // Resets state to 0 and clears this actor's own chain link.
        self.state = 0; self.next = null;
        // Remembering the loaded baseState means the next call evicts cached assets only when
        // baseState has changed.
        lastBase = baseState;
    }

    /**
     * Derives stats from aData, whose index 0 is never read. For example, aData[2] = 23 gives
     * maxHp 184 (shifted left by 3), and aData[3] = 18 gives maxMp 108, evasion 54 and accuracy
     * 18. hp and mp are then filled to the maximum. Nothing changes above level 80.
     */
    final void loadStats(byte[] aData)
    {
        if (level > 80)
            return;
        statA = aData[1]; statB = aData[2];
        statC = aData[3]; statD = aData[4];
        maxHp = (short) (aData[2] << 3);
        hp = getMaxHp(); maxMp = (short) (aData[3] * 6);
        mp = maxMp;
        attack = statA;
        defense = statB;
        evasion = (short) (aData[3] * 3);
        accuracy = aData[3];
        updateStats();
    }

    /**
     * Works out to 4L² + 16L. Level 1 needs 12 + 8 = 20, and level 5 needs 28 × 5 + 40 = 180.
     */
    final int xpForNextLevel()
    {
        return ((level << 2) + 8) * level + 4 * (level << 1);
    }

    /**
     * Puts the effect into the first zero slot, ignoring ids of zero or below and ids already
     * present. When every slot is taken, the effect is dropped. The slot's timer is set to 1 only
     * if it was still 0. effects must already be allocated, because this class never creates it.
     */
    final void addEffect(byte effectId)
    {
        if (effectId <= 0)
            return;
        int effectCount = effects.length, i = 0;
        for (; i < effectCount; ++i)
        {
            if (effects[i] == effectId)
                return;
            if (effects[i] == 0)
            {
                effects[i] = effectId;
                if (effectTimers[i] == 0)
                {
                    effectTimers[i] = 1; return;
                }
                return;
            }
        }
    }

    /**
     * Shifts the later entries left so the used slots stay packed at the front, which addEffect
     * needs in order to find the first free slot. For example, {3,7,9,0} with 7 removed becomes
     * {3,9,0,0}.
     */
    final void removeEffect(byte effectId)
    {
        int effectCount = effects.length, i = 0;
        for (; i < effectCount; ++i)
        {
            if (effects[i] == effectId)
            {
                int last = effects.length - 1, j = i;
                for (; j < last; ++j) effects[j] = effects[j + 1];
                effects[effects.length - 1] = 0;
                return;
            }
        }
    }

    /**
     * x is the horizontal centre of the tile and y is the tile's top edge.
     */
    final void updatePixelPosition()
    {
        pixelX = (col * TileMap.tileWidth) + TileMap.tileHalf;
        pixelY = (row * TileMap.tileHeight);
    }

    /**
     * Clears pending path steps, camera lag, labels and the dead flag, and points the target back
     * at the home cell.
     */
    final void resetPosition()
    {
        camOffsetX = 0;
        camOffsetY = 0;
        path.clear();
        moveStep = 0;
        floatingTexts.removeAllElements();
        yOffset = 0;
        dead = false;
        targetCol = homeCol;
        targetRow = homeRow;
    }

    /**
     * Walks the chain recursively and attaches the actor at the tail.
     */
    private void appendToChain(Actor actor)
    {
        if (next != null) next.appendToChain(actor);
        else next = actor;
    }

    /**
     * Returns the chain's new head after unlinking actor. Removing B from A→B→C returns A, with
     * A.next now C, and removing A returns B. The actor must be in the chain that starts at head.
     */
    private Actor removeFromChain(Actor head, Actor actor)
    {
        if (head != actor)
            head.next = removeFromChain(head.next, actor);
        else
            return actor.next;
        return head;
    }

    /**
     * Looks at the cell directly in front: direction 0 is row − 1, 1 is row + 1, 2 is col − 1 and
     * 3 is col + 1. Only the head of that cell's chain is checked, and it counts only when its
     * kind is 1. The static result fields are cleared first, so an earlier target does not linger.
     */
    public final void afterMoveInput()
    {
        if (GameData.debugMode)
        {
            System.out.println("doEvent");
            return;
        }
        int col = this.col, row = this.row;
        Actor target = null;
        targetFound = false; targetActor = null;
        switch (direction)
        {
        case 0:
            --row;
            if (row >= 0) target = grid[row][col];
            break;
        case 1:
            ++row;
            if (row != TileMap.mapHeight) target = grid[row][col];
            break;
        case 2:
            --col;
            if (col >= 0) target = grid[row][col];
            break;
        case 3:
            ++col;
            if (col != TileMap.mapWidth) target = grid[row][col];
            break;
        default:
            break;
        }
        if (target != null && target.kind == 1)
        {
            targetActor = target;
            targetFound = true;
            targetName = targetActor.name;
            GameScreen.stringWidth(targetName);
        }
    }

    /**
     * Moves the sprite frameDelay pixels per call. The grid cell switches on the first call of a
     * step, when moveStep equals frameDelay, so the grid shows the destination while the sprite is
     * still sliding. If tileWidth is 16 and frameDelay is 4, the step takes four calls and moveTo
     * runs on the first.
     */
    final void advanceMove()
    {
        moveStep += frameDelay;
        if (direction == 0)
        {
            pixelY -= frameDelay;
            if (moveStep == frameDelay) {moveTo(this, col, row - 1);}
            if (moving)
            {
                final int cameraY;
                // The camera scrolls only while moving is set, the new camera position is in
                // range, and no lag is built up in the opposite direction. Otherwise the lag
                // builds up in camOffsetY, so near a map edge the actor drifts away from the
                // screen centre.
                if (TileMap.isYInRange(cameraY = GameData.cameraY - frameDelay) && camOffsetY <= 0)
                    TileMap.scrollTo(GameData.cameraX, cameraY);
                else camOffsetY -= frameDelay;
            }
        }
        else if (direction == 1)
        {
            pixelY += frameDelay;
            if (moveStep == frameDelay) {moveTo(this, col, row + 1);}
            if (moving)
            {
                final int cameraY;
                if (TileMap.isYInRange(cameraY = GameData.cameraY + frameDelay) && camOffsetY >= 0)
                    TileMap.scrollTo(GameData.cameraX, cameraY);
                else camOffsetY += frameDelay;
            }
        }
        else if (direction == 2)
        {
            pixelX -= frameDelay;
            if (moveStep == frameDelay) {moveTo(this, col - 1, row);}
            if (moving)
            {
                final int cameraX;
                if (TileMap.isXInRange(cameraX = GameData.cameraX - frameDelay) && camOffsetX <= 0)
                    TileMap.scrollTo(cameraX, GameData.cameraY);
                else camOffsetX -= frameDelay;
            }
        }
        else if (direction == 3)
        {
            pixelX += frameDelay;
            if (moveStep == frameDelay) {moveTo(this, col + 1, row);}
            if (moving)
            {
                final int cameraX;
                if (TileMap.isXInRange(cameraX = GameData.cameraX + frameDelay) && camOffsetX >= 0)
                    TileMap.scrollTo(cameraX, GameData.cameraY);
                else camOffsetX += frameDelay;
            }
        }
        // While walking and not attacking, the frame advances every 90 ms and wraps to 0.
        if (!attacking)
        {
            final Actor self = this;
            final long now;
            if ((now = System.currentTimeMillis()) - self.lastFrameTime >= 90L)
            {
                self.lastFrameTime = now;
                self.frameIndex = (byte) (++self.frameIndex >= self.currentAnim.frameCount ? 0 : self.frameIndex);
            }
        }
        // When a step ends, state 84 goes back to 82 and every other state to 0. The actor with id
        // 0 keeps its moving flag so the camera can follow its next step.
        if (moveStep >= TileMap.tileWidth)
        {
            if (state == 84)
                state = 82;
            else
                state = 0;
            moveStep = 0;
            if (id != 0) moving = false;
        }
    }

    /**
     * Works out HUD bar widths on a 70-pixel scale in fixed point with 10 fraction bits, and only
     * for kind 0. With hp 50 of 200 the value is (3500 << 10) / 200 = 17920, and shifting right by
     * 10 gives 17. A width is recomputed only when its value has changed since the last call.
     */
    final void updateStats()
    {
        if (kind != 0)
            return;
        final short hpMax = getMaxHp();
        final short mpMax = this.maxMp;
        if (this.hp != this.prevHp)
        {
            lastHpWidth = (short) (((70 * this.hp << 10) / hpMax) >> 10);
        }
        if (this.mp != this.prevMp)
        {
            lastMpWidth = (short) (((70 * this.mp << 10) / mpMax) >> 10);
        }
        this.prevHp = this.hp;
        this.prevMp = this.mp;
    }

    final short getMaxHp()
    {
        return maxHp;
    }

    final short getMaxMp()
    {
        return maxMp;
    }

    public abstract void onTurn(int p0);

    /**
     * Queues random steps into path. The caller is expected to consume them.
     */
    final void wander()
    {
        if (GameData.gamePaused) return;
        if (GameData.debugMode) return;
        // For spawnKind −2, GameData.placeActor is called with column 0 of the home row until five
        // steps to the right would stay inside the map. Then five moves in direction 3 are queued.
        if (spawnKind == -2)
        {
            while (true)
            {
                final int newCol = this.col + 5;
                if (Math.abs(newCol - homeCol) <= TileMap.mapWidth && newCol > 0 && newCol < TileMap.mapWidth) break;
                GameData.placeActor((byte) id, (byte) 0, (byte) homeRow);
            }
            for (int i = 0; i < 5; ++i) {path.push(new Byte((byte) 3));}
            return;
        }
        byte randBehavior;
        // abs(nextInt % 10) gives 0–9, so the actor stays still for 4–9 and moves in 4 out of 10
        // calls. The roll also becomes the first direction candidate.
        if ((randBehavior = (byte) Math.abs(Actor.random.nextInt() % 10)) > 3)
            return;
        byte b;
        // New random directions are tried until one step in that direction stays within five tiles
        // of the target cell.
        for (b = randBehavior; true; b = (byte) Math.abs(Actor.random.nextInt() % 4))
        {
            int col = this.col, row = this.row;
            if (b == 0) {--row;}
            else if (b == 1) {++row;}
            else if (b == 2) {--col;}
            else if (b == 3) {++col;}
            if (Math.abs(col - targetCol) <= 5 && Math.abs(row - targetRow) <= 5)
                break;
        }
        int steps;
        // A step count of 0–4 is drawn again until the end cell is inside the map and within the
        // five-tile leash. A count of 0 queues nothing.
        for (steps = Math.abs(Actor.random.nextInt() % 5); true; steps = Math.abs(Actor.random.nextInt() % 5))
        {
            int col2 = this.col, row2 = this.row;
            if (b == 0) {row2 -= steps;}
            else if (b == 1) {row2 += steps;}
            else if (b == 2) {col2 -= steps;}
            else if (b == 3) {col2 += steps;}
            if (Math.abs(col2 - targetCol) <= 5 && Math.abs(row2 - targetRow) <= 5 && col2 >= 0 && col2 < TileMap.mapWidth && row2 >= 0 && row2 < TileMap.mapHeight)
                break;
        }
        for (int i = 0; i < steps; ++i) {path.push(GameData.byteTable[b]);}
    }

    /**
     * In state 82 the actor switches to state 84 and plays the group at base 60 without walking.
     * Otherwise a new step starts only when not already in state 1, so a direction change during a
     * step is ignored. The walk sprite is slot 4 + variant when variant is set, slot 4 + the
     * opposite direction when reversed, and otherwise the base-4 group for the current direction.
     */
    final void startMoveDir(int direction)
    {
        if (state == 82)
        {
            final Actor actor = this;
            actor.state = 84;
            actor.direction = direction;
            actor.playAnim((byte) 60, true);
            actor.noPath = false;
            return;
        }
        if (state != 1)
        {
            state = 1;
            this.direction = direction;
            if (frameDelay < 0) {reversed = true; frameDelay = -frameDelay;}
            if (variant != -1)
                currentAnim = animations[4 + variant];
            else if (reversed)
                currentAnim = animations[4 + GameData.oppositeDirection(this.direction)];
            else playAnim((byte) 4, false);
            noPath = false;
        }
    }

    /**
     * Returns the hp actually gained after clamping to the range 1 to maxHp, so healing never
     * kills. With hp 90 of 100, heal(30) sets hp to 100, adds a kind-4 label "+10" and returns 10.
     * In state 5 nothing changes and 0 is returned.
     */
    final int heal(int n)
    {
        if (state == 5) return 0;
        final short hp = this.hp;
        this.hp += n;
        final short hpMax = getMaxHp();
        if (this.hp > hpMax) this.hp = hpMax;
        if (this.hp <= 0) this.hp = 1;
        floatingTexts.addElement(new Label((byte) 4, new StringBuffer().append("+").append(this.hp - hp).toString()));
        return this.hp - hp;
    }

    /**
     * Like heal, but mp is clamped only at the top and the label has kind 5.
     */
    final int restoreMp(int n)
    {
        if (state == 5) return 0;
        final short mp = this.mp;
        this.mp += n;
        final short mpMax = this.maxMp;
        if (this.mp > mpMax) this.mp = mpMax;
        floatingTexts.addElement(new Label((byte) 5, new StringBuffer().append("+").append(this.mp - mp).toString()));
        return this.mp - mp;
    }

    /**
     * Changes frame every 200 ms and wraps at frameCount.
     */
    final void advanceAnimFrame()
    {
        long now;
        if ((now = System.currentTimeMillis()) - lastFrameTime >= 200L)
        {
            lastFrameTime = now;
            frameIndex = (byte) (++frameIndex >= currentAnim.frameCount ? 0 : frameIndex);
        }
    }

    /**
     * Changes frame every 70 ms without wrapping, so the caller must check frameIndex against
     * frameCount.
     */
    final void advanceAnimFast()
    {
        long now;
        if ((now = System.currentTimeMillis()) - lastFrameTime >= 70L)
        {
            lastFrameTime = now;
            ++frameIndex;
        }
    }

    /**
     * Same as advanceAnimFast but every 90 ms. All of these timers share lastFrameTime.
     */
    final void advanceAnimMedium()
    {
        long now;
        if ((now = System.currentTimeMillis()) - lastFrameTime >= 90L)
        {
            lastFrameTime = now;
            ++frameIndex;
        }
    }

    public abstract void onDirection(int p0);

    /**
     * base picks a group of four direction slots, and direction picks the slot within it. When
     * flag is set, playback restarts at frame 0.
     */
    final void playAnim(byte base, boolean flag)
    {
        currentAnim = null;
        currentAnim = animations[base + this.direction];
        if (flag) frameIndex = 0;
    }

    /**
     * Passes the hit first to every actor chained after this one in the same cell, so one hit
     * reaches every occupant. The return value covers only this actor. It returns false when the
     * actor is dead, in a scripted move, in state 5, 16, 64 or 65, of kind 4, or is its own
     * attacker.
     */
    public final boolean receiveHit(Actor attacker, int hitDirection, ItemTemplate item, boolean knockBack)
    {
        if (next != null) {next.receiveHit(attacker, hitDirection, item, knockBack);}
        if (state == 5 || state == 64 || state == 16 || kind == 4 || dead || scheduled || attacker == this) return false;
        int n = attacker.attack;
        if (item != null) {n += item.damage;}
        boolean critical = false;
        // abs(nextInt % 5) == 1 hits one of five values, so about 20% of hits are critical and
        // double the attack plus item damage. With attack 20, item 5 and defense 12, a normal hit
        // deals 13 and a critical hit deals 38. Damage is never below 1.
        if (Math.abs(Actor.random.nextInt() % 5) == 1) {critical = true; n += n;}
        int damage;
        if ((damage = n - this.defense) <= 0) {damage = 1;}
        if (critical) {this.addFloatingNumber((byte) 1, damage); GameData.shakeMap();}
        else {this.addFloatingNumber((byte) 0, damage); GameData.shakeMap();}
        // Hits made by a kind-0 attacker start the combo counter at 1 or extend it.
        if (attacker.kind == 0)
        {
            if (GameData.comboCount == 0)
            {
                GameData.comboCount = 1; GameData.comboShown = true;
                GameData.comboText = Integer.toString(GameData.comboCount);
                GameData.comboTime = System.currentTimeMillis();
            }
            else {GameData.showCombo();}
        }
        hp -= damage;
        // In state 65 hp stops at 0, and knockDown runs unless prevState is already 12, which the
        // fatal branch sets. That means a hit that empties hp there knocks the actor down once.
        // The method returns before the death handling below.
        if (state == 65)
        {
            if (hp <= 0) {hp = 0;}
            if (prevState != 12)
            {
                if (hp == 0)
                {
                    attacking = false;
                    knockDown(hitDirection, true, true);
                    prevState = 12;
                }
                else
                {
                    knockDown(hitDirection, true, false);
                }
                state = 65;
            }
            if (id != 0) {updateHpPercent();}
            return true;
        }
        // A non-kind-0 actor reports its death once. The dead flag prevents a second report and
        // makes later hits return false.
        if (hp <= 0)
        {
            hp = 0;
            if (kind != 0 && !dead)
            {
                System.out.println("-----------\u6b7b\u4ea1-------------");
                GameData.onActorDeath(this);
                dead = true;
            }
        }
        if (hp == 0)
        {
            attacking = false; scheduled = false; reacting = false;
            knockDown(hitDirection, true, true);
        }
        else if (!knockBack)
        {
            if (!stunned)
            {
                if (state != 1) {direction = hitDirection;}
                if (prevState != 66)
                {
                    playAnim((byte) 8, true);
                    attacking = true;
                }
                else
                {
                    knockDown(hitDirection, true, false);
                    attacking = false;
                }
            }
        }
        else
        {
            knockDown(hitDirection, true, false);
            attacking = false;
        }
        // A hit from typeId 0 with item id 1 holds the target in state 65 under MainRole's first
        // charge effect. The previous state is saved in prevState.
        if (attacker.typeId == 0 && item != null && item.id == 1)
        {
            prevState = state; state = 65;
            attacking = false; scheduled = false;
            hitAnim = MainRole.chargeEffects[0]; hitFrame = 0;
            hitTime = System.currentTimeMillis();
            reacting = false;
        }
        // Id 0 refreshes the HUD bars and notifies GameData. Every other actor refreshes
        // hpPercent.
        if (id == 0)
        {
            updateStats();
            GameData.notifyHit(attacker, true);
        }
        else {updateHpPercent();}
        return true;
    }

    /**
     * For the kind-0, typeId-0 actor, states 82 and 84 keep their own groups at base 56 and 60.
     * Any other actor not in state 1 goes back to state 0 with the base-0 group.
     */
    final void resetState()
    {
        attacking = false;
        if (kind == 0 && typeId == 0)
        {
            if (state == 82) {playAnim((byte) 56, true); return;}
            if (state == 84) {playAnim((byte) 60, true); return;}
        }
        if (state != 1) {state = 0; playAnim((byte) 0, true);}
    }

    /**
     * Kinds 0 and 1 carry the number as text, and kinds 2 and 3 carry no text because paint draws
     * a fixed image for them. Only kinds 0 to 3 create a label.
     */
    final void addFloatingNumber(byte floatType, int value)
    {
        Label label = null;
        switch (floatType)
        {
            case 0:
                label = new Label(floatType, Integer.toString(value));
                break;
            case 1:
                label = new Label(floatType, Integer.toString(value));
                break;
            case 2:
                label = new Label(floatType, null);
                break;
            case 3:
                label = new Label(floatType, null);
                break;
            default:
                break;
        }
        floatingTexts.addElement(label);
    }

    /**
     * Restarts on the slot for the current direction in the base-0 group and sets noPath.
     */
    final void restartAnim()
    {
        if (currentAnim != null)
        {
            frameIndex = 0;
            currentAnim = animations[this.direction];
            noPath = true;
        }
    }

    /**
     * The field order here must match readFrom exactly, including statD before statC. writeByte
     * keeps only the low 8 bits and readByte sign-extends, so byte fields round-trip only for
     * values from −128 to 127.
     */
    final void saveTo(DataOutputStream dos) throws IOException
    {
        dos.writeByte(id);
        dos.writeByte(typeId);
        dos.writeUTF(name);
        dos.writeByte(level);
        dos.writeByte(rank);
        dos.writeShort(maxHp);
        dos.writeShort(hp);
        dos.writeShort(maxMp);
        dos.writeShort(mp);
        dos.writeShort(attack);
        dos.writeShort(defense);
        dos.writeShort(evasion);
        dos.writeShort(accuracy);
        dos.writeShort(statA);
        dos.writeShort(statB);
        dos.writeShort(statD);
        dos.writeShort(statC);
        dos.writeInt(xp);
        dos.writeShort(extra);
        dos.writeByte(baseState);
        dos.writeByte(col);
        dos.writeByte(row);
        dos.writeByte(direction);
        dos.writeByte(spawnKind);
    }

    /**
     * Sets fields only, leaving grid and cache unchanged. The loaded cell becomes both home and
     * target.
     */
    final void readFrom(DataInputStream dis)
            throws IOException
    {
        id = dis.readByte();
        typeId = dis.readByte();
        name = dis.readUTF();
        level = dis.readByte(); rank = dis.readByte();
        maxHp = dis.readShort(); hp = dis.readShort();
        maxMp = dis.readShort(); mp = dis.readShort();
        attack = dis.readShort(); defense = dis.readShort();
        evasion = dis.readShort(); accuracy = dis.readShort();
        statA = dis.readShort(); statB = dis.readShort();
        statD = dis.readShort(); statC = dis.readShort();
        xp = dis.readInt(); extra = dis.readShort();
        baseState = dis.readByte(); col = dis.readByte();
        row = dis.readByte(); direction = dis.readByte();
        spawnKind = dis.readByte(); homeCol = col;
        homeRow = row; targetCol = col; targetRow = row;
        System.out.println(new StringBuffer().append("col: ").append(col).toString());
        System.out.println(new StringBuffer().append("col: ").append(row).toString());
    }

    /**
     * The effect is placed at absolute map pixels. paint moves it on by one frame whenever
     * battle.isReady(delay) holds, and stops it after the last frame.
     */
    final void attachEffect(AssetLoader anim, int pixelX, int pixelY, int delay)
    {
        attachAnim = anim;
        effectX = pixelX;
        effectY = pixelY;
        effectActive = true;
        effectFrame = 0;
        effectDuration = delay;
    }

    /**
     * Converts map pixels to screen pixels by subtracting the camera. Sprites are drawn tileWidth
     * lower, raised by yOffset and shifted by the map's shake offset. Whatever the value of
     * present, the rest of the cell chain is painted afterwards.
     */
    void paint(Graphics g)
    {
        if (present)
        {
            int n = this.pixelX - GameData.cameraX;
            int n2 = this.pixelY - GameData.cameraY;
            // While reacting or in state 65, the hitAnim overlay is drawn at the unlifted
            // position. In state 65 without reacting, only the overlay is drawn.
            if (reacting || state == 65)
            {
                if (reacting) {currentAnim.drawFrame(frameIndex, n, n2 + TileMap.tileWidth - yOffset + TileMap.shakeOffset, g);}
                hitAnim.drawFrame(hitFrame, n, n2 + TileMap.tileWidth + TileMap.shakeOffset, g);
            }
            else
            {
                currentAnim.drawFrame(frameIndex, n, n2 + TileMap.tileWidth - yOffset + TileMap.shakeOffset, g);
            }
            if (effectActive)
            {
                if (attachAnim != null)
                {
                    attachAnim.drawFrame(effectFrame, effectX - GameData.cameraX, effectY - GameData.cameraY + TileMap.tileWidth, g);
                    if (GameData.battle.isReady(effectDuration) && ++effectFrame >= attachAnim.frameCount)
                        effectActive = false;
                }
            }
            if (headEffect != null)
            {
                // The clip is reset to the full screen so these effects are not cut off by a clip
                // set while drawing earlier.
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                headEffect.drawFrame(n + TileMap.tileWidth - 12, n2 - (TileMap.tileHeight >> 1) - 10, g);
                // Frames advance only when the elapsed milliseconds happen to be divisible by 5 at
                // paint time, so the rate depends on when paint is called.
                if ((System.currentTimeMillis() - headEffectTime) % 5L == 0L)
                    headEffect.advance();
            }
            if (bodyEffect != null)
            {
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                bodyEffect.drawFrame(n + (TileMap.tileWidth >> 1), n2 - TileMap.tileHeight - 6 + TileMap.shakeOffset, g);
                if (System.currentTimeMillis() - bodyEffectTime > 80L)
                {
                    bodyEffectTime = System.currentTimeMillis();
                    bodyEffect.advance();
                }
            }
            // Each label rises 2 pixels per paint and is removed once it has risen 2 × tileHeight.
            // If tileHeight is 16, that is 16 paints. The index moves on only when nothing was
            // removed, so the following label is not skipped.
            if (!floatingTexts.isEmpty()) {
                int i = 0;
                while (i < floatingTexts.size()) {
                    final Label label = (Label) floatingTexts.elementAt(i);
                    final int y2 = n2 - label.extent - TileMap.tileHeight;
                    final int x = n;
                    final int y3 = y2;
                    final int x2 = x;
                    final Graphics g2 = g;
                    final Label label2 = label;
                    switch (label.kind)
                    {
                        case 0:
                            GameData.drawLabel(label2.text, Resource.injureImage, x2, y3, Resource.injureStepWidth, Resource.injureHeight, 17, g2);
                            break;
                        case 1:
                            g2.drawImage(Resource.ui30Image, x2 - label2.textWidth - 10, y3, 17);
                            GameData.drawLabel(label2.text, Resource.criticalImage, x2, y3, Resource.injureStepWidth, Resource.injureHeight, 17, g2);
                            break;
                        case 2:
                            g2.drawImage(Resource.missImage, x2, y3, 17);
                            break;
                        case 3:
                            g2.drawImage(Resource.upLevelImage, x2, y3, 17);
                            break;
                        case 4:
                            GameData.drawLabel(label2.text, Resource.hpImage, x2, y3, Resource.hpStepWidth, Resource.hpHeight, 17, g2);
                            break;
                        case 5:
                            GameData.drawLabel(label2.text, Resource.mpImage, x2, y3, Resource.hpStepWidth, Resource.hpHeight, 17, g2);
                            break;
                        default:
                            break;
                    }
                    label.extent += 2;
                    if (label.extent >= TileMap.tileHeight << 1)
                        floatingTexts.removeElementAt(i); else ++i;
                }
            }
        }
        if (next != null) {next.paint(g);}
    }

    /**
     * Fully releases every registered actor except those of kind 0 or 3, then sets cache and grid
     * to null and makes a fresh key array. register cannot be used again until cache and grid are
     * allocated once more.
     */
    static void clearAll()
    {
        byte b = Actor.cacheKeys[0];
        for (int i = 1; i <= b; ++i)
        {
            Actor actor;
            if (Actor.cacheKeys[i] != null && (actor = (Actor) cache.get(Actor.cacheKeys[i])) != null) {
                if (actor.kind != 0 && actor.kind != 3) {
                    actor.release(true);
                }
            }
        }
        cache.clear();
        cache = null;
        for (int i = 0; i < Actor.maxCacheSize; ++i) {
            Actor.cacheKeys[i] = null;
        }
        Actor.cacheKeys = null; Actor.cacheKeys = new Byte[Actor.maxCacheSize];
        for (int i = 0; i < Actor.grid.length; ++i) {
            for (int j = 0; j < Actor.grid[i].length; ++j) {Actor.grid[i][j] = null;}
            Actor.grid[i] = null;
        }
        Actor.grid = null;
        System.gc();
    }

    /**
     * With flag set, each animation slot is nulled and extraData is cleared before the references
     * are dropped. Otherwise the references are just dropped. Either way the labels and effects go
     * too, so the actor cannot be painted afterwards.
     */
    final void release(boolean flag)
    {
        name = null; currentAnim = null;
        if (flag) {
            if (animations != null) {
                for (int length = animations.length, i = 0; i < length; ++i) {
                    animations[i] = null;
                }
                animations = null;
            }
            if (extraData != null) {
                extraData.clear(); extraData = null;
            }
        }
        else {
            animations = null; extraData = null;
        }
        effects = null; effectTimers = null;
        headEffect = null; bodyEffect = null;
        if (floatingTexts != null) {
            floatingTexts.removeAllElements();
            floatingTexts = null;
        }
    }

    /**
     * Registering id 7 in an empty cache makes the size 1. Slot 0 then holds the count 1 and slot
     * 1 holds id 7. The actor goes at the tail of its cell's chain, or becomes the head when the
     * cell is empty.
     */
    static void register(Actor actor)
    {
        Actor.cache.put(GameData.byteTable[actor.id], actor);
        Actor.cacheKeys[0] = null;
        Actor.cacheKeys[0] = GameData.byteTable[Actor.cache.size()];
        Actor.cacheKeys[Actor.cache.size()] = null;
        Actor.cacheKeys[Actor.cache.size()] = GameData.byteTable[actor.id];
        int col = actor.col, row = actor.row;
        if (Actor.grid[row][col] != null) {
            Actor.grid[row][col].appendToChain(actor);
        }
        else {
            Actor.grid[row][col] = actor;
        }
    }

    static Actor findById(int id)
    {
        return (Actor) Actor.cache.get(GameData.byteTable[id]);
    }

    /**
     * Returns the first match in registration order, or null.
     */
    static Actor findByType(int typeId)
    {
        byte b = Actor.cacheKeys[0];
        for (int i = 1; i <= b; ++i) {
            Actor actor;
            if ((actor = (Actor) Actor.cache.get(Actor.cacheKeys[i])) != null && actor.typeId == typeId) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Ids of 110 and above give a slot back to AnimatedSprite.freeSlots, which is capped at 16.
     * With keys [3, a, b, c], removing a shifts b and c left, clears the old last slot and sets
     * the count to 2. The actor is then unlinked from its grid cell.
     */
    static void remove(Actor actor) {
        Actor.cache.remove(GameData.byteTable[actor.id]);
        if (actor.id >= 110) {
            ++AnimatedSprite.freeSlots;
            if (AnimatedSprite.freeSlots > 16)
            {
                AnimatedSprite.freeSlots = 16;
            }
        }
        byte b = Actor.cacheKeys[0];
        for (int i = 1; i <= b; ++i) {
            if (Actor.cacheKeys[i].byteValue() == actor.id) {
                for (int n = i; n <= b; ++n) {
                    Actor.cacheKeys[n] = Actor.cacheKeys[n + 1];
                }
                Actor.cacheKeys[Actor.cacheKeys[0].byteValue()] = null;
                Actor.cacheKeys[0] = null;
                Actor.cacheKeys[0] = GameData.byteTable[Actor.cache.size()];
                break;
            }
        }
        int col = actor.col, row = actor.row;
        Actor head = Actor.grid[row][col];
        Actor.grid[row][col] = head.removeFromChain(head, actor);
        actor.next = null;
        System.gc();
    }

    static void removeById(int id)
    {
        Actor actor;
        if ((actor = Actor.findById(id)) != null)
        {
            Actor.remove(actor);
        }
    }

    /**
     * Does nothing when the cell is unchanged. Otherwise the actor is unlinked, appended to the
     * tail of the target cell, and only then given its new col and row. The target cell must lie
     * within grid.
     */
    static void moveTo(Actor actor, int col, int row)
    {
        if (actor.col == col && actor.row == row)
        {
            return;
        }
        int col2 = actor.col, row2 = actor.row;
        Actor head = Actor.grid[row2][col2];
        Actor.grid[row2][col2] = head.removeFromChain(head, actor);
        actor.next = null;
        if (Actor.grid[row][col] != null) {
            Actor.grid[row][col].appendToChain(actor);
        }
        else {
            Actor.grid[row][col] = actor;
        }
        actor.col = col;
        actor.row = row;
    }

    /**
     * The count is read once before the loop. Empty keys and missing actors are skipped.
     * currentActor holds the actor whose onTurn is running.
     */
    public static void onTurnAll(int turn)
    {
        byte b = Actor.cacheKeys[0];
        for (int i = 1; i <= b; ++i)
        {
            Actor.currentActor = null;
            if (Actor.cacheKeys[i] != null && (Actor.currentActor = (Actor) Actor.cache.get(Actor.cacheKeys[i])) != null)
            {
                Actor.currentActor.onTurn(turn);
            }
        }
    }

    /**
     * Enters state 80, loads the base asset, then loads the single sprite "r", typeId, "_",
     * animKey and plays it directly, bypassing the animation table.
     */
    final void loadSprite(byte animKey, byte b2)
    {
        state = 80;
        ownSprite = null;
        GameData.nameBuilder.delete(0, GameData.nameBuilder.length());
        GameData.nameBuilder.append("r");
        GameData.nameBuilder.append(Integer.toString(typeId));
        GameData.spriteName = null;
        AssetLoader.load(GameData.spriteName = GameData.nameBuilder.toString(), null, false, (byte) 0);
        GameData.nameBuilder.delete(0, GameData.nameBuilder.length());
        GameData.nameBuilder.append("r");
        GameData.nameBuilder.append(Integer.toString(typeId));
        GameData.nameBuilder.append("_");
        GameData.nameBuilder.append(Integer.toString(animKey));
        GameData.spriteName = null;
        GameData.spriteName = GameData.nameBuilder.toString();
        ownSprite = AssetLoader.load(GameData.spriteName, false);
        currentAnim = ownSprite;
    }

    /**
     * Starts a scripted move only if GameData.canMoveTo allows the first step. The camera lag is
     * copied into the saved offsets, so the move tracks its own lag. stopMove resets stepProgress
     * at the end.
     */
    protected final void beginMove(int moveDir, int maxSteps, int stepSize, boolean flag, boolean stopOnBlock, boolean stopOnArrive)
    {
        if (!GameData.canMoveTo(col, row, moveDir, stopOnBlock, stopOnArrive)) return;
        this.moveDir = moveDir; this.scheduled = true;
        this.moving = flag;
        this.maxMoveSteps = maxSteps; this.moveStepSize = stepSize;
        this.stopOnBlock = stopOnBlock; this.stopOnArrive = stopOnArrive;
        this.stepsTaken = 0;
        this.savedOffsetX = camOffsetX;
        this.savedOffsetY = camOffsetY;
    }

    /**
     * Works like advanceMove but uses moveStepSize, moveDir and the saved offsets. At each full
     * tile the step count goes up, and the move stops when the next step is blocked or
     * maxMoveSteps is reached. A kind-0 actor then recenters the camera. If tileWidth is 16, a
     * knockDown push of 8 pixels for 3 tiles takes 6 calls.
     */
    protected final void updateMoveSteps()
    {
        this.stepProgress += this.moveStepSize;
        switch (this.moveDir)
        {
            case 0:
                pixelY -= moveStepSize;
                if (stepProgress == moveStepSize) {moveTo(this, col, row - 1);}
                if (moving)
                {
                    final int cameraY;
                    if (TileMap.isYInRange(cameraY = GameData.cameraY - moveStepSize) && savedOffsetY <= 0)
                        TileMap.scrollTo(GameData.cameraX, cameraY);
                    else savedOffsetY -= moveStepSize;
                }
                break;
            case 1:
                pixelY += moveStepSize;
                if (stepProgress == moveStepSize) {moveTo(this, col, row + 1);}
                if (moving)
                {
                    final int cameraY;
                    if (TileMap.isYInRange(cameraY = GameData.cameraY + moveStepSize) && savedOffsetY >= 0)
                        TileMap.scrollTo(GameData.cameraX, cameraY);
                    else savedOffsetY += moveStepSize;
                }
                break;
            case 2:
                pixelX -= moveStepSize;
                if (stepProgress == moveStepSize) {moveTo(this, col - 1, row);}
                if (moving)
                {
                    final int cameraX;
                    if (TileMap.isXInRange(cameraX = GameData.cameraX - moveStepSize) && savedOffsetX <= 0)
                        TileMap.scrollTo(cameraX, GameData.cameraY);
                    else savedOffsetX -= moveStepSize;
                }
                break;
            case 3:
                pixelX += moveStepSize;
                if (stepProgress == moveStepSize) {moveTo(this, col + 1, row);}
                if (moving)
                {
                    final int cameraX;
                    if (TileMap.isXInRange(cameraX = GameData.cameraX + moveStepSize) && savedOffsetX >= 0)
                        TileMap.scrollTo(cameraX, GameData.cameraY);
                    else savedOffsetX += moveStepSize;
                }
                break;
            default:
                break;
        }
        if (this.stepProgress >= TileMap.tileWidth)
        {
            this.stepProgress = 0;
            ++this.stepsTaken;
            if (!GameData.canMoveTo(this.col, this.row, this.moveDir, this.stopOnBlock, this.stopOnArrive) || this.stepsTaken >= this.maxMoveSteps)
            {
                this.stopMove();
                if (this.kind == 0) {
                    TileMap.centerOn(this);
                }
            }
        }
    }

    final void stopMove()
    {
        this.scheduled = false; this.moving = false;
        this.stopOnBlock = false; this.stopOnArrive = false;
        this.stepProgress = 0; this.stepsTaken = 0;
    }

    /**
     * Lifts the sprite by 8 and, unless the actor is already down, getting up, in state 64 or 65,
     * or is a stunned id 0, enters state 12. It then pushes the actor away from hitDirection: up
     * to 3 tiles at 8 pixels per call, or 1 tile at 2 pixels when flag2 is set, as on death. A
     * step cut short is recorded in savedDirection and interrupted. prevState is set to 66 in
     * every case.
     */
    private void knockDown(int direction, boolean flag1, boolean flag2)
    {
        yOffset = 8;
        final Actor self = this;
        if (state != 12 && self.state != 64 && self.state != 16 && self.state != 65 && (self.id != 0 || !self.stunned))
        {
            if (self.moveStep != 0 && !self.interrupted)
            {
                System.out.println("\u4e2d\u65ad\u6253\u5012+++++++++++++++++++++++++++++++++++");
                self.savedDirection = self.direction;
                self.interrupted = true;
                System.out.println(new StringBuffer().append("\u89d2\u8272\u5f53\u524dcol: ").append(self.col).toString());
                System.out.println(new StringBuffer().append("\u89d2\u8272\u5f53\u524drow: ").append(self.row).toString());
            }
            self.direction = direction;
            self.state = 12;
            self.playAnim((byte) 12, true);
            self.scheduled = false;
            if (GameData.canMoveTo(self.col, self.row, GameData.oppositeDirection(direction), true, false))
            {
                self.direction = direction;
                self.scheduled = true;
                self.moving = (self.kind == 0);
                self.maxMoveSteps = 3;
                self.stepsTaken = 0;
                self.moveDir = GameData.oppositeDirection(direction);
                self.moveStepSize = 8;
                if (flag2)
                {
                    self.maxMoveSteps = 1;
                    self.moveStepSize = 2;
                    self.interrupted = false;
                }
            }
            else
            {
                self.direction = direction;
            }
        }
        prevState = 66;
    }

    /**
     * Clearing prevState to −1 means the next non-knock-back hit makes the actor flinch rather
     * than knocking it down again.
     */
    public final void getUp()
    {
        state = 16;
        playAnim((byte) 16, true);
        prevState = -1;
    }

    public abstract void setPosition(byte p0, byte p1);

    public abstract void loadAnimations();

    /**
     * Works out a 94-pixel bar width in fixed point with 7 fraction bits. For hp 50 of 200, (4700
     * << 7) / 200 = 3008, and shifting right by 7 gives 23.
     */
    public final void updateHpPercent()
    {
        this.hpPercent = (94 * hp << 7) / maxHp >> 7;
    }

    /**
     * Stores how far the actor sits from the screen centre in map pixels. That value is the lag
     * the movement code then scrolls against.
     */
    public final void centerCamera()
    {
        this.camOffsetX = this.pixelX - (GameData.cameraX + (GameScreen.screenWidth >> 1));
        this.camOffsetY = this.pixelY - (GameData.cameraY + (GameScreen.screenHeight >> 1));
    }

    private static Random random;

    private static Actor currentActor;

    /**
     * Keyed by the GameData.byteTable entry for each actor id.
     */
    static Hashtable cache = null;

    /**
     * Used as the length when the key array is remade, so it must match that array's size.
     */
    private static byte maxCacheSize = 60;

    // Slot 0 holds the number of registered actors, the following slots their ids
    static Byte[] cacheKeys = new Byte[60];

    /**
     * Indexed [row][col]. Each cell holds the head of a chain linked through next.
     */
    public static Actor[][] grid = null;

    static byte[][] levelTable;

    static final byte[][] statTable = {
        {35,23,18,22},
        {30,25,15,20},
        {30,22,20,25},
        {25,25,30,22}
    };

    static long idleDuration;

    /**
     * Set by afterMoveInput when the cell ahead holds a kind-1 actor.
     */
    static boolean targetFound;

    static String targetName;

    /**
     * Bar widths from updateStats on a 0–70 scale.
     */
    static short lastHpWidth;
    static short lastMpWidth;

    boolean selected;

    private AssetLoader ownSprite;

    private short extra;

    int frameDelay = GameData.speedTable[4];

    String name;

    int id;
    int col;
    int homeCol;
    int row;
    int homeRow;
    int targetCol;
    int targetRow;
    /**
     * Pixels moved so far in the current step. 0 means no step is in progress.
     */
    int moveStep;

    /**
     * Values set here include 0, 1 while stepping, 12 when knocked down, 16 when getting up, 65
     * while held under a hit overlay, 80 for a single sprite, and 82 and 84.
     */
    byte state;

    /**
     * knockDown sets 66, the fatal hit in state 65 sets 12, getUp sets −1, and the charge hit
     * saves the previous state here.
     */
    byte prevState;

    /**
     * 0 means row − 1, 1 row + 1, 2 col − 1 and 3 col + 1.
     */
    int direction;

    public byte kind;

    /**
     * Next actor in the same grid cell.
     */
    Actor next = null;

    // Path queue
    ObjectQueue path = null;

    /**
     * How far the camera lags behind the actor, built up when scrolling is not possible.
     */
    private int camOffsetX;
    private int camOffsetY;

    AssetLoader[] animations = null;

    AssetLoader currentAnim = null;

    byte typeId;

    byte spawnKind;

    boolean actionDone = true;

    byte rank;

    byte level;

    short maxHp;
    short hp;
    short maxMp;
    short mp;
    short attack;
    short defense;
    short evasion;
    short accuracy;

    private short statA;

    private short statB;

    short statD;

    private short statC;

    int xp;

    // Status effects
    public byte[] effects;

    private byte[] effectTimers = new byte[10];

    private AssetLoader headEffect = null;

    private AssetLoader bodyEffect = null;

    private long headEffectTime;

    private long bodyEffectTime;

    boolean present = true;

    int pixelX;
    int pixelY;

    /**
     * Passed to AssetLoader.load. When it changes, loadFrom evicts the cached base assets.
     */
    byte baseState = 0;

    private byte lastBase = 0;

    boolean moving;
    boolean attacking;

    byte queued;

    protected long stateStartTime;

    boolean stunned;

    protected long baseTime;

    Hashtable extraData;

    boolean interrupted;

    int savedDirection;

    private Vector floatingTexts = null;

    int counter;

    long timestamp;

    long interval = 10000L;

    int mode;

    public byte frameIndex = 0;

    AssetLoader hitAnim;

    long hitTime;

    public byte hitFrame = 0;

    boolean reacting;

    int bonus = 0;

    private boolean dead;

    boolean reversed;

    int variant = -1;
    int lastMoveDir = -1;

    Actor targetActor = null;

    AssetLoader centerEffect = null;

    int shiftX;
    int shiftY;

    private short prevHp;
    private short prevMp;

    boolean noPath;
    boolean locked;

    /**
     * Shared by every frame-advance timer, so using two of them in the same frame interferes.
     */
    private long lastFrameTime;

    /**
     * Subtracted from the draw y in paint. knockDown sets it to 8 and resetPosition sets it back
     * to 0.
     */
    byte yOffset;

    private AssetLoader attachAnim;

    private int effectX;
    private int effectY;

    private boolean effectActive;

    private byte effectFrame;

    private int effectDuration;

    private int moveDir;
    private int maxMoveSteps;
    private int moveStepSize;

    /**
     * Set while a scripted move from beginMove or knockDown is running. receiveHit ignores hits
     * while it is set.
     */
    boolean scheduled;

    private boolean stopOnBlock;
    private boolean stopOnArrive;

    private int stepsTaken;
    private int stepProgress;
    private int savedOffsetX;
    private int savedOffsetY;

    /**
     * Bar width on a 0–94 scale from updateHpPercent.
     */
    int hpPercent;
    boolean canAct;
    boolean skillActive;
    byte comboCount;
    byte charge;
    byte variantCount;
    int respawnCount = -1;
    short magic;

    /**
     * Creates the shared Random when the class loads and sets idleDuration to 5000 ms.
     */
    static
    {
        byte[][] levelRows = {
            {2, 3, 4, 5},
            {6, 7, 8, -1},
            {9, 10, 11, -1},
            {12, 13, 14, -1}
        };
        idleDuration = 5000L;
        Actor.random = new Random();
    }
}
