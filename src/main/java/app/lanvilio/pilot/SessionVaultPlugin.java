/*
 * Keeps one string encrypted at rest for the web layer. An AES key in the Android Keystore under a
 * fixed alias is created the first time it is needed and reused afterwards. set encrypts the value
 * with AES-GCM and stores the ciphertext and its IV as Base64 in a private preferences file, or
 * wipes the file when the value is null. get reads both entries back and decrypts them, resolving
 * null when nothing is stored.
 */
package app.lanvilio.pilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "SessionVault")
public class SessionVaultPlugin extends Plugin {
  private static final String ALIAS = "lanvilio-session-v1";

  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // The keystore must be loaded before aliases can be queried; the null argument is how the
    // Android keystore is loaded.
    store.load(null);
    // Reusing an existing key keeps earlier ciphertext decryptable; a new key would make the
    // stored blob unreadable.
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
      new KeyGenParameterSpec.Builder(
        ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    );
    return generator.generateKey();
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences("session-vault", Context.MODE_PRIVATE);
  }

  @PluginMethod()
  public void get(PluginCall call) {
    try {
      String blob = prefs().getString("blob", null);
      JSObject result = new JSObject();
      if (blob == null) {
        result.put("value", JSObject.NULL);
        call.resolve(result);
        return;
      }
      String iv = prefs().getString("iv", null);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The IV must be the one saved by the same set call; the 128-bit GCM tag makes doFinal throw
      // if the blob, IV or key do not match, which ends in the rejection below.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
      byte[] plain = cipher.doFinal(Base64.decode(blob, Base64.NO_WRAP));
      result.put("value", new String(plain, StandardCharsets.UTF_8));
      call.resolve(result);
    } catch (Exception exception) {
      // The rejection carries only a message and no error code.
      call.reject("Не удалось открыть защищённый вход. Данные смет сохранены.");
    }
  }

  @PluginMethod()
  public void set(PluginCall call) {
    try {
      String value = call.getString("value");
      SharedPreferences.Editor editor = prefs().edit();
      if (value == null) {
        // Clearing removes both blob and iv together, so get then sees no blob and resolves null.
        editor.clear();
      } else {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one; it is read with getIV after encryption and
        // stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        editor
          .putString("blob", Base64.encodeToString(encrypted, Base64.NO_WRAP))
          .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
      }
      // commit writes synchronously and returns false on failure; that is turned into an exception
      // so the call is rejected instead of resolved.
      if (!editor.commit()) throw new Exception();
      call.resolve();
    } catch (Exception exception) {
      call.reject("Не удалось сохранить защищённый вход.");
    }
  }
}
