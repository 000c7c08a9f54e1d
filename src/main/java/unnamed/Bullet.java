package unnamed;

import javax.microedition.lcdui.Graphics;

// A shot or a moving skill effect. GameData.spawnEffect launches it; the scene then moves, hit-tests and draws it
// every frame until its range is used up, it leaves the map, or (when it hits once) it hits.
public final class Bullet {
   int delay;
   private int x;
   private int y;
   private int stepX;
   private int stepY;
   private int speed;
   private int range;
   private int travelled;
   private int heading;
   private int hitCol = -1;
   private int hitRow = -1;
   private Actor owner;
   private Actor target;
   private AssetLoader anim;
   private boolean mirrored;
   private boolean knockBack;
   private boolean once;
   private ItemTemplate skill;
   private byte frame;
   long frameTime;

   // a plain shot from (x, y) to (targetX, targetY); target is the actor it may hit
   public Bullet(int x, int y, int targetX, int targetY, int delay, Actor owner, Actor target) {
      this.x = x;
      this.y = y;
      this.delay = delay;
      this.owner = owner;
      this.target = target;
      this.once = true;
      this.speed = 6;
      // range is the distance in pixels, and each step is scaled so a frame moves about speed
      // pixels. From (0, 0) to (30, 40) range is 50 and the steps are 3 and 4.
      this.range = (int)DataTable.integerSqrt((targetX - x) * (targetX - x) + (targetY - y) * (targetY - y));
      // A target on the start point leaves range and steps at 0, so the first update ends the
      // shot.
      if(this.range > 0) {
         this.stepX = (targetX - x) * this.speed / this.range;
         this.stepY = (targetY - y) * this.speed / this.range;
      }

      this.heading = GameData.directionBetween(x, y, targetX, targetY);
   }

   // an animated effect moving speed pixels a frame for range tiles in direction 0-7 (up, down, left, right,
   // up-left, down-left, up-right, down-right); target null = fired by the player
   public Bullet(int x, int y, int type, Actor owner, Actor target, AssetLoader anim, boolean mirrored, int speed, int range, int delay, int direction, ItemTemplate skill, boolean knockBack, boolean once) {
      this.x = x;
      this.y = y;
      this.owner = owner;
      this.target = target;
      this.anim = anim;
      this.mirrored = mirrored;
      this.speed = speed;
      // range comes in tiles and is kept in pixels.
      this.range = range * TileMap.tileWidth;
      this.delay = delay;
      this.skill = skill;
      this.knockBack = knockBack;
      this.once = once;
      // travelled counts speed per frame even on diagonals, which move speed on both axes.
      this.stepX = new int[]{0, 0, -1, 1, -1, -1, 1, 1}[direction] * speed;
      this.stepY = new int[]{-1, 1, 0, 0, -1, 1, -1, 1}[direction] * speed;
      // Diagonals keep their horizontal part as heading, which sets the direction handed to
      // receiveHit.
      this.heading = new int[]{0, 1, 2, 3, 2, 2, 3, 3}[direction];
   }

   // one frame; false when the bullet is done
   final boolean update() {
      long now = System.currentTimeMillis();
      // The animation steps at most once per delay ms, while movement steps on every update.
      if(this.anim != null && now - this.frameTime >= this.delay) {
         this.frameTime = now;
         if(++this.frame >= this.anim.frameCount) {
            this.frame = 0;
         }
      }

      this.x += this.stepX;
      this.y += this.stepY;
      // Range is checked before the hit test, so a step that overshoots hits nothing.
      if((this.travelled += this.speed) > this.range) {
         return false;
      }

      int col = this.x / TileMap.tileWidth;
      int row = (this.y + TileMap.tileHalf) / TileMap.tileHeight;
      // x < 0 is tested on its own because integer division turns -5 / 24 into column 0.
      if(this.x < 0 || col >= TileMap.mapWidth || row < 0 || row >= TileMap.mapHeight) {
         return false;
      }

      Actor hit = Actor.grid[row][col];
      if(this.target != null) {
         // With a target only that actor can be hit; without one, only a grid head of kind 2 or 4
         // counts.
         hit = this.target.col == col && this.target.row == row ? this.target : null;
      } else if(hit != null && hit.kind != 2 && hit.kind != 4) {
         hit = null;
      }

      // hitCol and hitRow stop a bullet that goes on after a hit from hitting again in the same
      // cell.
      if(hit != null && (col != this.hitCol || row != this.hitRow)) {
         this.hitCol = col;
         this.hitRow = row;
         hit.receiveHit(this.owner, GameData.oppositeDirection(this.heading), this.skill, this.knockBack);
         return !this.once;
      }

      return true;
   }

   final void paint(Graphics g) {
      int screenX = this.x - GameData.cameraX;
      int screenY = this.y - GameData.cameraY + TileMap.tileHeight;
      if(this.anim == null) {
         g.setColor(16776960);
         g.fillArc(screenX - 3, screenY - TileMap.tileHalf - 3, 6, 6, 0, 360);
      } else {
         // The animation can be shared, so its mirroring is set again before each draw.
         this.anim.mirrored = this.mirrored;
         this.anim.drawFrame(this.frame, screenX, screenY, g);
      }
   }
}
