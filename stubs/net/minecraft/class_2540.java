// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): writes and reads bytes, big-endian ints and
// longs, VarInts, VarInt-prefixed UTF-8 strings with their max length checked, block positions as longs, enum
// ordinals and VarInt-prefixed byte arrays.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class class_2540 {
	private byte[] data;
	private int writerIndex;
	private int readerIndex;

	public class_2540() {
		this.data = new byte[64];
	}

	public class_2540(byte[] bytes) {
		this.data = bytes.clone();
		this.writerIndex = bytes.length;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(this.data, this.writerIndex);
	}

	public int readableBytes() {
		return this.writerIndex - this.readerIndex;
	}

	public class_2540 writeBytes(byte[] bytes) {
		if (this.writerIndex + bytes.length > this.data.length) {
			this.data = Arrays.copyOf(this.data, Math.max(this.data.length * 2, this.writerIndex + bytes.length));
		}
		System.arraycopy(bytes, 0, this.data, this.writerIndex, bytes.length);
		this.writerIndex += bytes.length;
		return this;
	}

	/**
	 * Returns a byte array here, where Netty's readBytes(int) returns a ByteBuf; both throw
	 * IndexOutOfBoundsException past the readable bytes.
	 */
	public byte[] readBytes(int length) {
		if (length < 0 || length > this.readableBytes()) {
			throw new IndexOutOfBoundsException("reading " + length + " bytes with " + this.readableBytes() + " readable");
		}
		byte[] bytes = Arrays.copyOfRange(this.data, this.readerIndex, this.readerIndex + length);
		this.readerIndex += length;
		return bytes;
	}

	public class_2540 writeByte(int value) {
		return this.writeBytes(new byte[] {(byte) value});
	}

	public byte readByte() {
		return this.readBytes(1)[0];
	}

	public class_2540 writeInt(int value) {
		return this.writeBytes(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
	}

	public int readInt() {
		byte[] bytes = this.readBytes(4);
		return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
	}

	public class_2540 writeLong(long value) {
		return this.writeInt((int) (value >>> 32)).writeInt((int) value);
	}

	public long readLong() {
		return (long) this.readInt() << 32 | this.readInt() & 0xFFFFFFFFL;
	}

	public class_2540 method_10804(int value) {
		while ((value & ~0x7F) != 0) {
			this.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		return this.writeByte(value);
	}

	public int method_10816() {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			byte next = this.readByte();
			value |= (next & 0x7F) << shift;
			if ((next & 0x80) == 0) {
				return value;
			}
		}
		throw new IllegalStateException("VarInt too big");
	}

	/**
	 * Throws IllegalArgumentException and checks only characters; Minecraft throws
	 * EncoderException and also caps the UTF-8 bytes at three per character allowed.
	 */
	public class_2540 method_10788(String string, int maxLength) {
		if (string.length() > maxLength) {
			throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
		}
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		return this.method_10804(bytes.length).writeBytes(bytes);
	}

	/**
	 * Length checks throw IllegalStateException here, not Minecraft's DecoderException.
	 */
	public String method_10800(int maxLength) {
		int length = this.method_10816();
		if (length > maxLength * 3) {
			throw new IllegalStateException("The received encoded string is " + length + " bytes, more than " + maxLength * 3);
		}
		String string = new String(this.readBytes(length), StandardCharsets.UTF_8);
		if (string.length() > maxLength) {
			throw new IllegalStateException("The received string is " + string.length() + " characters, more than " + maxLength);
		}
		return string;
	}

	public class_2540 method_10807(class_2338 pos) {
		return this.writeLong(pos.method_10063());
	}

	public class_2338 method_10811() {
		return class_2338.method_10092(this.readLong());
	}

	public class_2540 method_10817(Enum<?> value) {
		return this.method_10804(value.ordinal());
	}

	public <T extends Enum<T>> T method_10818(Class<T> type) {
		return type.getEnumConstants()[this.method_10816()];
	}

	public class_2540 method_10813(byte[] bytes) {
		return this.method_10804(bytes.length).writeBytes(bytes);
	}

	/**
	 * An overlong length throws IndexOutOfBoundsException here; Minecraft throws DecoderException.
	 */
	public byte[] method_10795() {
		return this.readBytes(this.method_10816());
	}
}
