// Stand-in for Minecraft's WorldRenderer (intermediary class_761): world events 1010 (a jukebox starts: play the
// disc's record sound and show it) and 1011 (it stops: stop the sound at that position).
package net.minecraft;

public class class_761 {
	public void method_8567(int eventId, class_2338 pos, int data) {
		class_310 client = class_310.method_1551();
		if (eventId == 1010) {
			client.method_1483().stopAt(pos);
			if (class_7923.field_41178.method_10200(data) instanceof class_1813 disc) {
				client.method_1483().play(disc.method_8009(), class_3419.field_15247, pos);
				client.field_1705.method_1732(disc.method_8011());
			}
		} else if (eventId == 1011) {
			client.method_1483().stopAt(pos);
		}
	}
}
