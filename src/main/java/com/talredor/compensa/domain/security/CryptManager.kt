/*
 * Encrypts text with AES in CBC mode with PKCS5 padding and Base64-encodes it, and decrypt
 * reverses that. Both directions read the text key from a raw resource on every call and derive
 * the cipher key the same way, so stored ciphertext decrypts only while that resource and the
 * derivation stay unchanged.
 */
package com.talredor.compensa.domain.security

import android.content.Context
import android.util.Base64
import com.talredor.compensa.R
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CryptManager(private val context: Context) {
    fun encrypt(text: String): String {
        val key = readKey()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val keyData = key.toByteArray(charset("UTF-8"))
        val keybytes = ByteArray(16)
        // The key's UTF-8 bytes are cut or zero-filled to exactly 16 bytes: a 20-byte key keeps
        // its first 16, and a 10-byte key leaves bytes 10 to 15 at zero.
        System.arraycopy(keyData, 0, keybytes, 0, if (keyData.size <= 16) keyData.size else 16)
        val keyspec = SecretKeySpec(keybytes, "AES")
        val ivspec = IvParameterSpec(keybytes)
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec)
        // The output has no line breaks and no trailing '=', so decrypt must decode with the same
        // flags.
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(charset("UTF-8"))), Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Returns an empty string on any failure, such as malformed Base64, a different key or bad
     * padding.
     */
    fun decrypt(text: String): String {
        return try {
            val key = readKey()
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val keyData = key.toByteArray(charset("UTF-8"))
            val keybytes = ByteArray(16)
            System.arraycopy(keyData, 0, keybytes, 0, if (keyData.size <= 16) keyData.size else 16)
            val keyspec = SecretKeySpec(keybytes, "AES")
            val ivspec = IvParameterSpec(keybytes)
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec)
            String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP or Base64.NO_PADDING)), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns an empty string if the resource cannot be opened or read.
     */
    private fun readKey(): String {
        var key = ""
        try {
            val input: InputStream = context.resources.openRawResource(R.raw.how_to)
            val size = input.available()
            val buffer = ByteArray(size)
            input.read(buffer)
            key = String(buffer, Charsets.UTF_8)
        } catch (ex: Exception) {
        }
        return key
    }
}
