// Stand-in for Minecraft's Entity (intermediary class_1297): a position and a yaw in a world; removed once the world
// no longer holds it.
package net.minecraft;

public abstract class class_1297 {
	protected class_1937 world;
	private volatile double x;
	private volatile double y;
	private volatile double z;
	private volatile float yaw;

	protected class_1297(class_1937 world) {
		this.world = world;
	}

	public class_1937 method_37908() {
		return this.world;
	}

	public double method_23317() {
		return this.x;
	}

	public double method_23318() {
		return this.y;
	}

	public double method_23321() {
		return this.z;
	}

	public float method_36454() {
		return this.yaw;
	}

	public void method_5814(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void method_36456(float yaw) {
		this.yaw = yaw;
	}

	/**
	 * Unlike Minecraft's removal reason, this checks world membership.
	 */
	public boolean method_31481() {
		return this.world == null || !this.world.entities.contains(this);
	}
}
