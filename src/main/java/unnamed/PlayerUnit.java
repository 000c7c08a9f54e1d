/*
 * An actor that loads or shares its animation set by type id and advances itself one step per turn
 * through a small state machine. The constructor places the unit on its tile and, unless the
 * sprite id is -1, loads animations and faces the given direction. onTurn takes queued directions
 * from path in state 0, keeps moving in state 1 and plays a one-shot animation in state 80.
 * saveState and restoreState are used as a pair around a period in which the unit is turned and
 * held still.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class PlayerUnit extends Actor {


    /**
     * Snapshot written by saveState and read by restoreState. Before any saveState these fields
     * hold zeros, so a restoreState on its own would face direction 0 at frame 0.
     */
    private int savedFacing;
    private int savedFrameIndex;
    private int savedFrameCounter;
    private boolean savedCanAct;
    private byte savedState;
    /**
     * When true, queued path steps skip the GameData.canMoveTo check.
     */
    boolean freeMove;

    public PlayerUnit(String name, int charType, byte spriteId, byte col, byte row, byte direction, boolean canAct) {
        super(charType, name, spriteId, col, row, direction, (byte) 1);
        this.canAct = canAct;
        // A sprite id of -1 makes the unit absent: no animations load, and the turn and
        // save/restore methods return at once, but the position is still set.
        if (spriteId == -1) {
            this.present = false;
        } else {

            this.loadAnimations();
            this.onDirection(direction);
        }
        this.setPosition(col, row);
    }

    public final void readState(DataInputStream is) {
    }

    /**
     * Records facing, animation position, canAct and state. It then turns to dir with animation 0
     * from its start, blocks acting and drops to state 0. A second call before restoreState
     * overwrites the snapshot.
     */
    public final void saveState(int dir) {
        if (!this.present)
            return;
        this.savedFacing = this.direction;
        this.savedFrameIndex = this.currentAnim.frameIndex;
        this.savedFrameCounter = this.currentAnim.frameCounter;
        this.savedCanAct = this.canAct;
        this.savedState = this.state;
        this.onDirection(dir);
        this.canAct = false;
        this.state = 0;
    }

    public final void restoreState() {
        if (!this.present)
            return;
        // onDirection runs first because it resets the animation to frame 0; the saved frame and
        // counter are written over that afterwards.
        this.onDirection(this.savedFacing);
        this.currentAnim.setFrame((byte) this.savedFrameIndex);
        this.currentAnim.frameCounter = (byte) this.savedFrameCounter;
        this.canAct = this.savedCanAct;
        this.state = this.savedState;
    }

    public final void onTurn(int dir) {
        if (!this.present)
            return;
        // When scheduled, the base class updates its move steps before the state is examined.
        if (this.scheduled)
            super.updateMoveSteps();
        switch (this.state) {


            case 0:
                // Each turn pops one queued direction. A -1 entry or a blocked step is still
                // consumed, and the unit does not move that turn.
                if (!this.path.isEmpty()) {
                    byte nextDir;
                    if ((nextDir = ((Byte) this.path.pop()).byteValue()) != -1
                            && (this.freeMove || GameData.canMoveTo(
                            this.col, this.row, nextDir, false, false))) {
                        // A valid step starts movement toward nextDir and advances it within this
                        // same call.
                        this.startMoveDir(nextDir);
                        this.advanceMove();
                        return;
                    }
                    break;
                }
                // When the path is empty and the action is not done, the first such turn only
                // restarts animation 0 for the current facing. Later turns wander if frameDelay is
                // non-zero and the unit can act; otherwise they advance the animation frame.
                if (!this.actionDone) {
                    if (!this.noPath) {
                        this.noPath = true;
                        this.onDirection(this.direction);
                        return;
                    }
                    if (this.frameDelay != 0 && this.canAct) {
                        super.wander();
                        return;
                    }
                    if (this.noPath) {
                        this.advanceAnimFrame();
                        return;
                    }
                }
                break;


            // One-shot action: it ends when frameIndex reaches the last frame, e.g. frameCount 6
            // finishes at index 5. The unit then returns to state 0 with actionDone set, which
            // turns off the empty-path handling above.
            case 80:
                this.advanceAnimMedium();
                if (this.frameIndex >= this.currentAnim.frameCount - 1) {
                    this.state = 0;
                    this.actionDone = true;
                }
                break;


            // Mid-move: continue the current step; any other state value does nothing.
            case 1:
                this.advanceMove();
                break;
        }
    }

    /**
     * Sets the facing and restarts animation index 0 from frame 0. Used for the initial facing, by
     * saveState and restoreState, and by the empty-path reset.
     */
    public final void onDirection(int dir) {
        this.direction = dir;
        super.playAnim((byte) 0, true);
        this.frameIndex = 0;
    }

    /**
     * Converts tile coordinates to pixels: x is offset by TileMap.tileHalf into the tile and y
     * sits at the tile's top. For example, tileWidth 16 and tileHalf 8 put col 3 at x 56.
     */
    public final void setPosition(byte col, byte row) {
        this.col = col;
        this.row = row;
        this.pixelX = col * TileMap.tileWidth + TileMap.tileHalf;
        this.pixelY = row * TileMap.tileHeight;
    }


    /**
     * Fills animations and extraData by sharing them with an existing actor of the same absolute
     * type, or else by loading resource "r"+typeId. Loaded animations come in groups of four:
     * slots 4k to 4k+2 are read from extraData under "r<type>_<slot>". Slot 4k+3 is derived from
     * slot 4k+2 by AssetLoader.load(..., 2) and stored back under its own key. Loading stops after
     * 8 slots for the small types, otherwise after 24 + 4 × variantCount slots.
     */
    public final void loadAnimations() {
        int absType;
        // The negative and positive forms of a type share one template, but the resource keys
        // below use the signed typeId, e.g. "r-5".
        if ((absType = this.typeId) < 0)
            absType = -absType;
        Actor template;
        if ((template = Actor.findByType(absType)) != null) {
            // These are shared references, so this unit and the template use the same animation
            // array and map.
            this.extraData = template.extraData;
            this.animations = template.animations;
            this.variantCount = template.variantCount;
        } else {
            // The defaults of 1 variant and 28 slots apply to types not listed in the switch.
            int animCount = 28;
            this.variantCount = 1;
            switch (this.typeId) {
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                    this.variantCount = 1;
                    animCount = 28;
                    break;
                case 40:
                case 41:
                case 42:
                    this.variantCount = 2;
                    animCount = 32;
                    break;
                case 43:
                case 44:
                    this.variantCount = 4;
                    animCount = 40;
                    break;
                case 45:
                    this.variantCount = 3;
                    animCount = 36;
                    break;
            }
            // This overrides the switch: types 30 and below, including negative ids, and types 88
            // and above get only the first 8 slots and no variants.
            if (this.typeId <= 30 || this.typeId >= 88) {
                animCount = 8;
                this.variantCount = 0;
            }

            this.animations = new AssetLoader[animCount];
            this.extraData = new Hashtable();

            // Reads every asset for this type into extraData first; the lookups below depend on
            // it.
            AssetLoader.load((new StringBuffer())
                    .append("r").append(this.typeId).toString(), this.extraData, true, baseState);
            
            // A key missing from extraData leaves its slot null.
            this.animations[0] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(0).toString());
            this.animations[1] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(1).toString());
            this.animations[2] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(2).toString());
            // Slot 3 is built from slot 2 rather than read, then registered in extraData under its
            // own key like the loaded slots.
            this.animations[3] = AssetLoader.load(new StringBuffer()
                    .append("r").append(this.typeId).append("_").append(3).toString(), this.animations[2], 2);
            this.extraData.put((new StringBuffer()).append("r").append(this.typeId).append("_").append(3).toString(), this.animations[3]);

            this.animations[4] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(4).toString());
            this.animations[5] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(5).toString());
            this.animations[6] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(6).toString());
            this.animations[7] = AssetLoader.load(new StringBuffer()
                    .append("r").append(this.typeId).append("_").append(7).toString(), this.animations[6], 2);
            this.extraData.put((new StringBuffer()).append("r").append(this.typeId).append("_").append(7).toString(), this.animations[7]);
            if (8 == animCount) return;

            this.animations[8] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(8).toString());
            this.animations[9] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(9).toString());
            this.animations[10] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(10).toString());
            this.animations[11] = AssetLoader.load(new StringBuffer()
                    .append("r").append(this.typeId).append("_").append(11).toString(), this.animations[10], 2);
            this.extraData.put((new StringBuffer()).append("r").append(this.typeId).append("_").append(11).toString(), this.animations[11]);

            this.animations[12] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(12).toString());
            this.animations[13] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(13).toString());
            this.animations[14] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(14).toString());
            this.animations[15] = AssetLoader.load(new StringBuffer()
                    .append("r").append(this.typeId).append("_").append(15).toString(), this.animations[14], 2);
            this.extraData.put((new StringBuffer()).append("r").append(this.typeId).append("_").append(15).toString(), this.animations[15]);

            this.animations[16] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(16).toString());
            this.animations[17] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(17).toString());
            this.animations[18] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(18).toString());
            this.animations[19] = AssetLoader.load(new StringBuffer()
                    .append("r").append(this.typeId).append("_").append(19).toString(), this.animations[18], 2);
            this.extraData.put((new StringBuffer()).append("r").append(this.typeId).append("_").append(19).toString(), this.animations[19]);

            this.animations[20] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(20).toString());
            this.animations[21] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(21).toString());
            this.animations[22] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(22).toString());
            this.animations[23] = AssetLoader.load(new StringBuffer()
                    .append("r").append(this.typeId).append("_").append(23).toString(), this.animations[22], 2);
            this.extraData.put((new StringBuffer()).append("r").append(this.typeId).append("_").append(23).toString(), this.animations[23]);

            this.animations[24] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(24).toString());
            this.animations[25] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(25).toString());
            this.animations[26] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(26).toString());
            this.animations[27] = AssetLoader.load(new StringBuffer()
                    .append("r").append(this.typeId).append("_").append(27).toString(), this.animations[26], 2);
            this.extraData.put((new StringBuffer()).append("r").append(this.typeId).append("_").append(27).toString(), this.animations[27]);
            // Worked case: typeId 41 has variantCount 2, so it passes this check and stops after
            // slot 31 with all 32 slots filled. Types 43 and 44 run through slot 39.
            if (this.variantCount == 1) return;

            this.animations[28] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(28).toString());
            this.animations[29] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(29).toString());
            this.animations[30] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(30).toString());
            this.animations[31] = AssetLoader.load(new StringBuffer()
                    .append("r").append(this.typeId).append("_").append(31).toString(), this.animations[30], 2);
            this.extraData.put((new StringBuffer()).append("r").append(this.typeId).append("_").append(31).toString(), this.animations[31]);
            if (this.variantCount == 2) return;

            this.animations[32] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(32).toString());
            this.animations[33] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(33).toString());
            this.animations[34] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(34).toString());
            this.animations[35] = AssetLoader.load(new StringBuffer()
                    .append("r").append(this.typeId).append("_").append(35).toString(), this.animations[34], 2);
            this.extraData.put((new StringBuffer()).append("r").append(this.typeId).append("_").append(35).toString(), this.animations[35]);
            // Type 45, with three variants, stops here with 36 slots.
            if (this.variantCount == 3) return;

            this.animations[36] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(36).toString());
            this.animations[37] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(37).toString());
            this.animations[38] = (AssetLoader) this.extraData.get((new StringBuffer())
                    .append("r").append(this.typeId).append("_").append(38).toString());
            this.animations[39] = AssetLoader.load(new StringBuffer()
                    .append("r").append(this.typeId).append("_").append(39).toString(), this.animations[38], 2);
            this.extraData.put((new StringBuffer()).append("r").append(this.typeId).append("_").append(39).toString(), this.animations[39]);
        }
    }
}
