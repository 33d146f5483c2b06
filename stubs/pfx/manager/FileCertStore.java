/*
 * Stand-in for the current user's Windows "My" certificate store, used when the program runs off
 * Windows (java -DcertStore=pfx.manager.FileCertStore), where JNA cannot call NativeCertStore's
 * Crypt32. The store is the PKCS12 file My.p12 in the working directory.
 */
package pfx.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;

import pfx.manager.core.CertItem;
import pfx.manager.core.CertStore;
import pfx.manager.utils.Utils;

public class FileCertStore implements CertStore {

  private static final File STORE_FILE = new File("My.p12");
  private static final String STORE_PASSWORD = "My";

  private KeyStore open() throws Exception {
    if (!STORE_FILE.exists()) {
      KeyStore store = KeyStore.getInstance("PKCS12", "BC");
      store.load(null, null);
      return store;
    }
    return ConfigFile.load(STORE_FILE, STORE_PASSWORD);
  }

  private void save(KeyStore store) throws Exception {
    try (FileOutputStream out = new FileOutputStream(STORE_FILE)) {
      store.store(out, STORE_PASSWORD.toCharArray());
    }
  }

  /**
   * The alias of the key entry with that serial number, or null.
   */
  private String findAlias(KeyStore store, String serialNumber) throws Exception {
    for (String alias : Collections.list(store.aliases())) {
      if (store.isKeyEntry(alias) && serialNumber.equals(ConfigFile.serialNumber((X509Certificate) store.getCertificate(alias)))) {
        return alias;
      }
    }
    return null;
  }

  @Override
  @SneakyThrows
  public List<CertItem> refreshInstalledCerts() {
    List<CertItem> certs = new ArrayList<>();
    KeyStore store = open();
    for (String alias : Collections.list(store.aliases())) {
      X509Certificate cert = (X509Certificate) store.getCertificate(alias);
      if (!store.isKeyEntry(alias) || !"RSA".equals(cert.getPublicKey().getAlgorithm())) {
        continue;
      }
      String subject = cert.getSubjectX500Principal().getName(X500Principal.RFC1779);
      certs.add(CertItem.builder()
              .installed(true)
              .name(Objects.toString(Utils.searchCN(subject), subject))
              .serialNumber(ConfigFile.serialNumber(cert))
              .expireDate(Utils.toLocalDate(cert.getNotAfter()))
              .exportable(true)
              .build());
    }
    return certs;
  }

  @Override
  @SneakyThrows
  public void remove(CertItem item) {
    KeyStore store = open();
    String alias = findAlias(store, item.getSerialNumber());
    if (alias == null) {
      throw new Exception("No se pudo eliminar!");
    }
    store.deleteEntry(alias);
    save(store);
  }

  @Override
  @SneakyThrows
  public void add(CertItem item) {
    KeyStore file = ConfigFile.load(new File(ConfigFile.certsDirectory, item.getFilename()), item.getPassword());
    String inalias = ConfigFile.firstKeyAlias(file);
    KeyStore store = open();
    if (findAlias(store, ConfigFile.serialNumber((X509Certificate) file.getCertificate(inalias))) != null) {
      throw new Exception("No se pudo importar el certificado de " + item.getName());
    }
    store.setKeyEntry(item.getName(), file.getKey(inalias, item.getPassword().toCharArray()), STORE_PASSWORD.toCharArray(), file.getCertificateChain(inalias));
    save(store);
  }

  @Override
  @SneakyThrows
  public void export(CertItem item) {
    String alias = item.getName();
    String password = Objects.toString(Utils.searchNIFCIF(alias), "123456");
    KeyStore store = open();
    String found = findAlias(store, item.getSerialNumber());
    if (found == null) {
      throw new Exception("No se encontró el certificado " + item.getSerialNumber());
    }
    KeyStore out = KeyStore.getInstance("PKCS12", "BC");
    out.load(null, null);
    out.setKeyEntry(alias, store.getKey(found, STORE_PASSWORD.toCharArray()), password.toCharArray(), store.getCertificateChain(found));
    String filename = alias.replaceAll("[^A-Za-z0-9_ ]", "").replaceAll(" +", "_") + ".p12";
    try (FileOutputStream fos = new FileOutputStream(new File(ConfigFile.certsDirectory, filename))) {
      out.store(fos, password.toCharArray());
    }
  }

}
