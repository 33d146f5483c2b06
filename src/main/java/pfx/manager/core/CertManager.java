/*
 * Declares the operations Main uses: a refresh, three list queries, one count, and four changes to
 * a single item.
 */
package pfx.manager.core;

import java.util.List;

public interface CertManager {

  void refresh(boolean force);

  List<CertItem> installed();

  List<CertItem> search(String filter);

  List<CertItem> nearbyExpiration();

  long alertExpiration();

  void remove(CertItem item);

  void add(CertItem item);

  void export(CertItem item);

  void rename(CertItem item, String newAlias);

}
