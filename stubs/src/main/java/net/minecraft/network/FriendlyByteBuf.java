// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with the game's varint, identifier and array encodings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.resources.Identifier;

/**
 * Wraps a ByteBuf rather than extending it like the game's buffer, so only the methods shown
 * exist.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf() {
        this(Unpooled.buffer());
    }

    /** The bytes written and not yet read. */
    public byte[] readableArray() {
        byte[] bytes = new byte[source.readableBytes()];
        source.getBytes(source.readerIndex(), bytes);
        return bytes;
    }

    public boolean isReadable() {
        return source.isReadable();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new DecoderException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        checkReadable(1);
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        checkReadable(1);
        return source.readByte();
    }

    public short readUnsignedByte() {
        checkReadable(1);
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        checkReadable(8);
        return source.readLong();
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(source.readableBytes());
    }

    /** Refuses a length over {@code maxLength} before it allocates anything. */
    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        checkReadable(length);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (text.length() > MAX_STRING_LENGTH) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        return writeByteArray(bytes);
    }

    public String readUtf() {
        // Only the encoded length is capped; the game also rejects a string that decodes to over
        // 32767 characters.
        return new String(readByteArray(MAX_STRING_LENGTH * 3), StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        String text = readUtf();
        Identifier id = Identifier.tryParse(text);
        // A bad identifier gives DecoderException here; the game's parse throws its own identifier
        // exception.
        if (id == null) {
            throw new DecoderException("Bad identifier: " + text);
        }
        return id;
    }

    /**
     * Short reads fail with DecoderException here; the game's buffer leaves them to netty's
     * IndexOutOfBoundsException.
     */
    private void checkReadable(int count) {
        if (source.readableBytes() < count) {
            throw new DecoderException("Not enough bytes: wanted " + count + ", have " + source.readableBytes());
        }
    }
}
