// Stand-in for the "AndroidKeyStore" JCA provider that Android installs in every app process and
// Robolectric lacks (see README): an in-memory KeyStore and an AES KeyGenerator that keeps each key
// it makes under its KeyGenParameterSpec's alias, just what androidx.security's MasterKey and
// EncryptedSharedPreferences (through Tink) use. The keys are plain AES keys, which the JVM's own
// ciphers take, and they last as long as the process.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";
    /**
     * Keys live only in this static map and are lost with the process, unlike Android's keystore,
     * which keeps them.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1", "In-memory stand-in for Android's keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Installs the provider, as Android does when the app's process starts. */
    public static void install() {
        // A provider left by another class loader (another Robolectric sandbox) is replaced.
        if (Security.getProvider(NAME) instanceof AndroidKeyStoreProvider) return;
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private final SecureRandom random = new SecureRandom();
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom ignored) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom ignored) throws InvalidParameterException {
            throw new InvalidParameterException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom ignored) throws InvalidParameterException {
            throw new InvalidParameterException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            // The spec's purposes, modes and paddings are ignored here, and the key's bytes stay
            // readable; Android enforces them and gives no encoded form.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    /** The store holds the keys that the generator made; of the rest, nothing here is used. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }

        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        @Override public void engineDeleteEntry(String alias) { throw unused(); }

        @Override public Enumeration<String> engineAliases() { throw unused(); }

        @Override public int engineSize() { throw unused(); }

        @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }

        @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }

        @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }

        @Override public Certificate engineGetCertificate(String alias) { throw unused(); }

        @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }

        @Override public Date engineGetCreationDate(String alias) { throw unused(); }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unused(); }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unused(); }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unused(); }

        @Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }

        private static UnsupportedOperationException unused() {
            return new UnsupportedOperationException("not part of this stand-in");
        }
    }
}
