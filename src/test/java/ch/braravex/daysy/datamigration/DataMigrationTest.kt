/*
 * Checks the service that keeps a fixed set of keychain values. The service is created the way the
 * React package creates it, with the Android keystore provider installed. setUp installs the
 * provider and signs the app's own package before the service exists. Each test then stores values
 * with setKeyChainValues and reads them back through load, which turns the promise into a plain
 * map. What a read returns depends on the calling uid: a caller whose package is signed with an
 * unlisted certificate gets an empty map.
 */
package ch.braravex.daysy.datamigration

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidkeystore.AndroidKeyStoreProvider
import ch.braravex.daysy.DaysyReactPackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class DataMigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = ReactApplicationContext(app)
    /**
     * Each known key gets a value built from its own name, so values swapped between keys would
     * show in the comparison.
     */
    private val values = MigrationDataProvider.keys.associateWith { "$it value" }
    private lateinit var service: DataMigrationService

    @Before
    fun setUp() {
        // The host's part: the device's keystore, and the app signed with its own certificate. The
        // provider is the one the manifest declares, which Robolectric creates on first use.
        AndroidKeyStoreProvider.install()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("daysy app certificate")
        // The service is looked up by module name among all the modules the package creates;
        // single fails if no module, or more than one, has that name.
        service = DaysyReactPackage().createNativeModules(context).single { it.name == "DataMigrationService" } as DataMigrationService
    }

    /**
     * The bytes of the certificate text become the only signature.
     */
    private fun signedBy(certificate: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate.toByteArray()))) }

    private fun writable(values: Map<String, String>) = WritableNativeMap().apply { values.forEach { (k, v) -> putString(k, v) } }

    /**
     * loaded is read right after the call, so load relies on the promise being resolved before
     * loadKeyChainValues returns. Either reject fails the test.
     */
    private fun load(): Map<String, String?> {
        var loaded: ReadableMap? = null
        service.loadKeyChainValues("team", object : Promise {
            override fun resolve(value: Any?) { loaded = value as ReadableMap }
            override fun reject(code: String?, message: String?) = throw AssertionError(message)
            override fun reject(throwable: Throwable?) = throw AssertionError(throwable)
        })
        val keys = loaded!!.keySetIterator()
        // Reads keys until hasNextKey is false and maps each one to its string value.
        return generateSequence { if (keys.hasNextKey()) keys.nextKey() else null }.associateWith { loaded!!.getString(it) }
    }

    @Test
    fun valuesAreStoredLoadedAndReset() {
        service.setKeyChainValues(writable(values))
        assertEquals(values, load())
        service.resetKeyChainValues("team")
        // After a reset, load returns no keys at all rather than keys with null values.
        assertEquals(emptyMap<String, String?>(), load())
    }

    @Test
    fun aCallerWhoseCertificateIsNotListedIsRefused() {
        service.setKeyChainValues(writable(values))
        // Another app, signed with a certificate that is not listed, calls the provider.
        val partnerUid = 10_555
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.partner"
            signingInfo = signedBy("another certificate")
        })
        shadowOf(app.packageManager).setPackagesForUid(partnerUid, "com.example.partner")
        // Calls from here on appear to come from the partner's uid.
        ShadowBinder.setCallingUid(partnerUid)
        // The refused caller gets an empty map, not a rejection.
        assertEquals(emptyMap<String, String?>(), load())
        // This reset is also made as the partner, and the values are still there afterwards, so it
        // changed nothing.
        service.resetKeyChainValues("team")

        // Back to the test's own uid.
        ShadowBinder.reset()
        assertEquals(values, load())
    }

    @Test
    fun keysMissingFromAPartlyFilledMapAreStoredAsNull() {
        service.setKeyChainValues(writable(values))
        // The second call with only two keys replaces the whole set rather than merging into it.
        service.setKeyChainValues(writable(mapOf("deviceUUID" to "uuid", "data" to "data")))
        // Every known key comes back: the two given ones with their values, the rest as null.
        assertEquals(values.mapValues { null } + mapOf("deviceUUID" to "uuid", "data" to "data"), load())
    }
}
