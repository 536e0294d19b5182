/*
 * Groups stateless Android helpers: opening a URL in another app, downloading to a file, keeping a
 * password encrypted under an Android Keystore key, reading the advertising id, locale language
 * and carrier, checking and requesting runtime permissions, turning a style bit mask into tag
 * strings, and reading an asset as text. Most helpers catch their own exceptions and report
 * failure as false, null or an empty string instead of throwing. The shared state is
 * advertisingId, cached by getAdvertisingId, and the Keystore key behind passwordKey, which
 * encryptPassword and decryptPassword both use, so a stored value opens only while that key
 * exists.
 */
package app.api

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.fenlatra.spick.R
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AppUtils2 {
    /**
     * Empty means not fetched yet or the last fetch failed, so getAdvertisingId tries again on its
     * next call.
     */
    var advertisingId = ""

    /**
     * Returns true once an ACTION_VIEW activity was started and false only when no activity
     * handles the URI; other exceptions propagate. Pass newTask = true when context is not an
     * Activity, because Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from outside
     * one.
     */
    fun openUrl(context: Context, url: String, newTask: Boolean = false): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
                if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Blocking, so it must run off the main thread. Returns false for any status other than 200 or
     * for any exception; a failure during the copy leaves whatever was already written in file.
     */
    fun downloadFile(url: String, file: File): Boolean {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(url).openConnection() as HttpURLConnection)
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false

            // FileOutputStream creates or truncates the file, and both use blocks close their
            // streams even when the copy throws.
            FileOutputStream(file).use { outputStream ->
                connection.inputStream.use { inputStream ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = inputStream.read(buffer)
                        // read returns -1 at end of stream, which ends the loop.
                        if (read <= 0) break
                        outputStream.write(buffer, 0, read)
                    }
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * The password that the silent re-login on 401 sends is kept in the preferences only in this
     * form: AES-GCM under a key that never leaves the Android Keystore, the IV before the
     * ciphertext, in Base64. Null where the Keystore has no AES key (below API 23) or fails; the
     * password is then not kept.
     */
    fun encryptPassword(pw: String): String? {
        // Keystore-backed AES keys need API 23, so older devices get no stored form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey())
            // Initialising GCM without an IV makes the cipher pick a fresh random 12-byte IV on
            // every call, and doFinal appends a 16-byte tag. An 8-byte password gives 12 + 8 + 16
            // = 36 bytes, which is 48 Base64 characters.
            Base64.encodeToString(cipher.iv + cipher.doFinal(pw.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** The password kept by encryptPassword; null for null or for a value it cannot open. */
    fun decryptPassword(stored: String?): String? {
        if (stored == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        return try {
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV that encryptPassword prepended; the 128-bit tag length
            // matches the tag that encryption appended.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), GCMParameterSpec(128, bytes, 0, 12))
            // The remaining bytes are ciphertext plus tag. A wrong key, altered bytes or input
            // shorter than 12 bytes throws, which becomes null.
            String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the AES key under alias "password", generating it on first use; the key material
     * stays inside the Keystore.
     */
    private fun passwordKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // AndroidKeyStore must be loaded before getKey can be called.
        keyStore.load(null)
        (keyStore.getKey("password", null) as SecretKey?)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key is limited to GCM without padding, matching the "AES/GCM/NoPadding"
        // transformation used above. A Keystore key like this only encrypts with an IV it picks
        // itself, which is why encryptPassword passes no IV.
        generator.init(KeyGenParameterSpec.Builder("password", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build())
        return generator.generateKey()
    }

    /**
     * getAdvertisingIdInfo blocks and cannot run on the main thread. Any failure, including a null
     * id hitting !!, is swallowed, the cache stays empty and "" is returned.
     */
    fun getAdvertisingId(context: Context): String {
        if (advertisingId.isEmpty()) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                advertisingId = adInfo.id!!
            } catch (e: Exception) {
            }
        }
        return advertisingId
    }

    fun getLanguage(context: Context): String? {
        val resources = context.applicationContext.resources
        val config = resources.configuration
        // From API 24 the first entry of the locale list is used; the method returns null only
        // when that list is empty.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (config.locales.size() > 0) config.locales[0]; else return null
        } else {
            config.locale
        }
        return locale.language
    }

    // Maps the network operator name to a short carrier code
    fun getCarrier(context: Context): String {
        var result = ""
        try {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Lowercased and stripped of spaces before matching, so "Ab Sk" becomes "absk" and
            // maps to "sk". Branches are tried in order and the first match wins. If the service
            // lookup throws, the result stays "".
            val carrier = manager.networkOperatorName.lowercase(Locale.getDefault()).replace(" ", "")
            result = when {
                carrier.contains("sk", ignoreCase = true) -> {
                    "sk"
                }
                carrier.contains("olleh", ignoreCase = true) || carrier.contains("kt", ignoreCase = true) -> {
                    "kt"
                }
                carrier.contains("lg", ignoreCase = true) -> {
                    "lg"
                }
                else -> {
                    "etc"
                }
            }
        } catch (ignored: Exception) {
        }
        return result
    }

    fun requestPermissions(fragment: Fragment, permissions: Array<String>, requestCode: Int) {
        // Only permissions not yet granted are requested. When all are granted nothing is
        // requested, so no permission result callback follows. requireContext throws if the
        // fragment is not attached.
        val deniedPermissions = mutableListOf<String>()
        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission)
            }
        }
        if (deniedPermissions.isNotEmpty()) {
            fragment.requestPermissions(deniedPermissions.toTypedArray(), requestCode)
        }
    }

    /**
     * True for an empty array; false at the first permission not granted.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    // Each set bit of styleFlags adds one "#"-prefixed style tag
    fun getStyles(context: Context, styleFlags: Int): ArrayList<String> {
        // Tags follow bit order from bit 0. For example styleFlags = 5 (bits 0 and 2) gives the
        // dandy tag, then the luxury tag; bits above 1048576 are ignored.
        val result = ArrayList<String>()
        if ((styleFlags and 1) > 0) result.add("#${context.getString(R.string.dandy)}")
        if ((styleFlags and 2) > 0) result.add("#${context.getString(R.string.lovely)}")
        if ((styleFlags and 4) > 0) result.add("#${context.getString(R.string.luxury)}")
        if ((styleFlags and 8) > 0) result.add("#${context.getString(R.string.romantic)}")
        if ((styleFlags and 16) > 0) result.add("#${context.getString(R.string.modern)}")
        if ((styleFlags and 32) > 0) result.add("#${context.getString(R.string.missy)}")
        if ((styleFlags and 64) > 0) result.add("#${context.getString(R.string.basic)}")
        if ((styleFlags and 128) > 0) result.add("#${context.getString(R.string.vintage)}")
        if ((styleFlags and 256) > 0) result.add("#${context.getString(R.string.sexy)}")
        if ((styleFlags and 512) > 0) result.add("#${context.getString(R.string.street)}")
        if ((styleFlags and 1024) > 0) result.add("#${context.getString(R.string.sporty)}")
        if ((styleFlags and 2048) > 0) result.add("#${context.getString(R.string.chic)}")
        if ((styleFlags and 4096) > 0) result.add("#${context.getString(R.string.simple)}")
        if ((styleFlags and 8192) > 0) result.add("#${context.getString(R.string.office)}")
        if ((styleFlags and 16384) > 0) result.add("#${context.getString(R.string.unique)}")
        if ((styleFlags and 32768) > 0) result.add("#${context.getString(R.string.casual)}")
        if ((styleFlags and 65536) > 0) result.add("#${context.getString(R.string.classic)}")
        if ((styleFlags and 131072) > 0) result.add("#${context.getString(R.string.peminine)}")
        if ((styleFlags and 262144) > 0) result.add("#${context.getString(R.string.big_size)}")
        if ((styleFlags and 524288) > 0) result.add("#${context.getString(R.string.pregnant_clothing)}")
        if ((styleFlags and 1048576) > 0) result.add("#${context.getString(R.string.suit)}")
        return result
    }

    /**
     * Reads the whole asset as UTF-8 text, or returns null when it cannot be opened or read; use
     * closes the reader and its stream.
     */
    fun readAsset(context: Context, name: String): String? {
        return try {
            val inputStream = context.resources.assets.open(name)
            val reader: BufferedReader = inputStream.bufferedReader(Charsets.UTF_8)
            reader.use { it.readText() }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
