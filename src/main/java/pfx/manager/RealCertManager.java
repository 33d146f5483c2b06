/*
 * Keeps an in-memory catalogue of certificates merged from two sources: the entries ConfigFile
 * loads from the certificates directory, keyed by serial number, and the certificates the
 * CertStore reports as installed. refresh rebuilds that map and then derives the name-sorted
 * certificates list and its installedCerts subset, which search, nearbyExpiration and
 * alertExpiration read. Each mutating call delegates to the CertStore or ConfigFile and then calls
 * refresh, so the lists follow the change. A static helper splits one PKCS12 file into one file
 * per private-key entry.
 */
package pfx.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pfx.manager.core.CertItem;
import pfx.manager.core.CertManager;
import pfx.manager.core.CertStore;

public class RealCertManager implements CertManager {

  private static final Logger log = LoggerFactory.getLogger(RealCertManager.class);

  CertStore certStore;

  List<CertItem> certificates = new ArrayList<>();
  List<CertItem> installedCerts = new ArrayList<>();
  /**
   * Keyed by serial number, so a directory entry and an installed certificate with the same serial
   * collapse into one item.
   */
  private Map<String, CertItem> certsBySerialNumber = new HashMap<>();
  /**
   * Starts at 0, so the first refresh reloads the directory unless its lastModified also returns
   * 0.
   */
  private long databaseLastModified;

  public RealCertManager(CertStore certStore) {
    this.certStore = certStore;
  }

  /**
   * Splits a PKCS12 store into one file per private key entry, named after the subject CN.
   */
  public static void importPKCS12Store(String p12path) throws Throwable {
    File outputdir = new File("PKCS12_FILES");
    outputdir.mkdir();
    // The same password opens the input store and protects every output file.
    char[] password = "12345".toCharArray();
    KeyStore todosstore = KeyStore.getInstance("PKCS12", "BC");
    log.info("Leyendo fichero " + p12path);
    try (FileInputStream in = new FileInputStream(p12path)) {
      todosstore.load(in, password);
    }
    Enumeration<String> aliases = todosstore.aliases();
    while (aliases.hasMoreElements()) {
      String original = aliases.nextElement();
      log.info("Procesando " + original);
      Key privkey = todosstore.getKey(original, password);
      if (privkey == null) {
        log.error("Sin clave privada " + original);
        continue;
      }
      X509Certificate pubkey = (X509Certificate) todosstore.getCertificate(original);
      String subject = pubkey.getSubjectX500Principal().getName();
      // Takes the text after the first "CN=" up to the next comma or the end; "CN=ANA PEREZ,O=X"
      // gives "ANA PEREZ".
      Matcher matcher = Pattern.compile("CN=([^,]+)(,|$)").matcher(subject);
      if (!matcher.find()) {
        log.error("Sin Subject CN" + original);
        continue;
      }
      String alias = matcher.group(1);

      //Hemos leido correctamente descrifrado y extraido el par de claves privada/publica
      //ahora lo volvemos a cifrar proceso encriptar X2
      KeyStore store = KeyStore.getInstance("PKCS12", "BC");
      store.load(null, null);
      store.setKeyEntry(alias, privkey, password, new Certificate[]{pubkey});

      //borramos caracteres raros
      final String filename = alias
              .replaceAll("[^A-Za-z0-9_ ]", "")
              .replaceAll(" +", "_");

      // Accented letters are dropped by the filter ("ANA PÉREZ" becomes "ANA_PREZ"), and two
      // entries that reduce to the same name write the same file, the later one replacing the
      // earlier.
      File target = new File(outputdir, filename + ".p12");
      FileOutputStream out = new FileOutputStream(target);

      store.store(out, password);
      out.close();

      log.info("Fichero creado " + filename);
    }
  }

  @Override
  @SneakyThrows
  public void refresh(boolean force) {
    log.trace("Refrescando configuración: force={}", force);

    // Comprobem el Z:
    // Solo se cargan los certicados de Z:
    // si ha sido forzado el refresco o la directority tiene una nueva fecha de modifiaciõn
    // en caso contrario se reutilizan los mismos que se carguaron antes
    long prevDatabaseLastModified = databaseLastModified;
    // Stored before the check, so the next call compares against this value.
    databaseLastModified = ConfigFile.certsDirectory.lastModified();
    boolean certificadosFileChanged = prevDatabaseLastModified != databaseLastModified;

    log.trace("Detectado cambio en fecha de modificacion: {}", certificadosFileChanged);

    if (certificadosFileChanged || force) {
      log.info("Refrescando DISPONIBLES Z:");

      certsBySerialNumber = ConfigFile.avaibleCertificates();
      databaseLastModified = ConfigFile.certsDirectory.lastModified();
    } else {
      log.info("No se detectan cambios en Z:");
      log.trace("Se limpian los certificados instalados");
      // Undoes the previous installed pass: entries with isManaged true go back to not installed
      // and the rest, which came only from the store, are removed, so the loop below re-adds only
      // what is still installed.
      for (CertItem installed : installedCerts) {
        if (installed.isManaged()) {
          installed = installed.toBuilder().installed(false).build();
          certsBySerialNumber.replace(installed.getSerialNumber(), installed);
        } else {
          certsBySerialNumber.remove(installed.getSerialNumber());
        }
      }
    }

    log.info("Refrescando Instalados");
    List<CertItem> freshInstalledCerts = certStore.refreshInstalledCerts();
    log.trace("Fin de obtener certificados instalados");

    // Unknown serials are added as the store reports them; known ones get a copy marked installed
    // that keeps the directory data such as the name.
    for (CertItem installed : freshInstalledCerts) {
      CertItem certificate = certsBySerialNumber.get(installed.getSerialNumber());
      if (certificate == null) {
        certsBySerialNumber.put(installed.getSerialNumber(), installed);
      } else {
        certificate = certificate.toBuilder().installed(true).build();
        certsBySerialNumber.replace(installed.getSerialNumber(), certificate);
      }
    }

    // Comparator.comparing throws on a null name.
    certificates = certsBySerialNumber.values().stream().sorted(Comparator.comparing(CertItem::getName)).collect(Collectors.toList());
    installedCerts = certificates.stream().filter(c -> c.isInstalled()).collect(Collectors.toList());

  }

  @Override
  public List<CertItem> installed() {
    return installedCerts;
  }

  private String normalize(String text) {
    return Normalizer.normalize(text.trim().toLowerCase(), Normalizer.Form.NFD)
            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
  }

  @Override
  public List<CertItem> search(String filter) {
    // Every word of the filter must occur in the name, ignoring case and accents: "Pérez ana"
    // matches "ANA PEREZ". Trimming first keeps split from yielding an empty leading word. At most
    // 20 results, in name order.
    final List<String> filters = Arrays.asList(normalize(filter).split("\\s+"));
    return certificates.stream()
            .filter(c -> filters.stream().allMatch(f -> normalize(c.getName()).contains(f)))
            .limit(20)
            .collect(Collectors.toList());
  }

  @Override
  public List<CertItem> nearbyExpiration() {

    List<CertItem> orderedByExpireDate = certificates.stream()
            .sorted(Comparator.comparing(CertItem::getExpireDate))
            .collect(Collectors.toList());

    final int MAX_NEARBY_CERTS = 15;
    LocalDateTime oneMonthLimit = LocalDateTime.now().plusMonths(1);

    List<CertItem> expiresInOneMonth = orderedByExpireDate.stream()
            .filter(c -> c.getExpireDate().isBefore(oneMonthLimit))
            .collect(Collectors.toList());

    // With 15 or more expiring within a month all of them are returned; with, say, 4, the 15
    // earliest by date are returned, including later ones. Already expired certificates count as
    // expiring.
    if (expiresInOneMonth.size() >= MAX_NEARBY_CERTS) {
      return expiresInOneMonth;
    }
    return orderedByExpireDate.stream()
            .limit(MAX_NEARBY_CERTS)
            .collect(Collectors.toList());
  }

  /**
   * Retorna la cantidad de certificados que expiran antes de una semana.
   */
  @Override
  public long alertExpiration() {
    // Already expired certificates are counted as well.
    LocalDateTime oneWeekLimit = LocalDateTime.now().plusDays(7);
    return certificates.stream()
            .filter(c -> c.getExpireDate().isBefore(oneWeekLimit))
            .count();
  }

  @Override
  public void remove(CertItem item) {
    log.info("Eliminando certificado " + item);
    certStore.remove(item);
    // false re-reads the directory only if its modification time changed.
    refresh(false);
  }

  @Override
  public void add(CertItem item) {
    log.info("Añadiendo certificado " + item);
    certStore.add(item);
    refresh(false);
  }

  @Override
  public void export(CertItem item) {
    log.info("Exportando certificado " + item);
    certStore.export(item);
    // Forced because the store writes the exported .p12 into the certificates directory.
    refresh(true);
  }

  @Override
  public void rename(CertItem item, String newAlias) {
    log.info("Renombrando certificado {} -> {}", item.getName(), newAlias);
    ConfigFile.renameCertifice(item, newAlias);
    refresh(true);
  }

}
