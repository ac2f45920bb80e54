// Stand-in for Minecraft's ClientWorld (intermediary class_638): world events go to the WorldRenderer.
package net.minecraft;

public class class_638 extends class_1937 {
	public class_638(class_1937 serverWorld) {
		super(true, serverWorld);
	}

	@Override
	public void method_20290(int eventId, class_2338 pos, int data) {
		class_310.method_1551().field_1769.method_8567(eventId, pos, data);
	}
}
