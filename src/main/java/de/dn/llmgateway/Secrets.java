package de.dn.llmgateway;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provider-Schlüssel werden mit AES-GCM verschlüsselt abgelegt, Client-Schlüssel nur als Hash.
 * Der AES-Schlüssel kommt aus der Einstellung oder aus einer Datei neben der SQLite-Datei, die
 * beim ersten Start angelegt wird.
 */
public final class Secrets {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final int NONCE = 12;

  private final SecretKeySpec key;

  /**
   * configured: a Base64 key of 16, 24 or 32 bytes, or null/blank; then keyFile is read, or
   * created with a new random key.
   */
  public Secrets(String configured, Path keyFile) throws IOException {
    String text = configured;
    if (text == null || text.isBlank()) {
      if (!Files.exists(keyFile)) {
        byte[] fresh = new byte[32];
        RANDOM.nextBytes(fresh);
        Files.writeString(keyFile, Base64.getEncoder().encodeToString(fresh));
        keyFile.toFile().setReadable(false, false);
        keyFile.toFile().setReadable(true, true);
      }
      text = Files.readString(keyFile);
    }
    key = new SecretKeySpec(Base64.getDecoder().decode(text.trim()), "AES");
  }

  /** Base64 of nonce and ciphertext with its tag. */
  public String encrypt(String plain) {
    try {
      byte[] nonce = new byte[NONCE];
      RANDOM.nextBytes(nonce);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
      byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(
          ByteBuffer.allocate(NONCE + sealed.length).put(nonce).put(sealed).array());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Verschlüsseln fehlgeschlagen: " + e.getMessage(), e);
    }
  }

  /** Fails with IllegalStateException when the value was sealed under another key or altered. */
  public String decrypt(String sealed) {
    try {
      byte[] all = Base64.getDecoder().decode(sealed);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, NONCE));
      return new String(cipher.doFinal(all, NONCE, all.length - NONCE), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IllegalStateException("Provider-Schlüssel nicht entschlüsselbar: " + e.getMessage(), e);
    }
  }

  /** SHA-256 des Tokens, hexadezimal. */
  public static String hash(String token) {
    try {
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public record NewKey(String token, String hash, String prefix) {}

  /** A new client token: "sk-" and 32 random bytes, its hash and the prefix shown in lists. */
  public static NewKey newClientKey() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    String token = "sk-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    return new NewKey(token, hash(token), token.substring(0, 10));
  }
}
