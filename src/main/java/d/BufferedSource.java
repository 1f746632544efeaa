/*
 * Interface over okio types that extends okio Source and java.nio ReadableByteChannel. An
 * implementation therefore also supplies read(ByteBuffer), isOpen and close alongside the abstract
 * members declared here. Many of these members declare EOFException. Several names are overloaded
 * by parameter type only, and h also differs in return type between its two forms.
 */
package d;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import okio.Buffer;
import okio.ByteString;
import okio.Options;
import okio.Source;

public interface BufferedSource extends Source, ReadableByteChannel {
  public abstract int a(Options options);

  /**
   * Overload choice follows Java rules: a(10) with an int argument resolves to a(long), because
   * int widens to long but not to byte. Calling a((byte) 10) is needed to reach this method.
   */
  public abstract long a(byte b);

  public abstract String a(Charset charset);

  public abstract void a(long byteCount) throws EOFException;

  public abstract void a(Buffer sink, long byteCount) throws EOFException;

  public abstract void a(byte[] sink) throws EOFException;

  public abstract boolean a(long offset, ByteString bytes);

  public abstract long b(ByteString bytes);

  /**
   * Deprecated; c() has the same parameters and return type Buffer.
   */
  @Deprecated
  public abstract Buffer b();

  public abstract boolean b(long byteCount);

  public abstract long c(ByteString bytes);

  public abstract Buffer c();

  public abstract ByteString d(long byteCount) throws EOFException;

  public abstract String f(long byteCount);

  public abstract boolean g();

  public abstract InputStream h();

  public abstract byte[] h(long byteCount) throws EOFException;

  public abstract void i(long byteCount);

  public abstract byte j() throws EOFException;

  public abstract short k() throws EOFException;

  public abstract int l() throws EOFException;

  public abstract long m() throws EOFException;

  public abstract short n() throws EOFException;

  public abstract int o() throws EOFException;

  public abstract long p() throws EOFException;

  public abstract long q() throws EOFException;

  public abstract String t();

  public abstract byte[] u();
}
