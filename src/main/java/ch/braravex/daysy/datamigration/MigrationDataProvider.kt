/*
 * Stores six string values in encrypted shared preferences and serves them as a content provider
 * to callers whose signing certificates match an allowed list. onCreate opens the store and loads
 * the allowed SHA-256 fingerprints from resources. Query, insert and delete each run
 * checkCallerPermission first, which maps the calling uid to a package and compares the
 * fingerprints of its certificates, taking the legacy or the signing-info path by API level. Data
 * comes back as a single-row cursor whose columns follow keys, and update changes nothing.
 */
package ch.braravex.daysy.datamigration

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import ch.braravex.daysy.R
import java.security.MessageDigest
import timber.log.Timber

class MigrationDataProvider : ContentProvider() {

    /**
     * Both fields are set in onCreate and used by every check and data operation after it.
     */
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var allowedFingerprints: List<String>

    override fun onCreate(): Boolean {
        sharedPrefs = openEncryptedPreferences(context!!)
        // Entries are compared as whole strings with the output of fingerprint, so they must use
        // the same lowercase, colon-separated hex form.
        allowedFingerprints = context!!.resources.getStringArray(R.array.data_migration_allowed_fingerprints).toList()
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        checkCallerPermission()
        val cursor = MatrixCursor(keys)
        // Stored data counts as present only if the first key exists; otherwise the cursor has
        // columns but no rows.
        if (sharedPrefs.contains(keys.first())) {
            val row = cursor.newRow()
            for (key in keys) {
                // Keys that were never stored yield null cells.
                row.add(key, sharedPrefs.getString(key, null))
            }
        }
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        checkCallerPermission()
        // Null values throw IllegalArgumentException; a key absent from values writes null, which
        // removes that key from the preferences.
        values?.apply {
            val editor = sharedPrefs.edit()
            for (key in keys) {
                editor.putString(key, getAsString(key))
            }
            // apply updates the in-memory values at once and writes to disk in the background.
            editor.apply()
            return uri
        } ?: throw IllegalArgumentException("values must be provided")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        checkCallerPermission()
        // Clears every key and reports 1 whatever was stored.
        sharedPrefs.edit().clear().apply()
        return 1
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    companion object {

        /**
         * This order sets the cursor column order, and the first entry is the marker for whether
         * anything is stored.
         */
        val keys = arrayOf("email", "devicePrivateKey", "serverPublicKey", "deviceType", "deviceUUID", "data")

        fun getUri(context: Context): Uri {
            // The URI carries only the authority; the operations here ignore any path.
            return Uri.parse("content://" + getAuthority(context))
        }

        fun getAuthority(context: Context): String {
            return context.getString(R.string.data_migration_provider_authority)
        }

    }

    private fun openEncryptedPreferences(context: Context): SharedPreferences {
        // An AES256_GCM master key under the alias androidx security uses by default, held in the
        // Android Keystore.
        val masterKey = MasterKey.Builder(context, "_androidx_security_master_key_").setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // Preference names are encrypted deterministically with AES256-SIV so lookups by name
        // work, while values use AES256-GCM.
        return EncryptedSharedPreferences.create(context, "datamigration_shared_prefs", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    private fun checkCallerPermission() {
        // Identity of the process that made the current binder call; inside the app's own process
        // it is the app's own uid.
        val uid = Binder.getCallingUid()
        val pid = Binder.getCallingPid()
        // A uid can map to several packages; only the first one is checked.
        val packageName = context!!.packageManager.getPackagesForUid(uid)?.firstOrNull()
                ?: throw RuntimeException("No package found for uid $uid")
        Timber.d("Checking permission for package $packageName (uid=$uid, pid=$pid)")
        val allowed = isCallerAllowed(packageName)
        Timber.d(if (allowed) "Access granted" else "Access denied")
        if (!allowed) throw SecurityException("Access not granted to package $packageName")
    }

    private fun isCallerAllowed(packageName: String): Boolean {
        // API 28 and later read signingInfo; older versions use the signatures array.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) checkLegacySignatures(packageName) else checkSigningInfo(packageName)
    }

    private fun checkLegacySignatures(packageName: String): Boolean {
        return try {
            val info = context!!.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            // A package with no signatures is not allowed.
            if (info.signatures.isNullOrEmpty()) {
                return false
            }
            // every signature of the calling app has to be allowed
            info.signatures.forEach {
                val fingerprint = fingerprint(it)
                Timber.d("Fingerprint of calling app: $fingerprint")
                if (!allowedFingerprints.contains(fingerprint)) return false
            }
            true
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that cannot be found is denied.
            false
        }
    }

    private fun checkSigningInfo(packageName: String): Boolean {
        return try {
            val info = context!!.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo.apply {
                // With several signers, one allowed certificate among them is enough, unlike the
                // legacy path, which requires all of them.
                if (hasMultipleSigners()) {
                    apkContentsSigners.forEach {
                        val fingerprint = fingerprint(it)
                        Timber.d("Fingerprint of calling app: $fingerprint")
                        if (allowedFingerprints.contains(fingerprint)) return true
                    }
                }
                else {
                    // With one signer, the certificate history is checked, so any allowed
                    // certificate in that history grants access.
                    signingCertificateHistory.forEach {
                        val fingerprint = fingerprint(it)
                        Timber.d("Fingerprint of calling app: $fingerprint")
                        if (allowedFingerprints.contains(fingerprint)) return true
                    }
                }
            }
            // Reached only when no certificate matched.
            false
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Returns the SHA-256 digest of the certificate bytes as lowercase hex pairs joined by colons:
     * 32 pairs, 95 characters in all.
     */
    fun fingerprint(signature: Signature): String {
        val digester = MessageDigest.getInstance("SHA-256")
        digester.update(signature.toByteArray())
        val digest = digester.digest()

        // Convert to hex string
        val fingerprint = StringBuilder()
        for (i in digest.indices) {
            if (i != 0) fingerprint.append(":")

            // Masks the signed byte to 0 to 255, so -1 becomes 255 and prints as ff.
            val b = digest[i].toInt() and 0xff
            var hex = Integer.toHexString(b)
            // Pads single digits: 10 gives a, which is written as 0a.
            if (hex.length == 1) fingerprint.append("0")

            fingerprint.append(hex)
        }

        return fingerprint.toString()
    }


}
