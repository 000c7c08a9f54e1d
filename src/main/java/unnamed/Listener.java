package unnamed;

/**
 * 事件监听器
 */
public interface Listener {
	public void onEnter(UiWidget spritePtr);

	public void onExit(UiWidget spritePtr);

	public void onUpdate(UiWidget spritePtr);
}
