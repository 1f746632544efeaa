/*
 * Exposes three React Native methods that write, read and delete a fixed set of string values
 * through the migration content provider, at the URI from MigrationDataProvider.getUri. Each call
 * goes through the content resolver, so the provider's own caller check applies. Failures are
 * logged, not raised: the write and delete calls return nothing, and the read call resolves its
 * promise even when it fails.
 */
package ch.braravex.daysy.datamigration

import android.content.ContentValues
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import timber.log.Timber

class DataMigrationService(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    @ReactMethod
    fun setKeyChainValues(values: ReadableMap) {
        try {
            val uri = MigrationDataProvider.getUri(reactContext)
            Timber.d("setKeyChainValues, uri=" + uri)
            val contentValues = ContentValues()
            // Collects only the keys listed by MigrationDataProvider; if reading one key throws,
            // it is logged and the remaining keys are still put.
            for (key in MigrationDataProvider.keys) {
                try {
                    val value = values.getString(key)
                    Timber.d("storing $key")
                    contentValues.put(key, value)
                } catch (e: Exception) {
                    Timber.e(e, "Could not store key value %s", key)
                }
            }
            reactContext.contentResolver.insert(uri, contentValues)
        } catch (e: Exception) {
            Timber.e(e, "Could not store keychain values")
        }
    }

    @ReactMethod
    fun loadKeyChainValues(teamID: String, promise: Promise) {
        val result = WritableNativeMap()
        try {
            val uri = MigrationDataProvider.getUri(reactContext)
            Timber.d("loadKeyChainValues, uri=" + uri)
            val cursor = reactContext.contentResolver.query(uri, null, null, null, null)
            // An empty cursor means the provider holds no stored row, and the promise then
            // resolves with an empty map.
            if (cursor == null || cursor.count == 0) {
                Timber.d("no migration data available, cursor count: " + cursor?.count)
                cursor?.close()
            } else {
                // The provider returns at most one row, so only the first is read.
                cursor.moveToFirst()
                for (key in MigrationDataProvider.keys) {
                    try {
                        // A column that is missing or unreadable throws here, and that key is
                        // simply left out of the result.
                        val value = cursor.getString(cursor.getColumnIndex(key))
                        Timber.d("loading $key")
                        result.putString(key, value)
                    } catch (e: Exception) {
                        Timber.e(e, "Could not load keychain value %s", key)
                    }
                }
                cursor.close()
            }
            promise.resolve(result)
        } catch (e: Exception) {
            Timber.e(e, "Could not load keychain values")
            // The promise is resolved, never rejected, so JavaScript receives whatever keys were
            // read before the failure.
            promise.resolve(result)
        }
    }

    @ReactMethod
    fun resetKeyChainValues(teamID: String) {
        try {
            val uri = MigrationDataProvider.getUri(reactContext)
            Timber.d("resetKeyChainValues, uri=" + uri)
            // The provider clears every stored value whatever the selection arguments.
            reactContext.contentResolver.delete(uri, null, null)
        } catch (e: Exception) {
            Timber.e(e, "Could not reset keychain values")
        }
    }

    /**
     * JavaScript finds the module under this name.
     */
    override fun getName(): String {
        return REACT_CLASS
    }

    companion object {
        private const val REACT_CLASS = "DataMigrationService"
    }

}
