// Stand-in for Minecraft's InGameHud (intermediary class_329): the chat and the "Now Playing" overlay, printed
// as they arrive.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_329 {
	public final List<class_2561> chat = new CopyOnWriteArrayList<>();
	public volatile String recordPlayingOverlay;

	public void method_1732(class_2561 description) {
		this.recordPlayingOverlay = "Now Playing: " + description.getString();
		System.out.println("[HUD] " + this.recordPlayingOverlay);
	}

	public void addMessage(class_2561 message, boolean overlay) {
		class_124 color = message.method_10866().method_10973();
		if (!overlay) {
			this.chat.add(message);
		}
		System.out.println("[" + (overlay ? "Overlay" : "Chat") + (color == null ? "" : " " + color) + "] " + message.getString());
	}
}
