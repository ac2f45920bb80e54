// Stand-in for Minecraft's Identifier (intermediary class_2960): a namespace and a path, compared by value.
package net.minecraft;

public class class_2960 {
	private final String namespace;
	private final String path;

	/**
	 * No character check; Minecraft rejects invalid ones.
	 */
	public class_2960(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public String method_12836() {
		return this.namespace;
	}

	@Override
	public String toString() {
		return this.namespace + ":" + this.path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2960 id && id.namespace.equals(this.namespace) && id.path.equals(this.path);
	}

	@Override
	public int hashCode() {
		return 31 * this.namespace.hashCode() + this.path.hashCode();
	}
}
