/*
 * Holds a label's kind and text; kind 1 also gets a pixel width.
 */
package unnamed;

public final class Label {
	byte kind;
	String text;
	int textWidth;
	int extent;

	public Label(byte labelType, String text) {
		this.kind = labelType;
		this.text = text;
		if (labelType == 1)
			textWidth = this.text.length() * Resource.injureStepWidth;

	}
}
