package unnamed;

import java.nio.channels.WritableByteChannel;

import okio.ByteString;

/**
 * Raw sink that is also an NIO WritableByteChannel. The write methods return a ByteSink so calls
 * can be chained.
 */
public interface ByteSink extends RawSink, WritableByteChannel {

    long writeAll(RawSource source);

    SinkBuffer buffer();

    ByteSink writeDecimalLong(long v);

    ByteSink writeUtf8(String string);

    ByteSink writeByteString(ByteString byteString);

    @Override
    void flush();

    ByteSink writeHexLong(long v);

    ByteSink emit();

    ByteSink write(byte[] bArr);

    ByteSink write(byte[] bArr, int offset, int byteCount);

    ByteSink writeByte(int value);

    ByteSink writeInt(int value);

    ByteSink writeShort(int value);
}
