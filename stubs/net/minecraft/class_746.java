// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): shares the server player's inventory and
// screen handler (the stand-in for Minecraft's inventory sync); its messages go to the HUD.
package net.minecraft;

public class class_746 extends class_1657 {
	public class_746(class_638 world, class_3222 serverPlayer) {
		super(world, serverPlayer.method_5667(), serverPlayer.method_5477().getString(), serverPlayer.method_31548(), serverPlayer.field_7512);
		this.method_5814(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321());
		this.method_36456(serverPlayer.method_36454());
	}

	@Override
	public void method_7353(class_2561 message, boolean overlay) {
		class_310.method_1551().field_1705.addMessage(message, overlay);
	}
}
