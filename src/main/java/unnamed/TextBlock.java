/*
 * Lays out one coloured text segment for a message box as wrapped lines, with its first line
 * continuing the partly filled line left by the previous segment. The constructor works out the
 * lines, where the last one ends (endOffset) and how much room remains after it. assignLineNumbers
 * then gives each line a row and returns the row where the next block starts.
 */
package unnamed;

import java.util.Vector;

   final class TextBlock {

   TextBlock(final MessageBox ctx, int color, String seg, int remaining,
      int pad, final int lineW) {
    this.margin = GameScreen.cjkCharWidth;
    this.color = color;
    final Vector lines = new Vector();
    String first = null;
    // With less than one CJK character of room left, the segment starts on a fresh line wrapped at
    // full width.
    if (remaining < this.margin) {
      GameScreen.wrapText(lines, seg, lineW - this.margin);
    } else {
      GameScreen.wrapText(lines, seg, remaining);
      first = (String) lines.elementAt(0);
    }
    if (remaining < this.margin) {
      this.lines = new String[lines.size()];
      lines.copyInto(this.lines);
    } else if (lines.size() > 1) {
      // Cuts off the text taken by the first line and rewraps the rest at full width after it.
      seg = seg.substring(first.length(), seg.length());
      lines.removeAllElements();
      lines.addElement(first);
      GameScreen.wrapText(lines, seg, lineW - this.margin);
      this.lines = new String[lines.size()];
      lines.copyInto(this.lines);
    } else {
      this.lines = new String[] {first};
    }
    if (seg.length() > 0 &&
        seg.charAt(seg.length() - 1) == '\n') {
      this.endOffset = lineW;
    } else if (this.lines.length == 1) {
      this.endOffset =
          pad + GameScreen.stringWidth(this.lines[this.lines.length - 1]);
    } else {
      this.endOffset = GameScreen.stringWidth(this.lines[this.lines.length - 1]);
    }
    this.remaining = lineW - this.endOffset - this.margin;
    // A trailing newline sets endOffset to lineW, so with lineW 200 and margin 12 remaining is -12
    // and both reset to 0, which forces a new line.
    if (this.remaining < this.margin) {
      this.remaining = this.endOffset = 0;
    }
  }

  public final String toString() {
    String str = this.lineNumbers[0] + ":" + this.lines[0];
    final int len = this.lines.length;
    for (int i = 1; i < len; i++) {
      str = str + "\n" + this.lineNumbers[i] + ":" + this.lines[i];
    }
    return str + " ";
  }

  /**
   * Starting at row 3 with two lines gives rows 3 and 4; it returns 5 when the last line is full,
   * or 4 so the next block continues on that row.
   */
  final int assignLineNumbers(int lineHeight) {
    this.lineNumbers = new int[this.lines.length];
    final int len = this.lines.length;
    for (int i = 0; i < len; i++) this.lineNumbers[i] = lineHeight++;

    if (this.remaining == 0) {
      return lineHeight;
    }
    return lineHeight - 1;
  }

  String[] lines;
  int color;
  int endOffset;
  int remaining;
  int[] lineNumbers;
  private int margin;

}
