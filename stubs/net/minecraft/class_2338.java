// Stand-in for Minecraft's BlockPos (intermediary class_2338): packs to a long as 26 bits x, 26 bits z, 12 bits y.
package net.minecraft;

public class class_2338 {
	private final int x;
	private final int y;
	private final int z;

	public class_2338(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int method_10263() {
		return this.x;
	}

	public int method_10264() {
		return this.y;
	}

	public int method_10260() {
		return this.z;
	}

	public long method_10063() {
		return ((long) this.x & 0x3FFFFFFL) << 38 | ((long) this.z & 0x3FFFFFFL) << 12 | ((long) this.y & 0xFFFL);
	}

	public static class_2338 method_10092(long packed) {
		return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
	}

	/**
	 * Equal packed longs mean equal here, so y 0 and y 4096 match; Minecraft compares each
	 * coordinate.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof class_2338 pos && pos.method_10063() == this.method_10063();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.method_10063());
	}

	@Override
	public String toString() {
		return "BlockPos{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
	}
}
