package pfx.manager.core;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Value;

/**
 * A certificate as the program shows it. managed is true for one found as a file in the
 * certificates directory, installed for one in the CertStore.
 */
@Value
@Builder(toBuilder = true)
public class CertItem {

  boolean installed;
  String name;
  String serialNumber;
  LocalDateTime expireDate;
  boolean exportable;
  String password;
  String filename;
  boolean managed;

}
