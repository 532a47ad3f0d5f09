/*
 * Tests the move from the plain preferences file to the encrypted store under Robolectric. It does
 * this by registering an in-memory JCA provider under the name AndroidKeyStore, so that key
 * generation and key lookup both succeed. MemoryAesKeyGenerator takes the alias from the
 * KeyGenParameterSpec and puts each random AES key it makes into MemoryKeyStore's static map,
 * where KeyStore lookups find it. The test writes legacy values and drops FieldPrefs' cached
 * instance. It then reads the values back through the bridge and FieldPrefs and checks that the
 * legacy file ends up empty.
 */
package ru.zalnevia.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** An update from the plain prefs to the encrypted store, on a device whose keystore works. */
public class FieldPrefsUpgradeTest extends FieldTestBase {

  /** The test's keystore: AES keys in memory under the names the app's key generator gives them. */
  public static final class MemoryKeyStore extends KeyStoreSpi {
    /**
     * Static because the JCA creates keystore and generator instances separately; the map is what
     * links them.
     */
    static final Map<String, Key> keys = new HashMap<>();
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    /**
     * The store holds only secret keys, so there are no certificates.
     */
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return new Date(); }
    /**
     * The password and certificate chain are ignored; only the key is kept under the alias.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
    /**
     * Raw-byte keys and certificate entries are not supported and throw if the code under test
     * asks for them.
     */
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * Nothing is persisted, and load is a no-op, so the KeyStore.load(null) call needed before
     * first use succeeds.
     */
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  public static final class MemoryAesKeyGenerator extends KeyGeneratorSpi {
    private String alias;
    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(int keySize, SecureRandom random) {}
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      // Assumes the app passes a KeyGenParameterSpec; any other spec type throws
      // ClassCastException here.
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }
    @Override protected SecretKey engineGenerateKey() {
      // 32 random bytes give a 256-bit AES key.
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      // Registering under the recorded alias lets engineGetKey find the key by the same name the
      // app generated it with.
      MemoryKeyStore.keys.put(alias, key);
      return key;
    }
  }

  @After
  public void removeKeyStore() {
    // Removing the provider keeps other test classes off the in-memory keystore.
    Security.removeProvider("AndroidKeyStore");
  }

  @Test
  public void upgrade_copiesEachLegacySettingAndClearsTheLegacyFile() throws Exception {
    // The Provider constructor is protected, hence the anonymous subclass.
    Provider keystore = new Provider("AndroidKeyStore", "1", "in-memory keystore") {};
    // The JCA loads these classes by name through reflection, which is why they are public static
    // nested classes with no-argument constructors.
    keystore.put("KeyStore.AndroidKeyStore", MemoryKeyStore.class.getName());
    keystore.put("KeyGenerator.AES", MemoryAesKeyGenerator.class.getName());
    Security.addProvider(keystore);
    app.getSharedPreferences("zalnevia_field_native", Context.MODE_PRIVATE).edit()
        .putString("token", "t-1").putBoolean("geo_gps", false).putBoolean("anonymous", true).commit();
    // Dropping the cached prefs makes the next FieldPrefs access open the store afresh, which is
    // where the upgrade is expected to happen.
    forgetPrefs();

    // The first access after the reset reads the legacy values back, even though the token is not
    // one of the snapshot's keys.
    JSONObject snap = ok("getDeviceSnapshot", null);
    assertEquals("t-1", FieldPrefs.getToken(app));
    assertFalse(snap.getBoolean("geoGpsEnabled"));
    assertTrue("anonymous mode survives the upgrade", snap.getBoolean("anonymous"));
    // Runs any tasks still queued on the main looper before the legacy file is checked.
    advance(0);
    assertTrue(app.getSharedPreferences("zalnevia_field_native", Context.MODE_PRIVATE).getAll().isEmpty());
  }
}
