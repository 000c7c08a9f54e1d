/*
 * A short line drawn from a start point back toward the upper left. init chooses one random offset
 * pair, one step and one color from fixed tables and sets frame from -1 to 0. The static index and
 * randomValue fields are shared by all instances and are used only as scratch values during init.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spark
  {

  /**
   * Pairs of (dx, dy) values; init chooses pair 0, 1 or 2, which gives (6, 21), (8, 23) or (12,
   * 28).
   */
  public byte[] lineLengths;

  public Spark()
  {
    this.lineLengths =
      new byte[] { 6, 21, 8, 23,
      12, 28 };
    this.steps = new int[] { 6, 8,
    10 };
    this.palette = new int[] {
      16777215, 10593444 };
    this.frame = -1;
  }

  public final void init(int startX, int startY)
  {
    try
    {
      this.startX = startX;
      this.startY = startY;

      randomValue = Math.abs(nextRandom());
      // Pair number times two gives the dx entry, and the next entry is dy.
      index =
        randomValue %
        (this.lineLengths.length >> 1);
      this.dx =
        this.lineLengths[index << 1];
      this.dy =
        this.lineLengths[(index << 1) + 1];

      randomValue = Math.abs(nextRandom());
      index =
        randomValue % this.steps.length;
      this.step = this.steps[index];

      randomValue = Math.abs(nextRandom());
      index =
        randomValue %
        this.palette.length;
      this.color = this.palette[index];

      this.frame = 0;
    }
    catch(Exception e)
    {
      System.out.println("init: " + e);
    }
  }

  public int startX;
  public int startY;
  public int dx;
  public int dy;
  public int step;
  public int[] steps;
  private int color;
  public int[] palette;
  public int frame;
  private static int index;
  private static int randomValue;

  public static int nextRandom() {
    return GameData.random.nextInt();
  }

  public final void draw(Graphics g)
  {
    g.setColor(this.color);
    // The line ends at startX - dx, startY - dy.
    g.drawLine(this.startX, this.startY, this.startX - this.dx, this.startY - this.dy);
  }

  public static Spark instances[];

}
