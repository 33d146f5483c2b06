/*
 * Runs one command from the arguments against a RealCertManager built over a CertStore created by
 * reflection. The BouncyCastle provider is registered first, then the manager does a forced
 * refresh, and only then is the command checked and dispatched. Search, installed and
 * nearbyExpiration print one line per item, and alertExpiration prints a number. The four item
 * commands act on the first search hit. A missing or unknown command, too few arguments or an
 * empty search ends the process with status 1.
 */
package pfx.manager;

import java.security.Security;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pfx.manager.core.CertItem;
import pfx.manager.core.CertStore;

/**
 * Runs one command on the certificates. The CertStore is NativeCertStore unless the system
 * property certStore names another class.
 */
public class Main {

  private static final String USAGE = "Uso: pfx-manager search [TEXTO] | installed | nearbyExpiration | alertExpiration"
          + " | add TEXTO | remove TEXTO | export TEXTO | rename TEXTO NUEVO_ALIAS | importPKCS12Store FICHERO";

  public static void main(String[] args) throws Throwable {
    // This must come before the store is created and before refresh, since ConfigFile.load asks
    // for PKCS12 from the "BC" provider.
    Security.addProvider(new BouncyCastleProvider());
    // The named class must implement CertStore and have a no-argument constructor, or this throws
    // before any command runs.
    CertStore certStore = (CertStore) Class.forName(System.getProperty("certStore", NativeCertStore.class.getName()))
            .getDeclaredConstructor().newInstance();
    RealCertManager manager = new RealCertManager(certStore);
    manager.refresh(true);

    String command = args.length > 0 ? args[0] : "";
    // For example, "rename ana" gives needed 3 and length 2, so the usage text is shown. No
    // arguments give command "" with needed 1 and length 0.
    int needed = List.of("add", "remove", "export", "importPKCS12Store").contains(command) ? 2 : command.equals("rename") ? 3 : 1;
    if (args.length < needed) {
      exit(USAGE);
    }
    switch (command) {
      case "search" -> print(manager.search(args.length > 1 ? args[1] : ""));
      case "installed" -> print(manager.installed());
      case "nearbyExpiration" -> print(manager.nearbyExpiration());
      case "alertExpiration" -> System.out.println(manager.alertExpiration());
      // A static call that reads only the named file; the refreshed manager is not used.
      case "importPKCS12Store" -> RealCertManager.importPKCS12Store(args[1]);
      case "add", "remove", "export", "rename" -> {
        List<CertItem> found = manager.search(args[1]);
        if (found.isEmpty()) {
          exit("No se encontró ningún certificado: " + args[1]);
        }
        // When several certificates match, only the first one in search order is changed.
        CertItem item = found.get(0);
        switch (command) {
          case "add" -> manager.add(item);
          case "remove" -> manager.remove(item);
          case "export" -> manager.export(item);
          default -> manager.rename(item, args[2]);
        }
        // This prints the item as found before the change, so its installed flag shows the state
        // before the command ran.
        print(List.of(item));
      }
      default -> exit(USAGE);
    }
  }

  private static void print(List<CertItem> certs) {
    for (CertItem cert : certs) {
      System.out.println(cert.getName() + "\t" + cert.getSerialNumber() + "\t"
              + cert.getExpireDate().format(DateTimeFormatter.ISO_LOCAL_DATE) + (cert.isInstalled() ? "\tinstalado" : ""));
    }
  }

  /**
   * System.exit halts the JVM, so callers need no else branch; found.get(0) is never reached when
   * the search is empty.
   */
  private static void exit(String message) {
    System.err.println(message);
    System.exit(1);
  }

}
