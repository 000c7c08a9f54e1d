/*
 * Callbacks a widget sends on fire, on confirm and on back.
 */
package unnamed;

/**
 * 事件监听器
 */
public interface Listener {
	public void onFire(UiWidget widget);

	public void onConfirm(UiWidget widget);

	public void onBack(UiWidget widget);
}
