package d;

import java.io.OutputStream;
import okio.Buffer;
import okio.ByteString;
import okio.Sink;
import okio.Source;
import java.nio.channels.WritableByteChannel;

/**
 * Also a WritableByteChannel; methods returning d_2 let calls be chained.
 */
public interface d_2 extends Sink, WritableByteChannel {
  long a(Source source);

  Buffer b();

  d_2 b(String string);

  d_2 b(String string, int beginIndex, int endIndex);

  d_2 c(byte[] source);

  d_2 c(byte[] source, int offset, int byteCount);

  d_2 d(ByteString byteString);

  OutputStream d();

  d_2 f();

  @Override void flush();

  d_2 g(int value);

  d_2 h(int value);

  d_2 i(int value);

  d_2 m(long value);

  d_2 n(long value);

  d_2 y();
}
