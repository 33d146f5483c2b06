package pfx.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pfx.manager.core.CertItem;
import pfx.manager.utils.Utils;

/**
 * The shared folder of certificate files that RealCertManager merges with the CertStore.
 */
public class ConfigFile {

  private static final Logger log = LoggerFactory.getLogger(ConfigFile.class);

  /**
   * Off Windows this is one folder of that name in the working directory.
   */
  public static final File certsDirectory = new File("z:\\Usuarios\\DOCUMENTOS VS\\CERTIFICADOS DIGITALES\\");

  /**
   * One certificate per .p12/.pfx file in certsDirectory, keyed by serial number. Each file opens
   * with the password NativeCertStore.export writes it with: the NIF or CIF in its name, else
   * "123456".
   */
  public static Map<String, CertItem> avaibleCertificates() {
    Map<String, CertItem> certs = new HashMap<>();
    File[] files = certsDirectory.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(p12|pfx)"));
    if (files == null) {
      return certs;
    }
    for (File file : files) {
      String password = Objects.toString(Utils.searchNIFCIF(file.getName()), "123456");
      try {
        KeyStore store = load(file, password);
        String alias = firstKeyAlias(store);
        X509Certificate cert = (X509Certificate) store.getCertificate(alias);
        CertItem item = CertItem.builder()
                .name(alias)
                .serialNumber(serialNumber(cert))
                .expireDate(Utils.toLocalDate(cert.getNotAfter()))
                .filename(file.getName())
                .password(password)
                .managed(true)
                .build();
        certs.put(item.getSerialNumber(), item);
      } catch (Exception e) {
        log.error("No se pudo leer el certificado " + file.getName(), e);
      }
    }
    return certs;
  }

  /**
   * Stores the key entry of the item's file under newAlias, as keytool -changealias would. The file
   * name and password stay.
   */
  @SneakyThrows
  public static void renameCertifice(CertItem item, String newAlias) {
    File file = new File(certsDirectory, item.getFilename());
    KeyStore store = load(file, item.getPassword());
    String alias = firstKeyAlias(store);
    KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(item.getPassword().toCharArray());
    KeyStore.Entry entry = store.getEntry(alias, protection);
    store.deleteEntry(alias);
    store.setEntry(newAlias, entry, protection);
    try (FileOutputStream out = new FileOutputStream(file)) {
      store.store(out, item.getPassword().toCharArray());
    }
    log.info("Renombrado {} -> {} en {}", alias, newAlias, file.getName());
  }

  static KeyStore load(File file, String password) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12", "BC");
    try (FileInputStream in = new FileInputStream(file)) {
      store.load(in, password.toCharArray());
    }
    return store;
  }

  static String firstKeyAlias(KeyStore store) throws Exception {
    for (String alias : Collections.list(store.aliases())) {
      if (store.isKeyEntry(alias)) {
        return alias;
      }
    }
    throw new Exception("Sin clave privada");
  }

  /**
   * The serial as NativeCertStore writes it: the hex of its DER bytes, padded to 32.
   */
  static String serialNumber(X509Certificate cert) {
    return Utils.padLeftZeros(HexFormat.of().withUpperCase().formatHex(cert.getSerialNumber().toByteArray()), 32);
  }

}
