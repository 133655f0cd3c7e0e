/*
 * An output interface that joins an okio Sink with a WritableByteChannel; its write methods return
 * a ByteSink, so calls can be chained.
 */
package unnamed;

import java.nio.channels.WritableByteChannel;

import okio.Buffer;
import okio.ByteString;
import okio.Sink;
import okio.Source;

public interface ByteSink extends Sink, WritableByteChannel {

    long writeAll(Source source);

    Buffer buffer();

    ByteSink writeDecimalLong(long v);

    ByteSink writeUtf8(String string);

    ByteSink write(ByteString byteString);

    @Override
    void flush();

    ByteSink writeHexadecimalUnsignedLong(long v);

    ByteSink emit();

    ByteSink write(byte[] source);

    ByteSink write(byte[] source, int offset, int byteCount);

    ByteSink writeByte(int value);

    ByteSink writeInt(int value);

    ByteSink writeShort(int value);
}
