/*
 * Joins okio's Sink with Java's WritableByteChannel into one interface whose methods carry no
 * bodies here; each implementation supplies them.
 */
package d;

import java.io.OutputStream;
import okio.Buffer;
import okio.ByteString;
import okio.Sink;
import okio.Source;
import java.nio.channels.WritableByteChannel;

/**
 * Also a WritableByteChannel; methods returning BufferedSink let calls be chained.
 */
public interface BufferedSink extends Sink, WritableByteChannel {
  long a(Source source);

  Buffer b();

  BufferedSink b(String string);

  BufferedSink b(String string, int beginIndex, int endIndex);

  BufferedSink c(byte[] source);

  BufferedSink c(byte[] source, int offset, int byteCount);

  BufferedSink d(ByteString byteString);

  OutputStream d();

  BufferedSink f();

  /**
   * Redeclared without a throws clause, so code calling flush through this type needn't catch the
   * IOException that Flushable's flush declares.
   */
  @Override void flush();

  BufferedSink g(int value);

  BufferedSink h(int value);

  BufferedSink i(int value);

  BufferedSink m(long value);

  BufferedSink n(long value);

  BufferedSink y();
}
