/*
 * Callback that receives a popup element to be shown.
 */
package unnamed;

import components.PopupElement;

public interface PopupListener
{
	void show(PopupElement popup);
}
