package unnamed;

public final class Label {
	byte kind;
	String text;
	int textWidth;
	int spacing;

	public Label(byte labelType, String text) {
		this.kind = labelType;
		this.text = text;
		if (labelType == 1)
			spacing = this.text.length() * Resource.injureStepWidth;

	}
}
