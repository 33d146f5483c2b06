package pfx.manager.core;

import java.util.List;

/**
 * The store where certificates are installed, such as the current user's Windows "My" store.
 */
public interface CertStore {

  List<CertItem> refreshInstalledCerts();

  void remove(CertItem item);

  void add(CertItem item);

  void export(CertItem item);

}
