/*
 * Builds real PKCS12 files with BouncyCastle and drives a RealCertManager over FileCertStore, so
 * My.p12 in the working directory acts as the installed store. clean runs before each test and
 * empties the certificates folder and removes My.p12 and PKCS12_FILES, so no test sees another's
 * files. folderCert puts a certificate only in the folder, and storeCert puts one only in the
 * store. Each certificate is self-signed with one shared RSA key pair, and only its serial number
 * tells it apart from the others.
 */
package pfx.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pfx.manager.core.CertItem;

/**
 * The jobs of RealCertManager over ConfigFile's folder and the stand-in store, as Main joins them.
 * Surefire runs the tests in a working directory of their own.
 */
class RealCertManagerTest {

  /**
   * This is taken once, and every expiry below is an offset from it.
   */
  static final LocalDateTime NOW = LocalDateTime.now();
  static KeyPair keyPair;
  /**
   * The counter goes up with every certificate across all tests, because ConfigFile keys the
   * folder by serial number and two files with equal serials would fold into one.
   */
  static long serial = 1000;

  /**
   * JUnit makes a new test instance per test, so this manager starts fresh each time; the store
   * itself persists in My.p12.
   */
  RealCertManager manager = new RealCertManager(new FileCertStore());

  @BeforeAll
  static void provider() throws Exception {
    Security.addProvider(new BouncyCastleProvider());
    // A single key for every certificate, so no test can tell certificates apart by key.
    keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
  }

  @BeforeEach
  void clean() {
    for (File file : List.of(ConfigFile.certsDirectory, new File("My.p12"), new File("PKCS12_FILES"))) {
      delete(file);
    }
    ConfigFile.certsDirectory.mkdir();
  }

  /**
   * Deletes recursively. listFiles gives null for a plain or missing file, which is then treated
   * as having no children.
   */
  static void delete(File file) {
    File[] children = file.listFiles();
    for (File child : children == null ? new File[0] : children) {
      delete(child);
    }
    file.delete();
  }

  /**
   * The issuer is the subject, and validity runs from two years before notAfter up to notAfter.
   */
  static X509Certificate cert(String cn, LocalDateTime notAfter) throws Exception {
    X500Name subject = new X500Name("CN=" + cn + ", O=Pruebas, C=ES");
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(serial++),
            date(notAfter.minusYears(2)), date(notAfter), subject, keyPair.getPublic());
    return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
  }

  static Date date(LocalDateTime time) {
    return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
  }

  static void writeP12(File file, String password, String alias, X509Certificate cert) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12", "BC");
    // Loading null sets up an empty keystore. The key entry and the file use the same password,
    // which ConfigFile.avaibleCertificates relies on when it loads the file and
    // ConfigFile.renameCertifice relies on when it reads the entry back.
    store.load(null, null);
    store.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), new Certificate[]{cert});
    try (FileOutputStream out = new FileOutputStream(file)) {
      store.store(out, password.toCharArray());
    }
  }

  /**
   * A certificate file in the folder, named "ALIAS.p12" with the alias's spaces turned into "_".
   */
  static void folderCert(String alias, String password, LocalDateTime notAfter) throws Exception {
    // For example, "Ana Pérez 12345678Z" becomes Ana_Pérez_12345678Z.p12, and searchNIFCIF finds
    // 12345678Z in that name again, so the password passed here must match it.
    writeP12(new File(ConfigFile.certsDirectory, alias.replace(' ', '_') + ".p12"), password, alias, cert(alias, notAfter));
  }

  /**
   * A certificate in the store and not in the folder.
   */
  static void storeCert(String cn, LocalDateTime notAfter) throws Exception {
    // FileCertStore.add reads the file from the folder by name, so it is written there and then
    // deleted, leaving the certificate only in My.p12.
    File file = new File(ConfigFile.certsDirectory, "tmp.p12");
    writeP12(file, "123456", cn, cert(cn, notAfter));
    new FileCertStore().add(CertItem.builder().name(cn).filename(file.getName()).password("123456").build());
    file.delete();
  }

  List<String> names(List<CertItem> items) {
    return items.stream().map(CertItem::getName).collect(Collectors.toList());
  }

  CertItem only(String text) {
    List<CertItem> found = manager.search(text);
    assertEquals(1, found.size(), text);
    return found.get(0);
  }

  @Test
  void searchMergesFileWithItsInstalledCopyAndMatchesEveryTerm() throws Exception {
    folderCert("Ana Pérez 12345678Z", "12345678Z", NOW.plusYears(1));
    for (int i = 0; i < 20; i++) {
      folderCert("OTRO " + i, "123456", NOW.plusYears(1));
    }
    manager.refresh(true);
    manager.add(only("ana"));

    CertItem ana = only("  PEREZ ana ");
    assertTrue(ana.isInstalled() && ana.isManaged());
    // Each term must match the same certificate; no certificate holds both "ana" and "otro".
    assertTrue(manager.search("ana otro").isEmpty());
    // Twenty-one certificates exist, yet an empty filter is expected to give 20. The search in 426
    // expects PEREZ to match Pérez and ignores case and the surrounding spaces.
    assertEquals(20, manager.search("").size());
  }

  @Test
  void installedListsOnlyTheInstalledCertificates() throws Exception {
    folderCert("Ana Perez", "123456", NOW.plusYears(1));
    folderCert("Luis Sol", "123456", NOW.plusYears(1));
    storeCert("EMPRESA SL", NOW.plusYears(1));
    manager.refresh(true);
    manager.add(only("luis"));

    // Ana Perez is only in the folder, so it is absent. EMPRESA SL is store-only and Luis Sol was
    // added, and they are expected in this name order.
    assertEquals(List.of("EMPRESA SL", "Luis Sol"), names(manager.installed()));
  }

  @Test
  void nearbyExpirationGivesAllWithinAMonthFromFifteenOnElseTheFifteenEarliest() throws Exception {
    for (int day = 1; day <= 14; day++) {
      folderCert("PRONTO " + day, "123456", NOW.plusDays(day));
    }
    folderCert("TARDE 40", "123456", NOW.plusDays(40));
    folderCert("TARDE 50", "123456", NOW.plusDays(50));
    manager.refresh(true);
    // Only days 1 to 14 fall within a month, fewer than 15, so the 15 earliest are listed and the
    // 15th is TARDE 40.
    List<String> nearby = names(manager.nearbyExpiration());
    assertEquals(15, nearby.size());
    assertEquals("TARDE 40", nearby.get(14));

    folderCert("PRONTO 20", "123456", NOW.plusDays(20));
    folderCert("PRONTO 21", "123456", NOW.plusDays(21));
    manager.refresh(true);
    nearby = names(manager.nearbyExpiration());
    // Now days 1 to 14 plus 20 and 21 give 16 within a month, so all 16 are listed and TARDE 40
    // drops out.
    assertEquals(16, nearby.size());
    assertFalse(nearby.contains("TARDE 40"));
  }

  @Test
  void alertExpirationCountsWithinAWeekExpiredIncluded() throws Exception {
    storeCert("CADUCADO", NOW.minusDays(1));
    storeCert("TRES DIAS", NOW.plusDays(3));
    storeCert("DIEZ DIAS", NOW.plusDays(10));
    manager.refresh(true);

    // Expired one day ago and 3 days ahead count. 10 days ahead does not, which gives 2.
    assertEquals(2, manager.alertExpiration());
  }

  @Test
  void addInstallsTheFolderCertificate() throws Exception {
    folderCert("Ana Perez", "123456", NOW.plusYears(1));
    manager.refresh(true);
    manager.add(only("ana"));

    assertTrue(only("ana").isInstalled());
    // A second manager over a new store object still sees the certificate, which shows the add was
    // saved to My.p12.
    RealCertManager other = new RealCertManager(new FileCertStore());
    other.refresh(true);
    assertEquals(List.of("Ana Perez"), names(other.installed()));
  }

  @Test
  void removeUninstallsAndTheFolderCertificateStaysListed() throws Exception {
    folderCert("Ana Perez", "123456", NOW.plusYears(1));
    manager.refresh(true);
    manager.add(only("ana"));
    manager.remove(only("ana"));

    assertFalse(only("ana").isInstalled());
    assertTrue(new FileCertStore().refreshInstalledCerts().isEmpty());
  }

  @Test
  void exportWritesTheFileNamedFromTheAliasWithNifOr123456() throws Exception {
    storeCert("LUIS PEÑA 12345678Z", NOW.plusYears(1));
    storeCert("EMPRESA SL", NOW.plusYears(1));
    manager.refresh(true);
    manager.export(only("luis"));
    manager.export(only("empresa"));

    // Ñ is not in A-Za-z0-9, so export drops it: "LUIS PEÑA 12345678Z" is written as
    // LUIS_PEA_12345678Z.p12 with password 12345678Z. EMPRESA SL has no tax id, so its file gets
    // 123456.
    assertTrue(ConfigFile.load(new File(ConfigFile.certsDirectory, "LUIS_PEA_12345678Z.p12"), "12345678Z").isKeyEntry("LUIS PEÑA 12345678Z"));
    assertTrue(ConfigFile.load(new File(ConfigFile.certsDirectory, "EMPRESA_SL.p12"), "123456").isKeyEntry("EMPRESA SL"));
    CertItem luis = only("luis");
    // After export, the new folder file is expected to be merged with its installed copy.
    assertTrue(luis.isManaged() && luis.isInstalled());
    assertEquals("LUIS_PEA_12345678Z.p12", luis.getFilename());
  }

  @Test
  void renameShowsTheNewAliasAndTheFileStillOpens() throws Exception {
    folderCert("Ana Perez 12345678Z", "12345678Z", NOW.plusYears(1));
    manager.refresh(true);
    manager.rename(only("ana"), "Ana Pérez Nueva 12345678Z");

    CertItem ana = only("nueva");
    assertEquals("Ana Pérez Nueva 12345678Z", ana.getName());
    // Only the alias changes. The file name, and the password derived from it, stay, so the file
    // still loads, and it is still listed only once.
    assertEquals("Ana_Perez_12345678Z.p12", ana.getFilename());
    assertEquals(1, manager.search("").size());
  }

  @Test
  void importPKCS12StoreWritesOneFilePerKeyNamedFromTheCleanedCN() throws Throwable {
    KeyStore todos = KeyStore.getInstance("PKCS12", "BC");
    todos.load(null, null);
    todos.setKeyEntry("a", keyPair.getPrivate(), "12345".toCharArray(), new Certificate[]{cert("JOSÉ LÓPEZ", NOW)});
    todos.setKeyEntry("b", keyPair.getPrivate(), "12345".toCharArray(), new Certificate[]{cert("LUIS SOL", NOW)});
    // An entry that holds only a certificate and no key should produce no file.
    todos.setCertificateEntry("c", cert("SIN CLAVE", NOW));
    try (FileOutputStream out = new FileOutputStream("todos.p12")) {
      todos.store(out, "12345".toCharArray());
    }
    RealCertManager.importPKCS12Store("todos.p12");

    File[] files = new File("PKCS12_FILES").listFiles();
    // Files are named from the CN with non-ASCII letters dropped and spaces turned to "_": "JOSÉ
    // LÓPEZ" gives JOS_LPEZ.p12. The next line checks that the key keeps the store's password
    // 12345 and is aliased by its CN.
    assertEquals(List.of("JOS_LPEZ.p12", "LUIS_SOL.p12"), List.of(files).stream().map(File::getName).sorted().collect(Collectors.toList()));
    assertTrue(ConfigFile.load(new File("PKCS12_FILES", "LUIS_SOL.p12"), "12345").isKeyEntry("LUIS SOL"));
  }

  @Test
  void mainRunsACommandOnTheStoreThePropertyNames() throws Throwable {
    folderCert("Ana Perez", "123456", NOW.plusYears(1));
    System.setProperty("certStore", FileCertStore.class.getName());
    // The first run adds the folder certificate and prints it uncaptured. The second run sees it
    // through My.p12.
    Main.main(new String[]{"add", "ana"});
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      Main.main(new String[]{"installed"});
    } finally {
      System.setOut(stdout);
    }
    // Serials start at 1000, which is hex 03E8. Its DER bytes print as "03E8", and padding to 32
    // gives 28 zeros followed by four hex digits.
    assertTrue(out.toString().matches("Ana Perez\\t0{28}[0-9A-F]{4}\\t\\d{4}-\\d\\d-\\d\\d\\tinstalado\\R"), out.toString());
  }

  @Test
  void nonForcedRefreshAfterAddAndRemoveAndStoreErrors() throws Exception {
    folderCert("Ana Perez", "123456", NOW.plusYears(1));
    // The name holds no tax id, so ConfigFile tries 123456, which fails against "otra". It logs
    // the error and leaves the file out.
    writeP12(new File(ConfigFile.certsDirectory, "Mala.p12"), "otra", "Mala", cert("MALA", NOW.plusYears(1)));
    storeCert("EMPRESA SL", NOW.plusYears(1));
    manager.refresh(true);
    assertEquals(List.of("Ana Perez", "EMPRESA SL"), names(manager.search("")));

    CertItem ana = only("ana");
    manager.add(ana);
    // Adding the same serial again is expected to throw; FileCertStore.add rejects a serial it
    // already holds.
    assertThrows(Exception.class, () -> manager.add(ana));
    CertItem empresa = only("empresa");
    manager.remove(empresa);
    // After the remove, with no forced refresh, EMPRESA SL is gone from the list, since it was
    // only in the store. A second remove finds no entry with that serial and throws.
    assertEquals(List.of("Ana Perez"), names(manager.search("")));
    assertThrows(Exception.class, () -> manager.remove(empresa));
  }

}
