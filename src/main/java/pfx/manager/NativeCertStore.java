package pfx.manager;

import com.sun.jna.LastErrorException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pfx.manager.core.CertItem;
import pfx.manager.core.CertStore;
import pfx.manager.utils.Utils;

/**
 * CertStore over the current user's "My" system store, reached through Crypt32 and Advapi32 with
 * JNA. Certificates are matched across calls by their hex serial number.
 */
public class NativeCertStore implements CertStore {

  private static final Logger log = LoggerFactory.getLogger(NativeCertStore.class);

  public static interface Crypt32 extends StdCallLibrary {

    /**
     * DEFAULT_OPTIONS binds the wide-character entry points, so Java Strings are passed as UTF-16.
     */
    public static final Crypt32 INSTANCE = Native.load("Crypt32", Crypt32.class, W32APIOptions.DEFAULT_OPTIONS);

    public static final int CERT_NAME_FRIENDLY_DISPLAY_TYPE = 5;
    public static final int X509_ASN_ENCODING = 0x00000001;
    public static final int PKCS_7_ASN_ENCODING = 0x00010000;

    public static final int CRYPT_ACQUIRE_CACHE_FLAG = 0x00000001;
    public static final int CRYPT_ACQUIRE_ALLOW_NCRYPT_KEY_FLAG = 0x00010000;
    public static final int CRYPT_EXPORTABLE = 1;
    public static final int CRYPT_USER_KEYSET = 0x00001000;
    public static final int CERT_STORE_PROV_MEMORY = 2;
    public static final int CERT_STORE_ADD_NEW = 1;

    public static final int REPORT_NO_PRIVATE_KEY = 1;
    public static final int REPORT_NOT_ABLE_TO_EXPORT_PRIVATE_KEY = 2;

    public static final int EXPORT_PRIVATE_KEYS = 4;

    public static final int CERT_FRIENDLY_NAME_PROP_ID = 11;

    public static final String szOID_RSA = "1.2.840.113549.1.1.1";

    Pointer CertOpenSystemStore(Pointer prov, String storeName);

    /**
     * Passing the previous context frees it and returns the next one, or null at the end. A loop
     * that breaks early keeps the context it stopped on alive.
     */
    WinCrypt.CERT_CONTEXT.ByReference CertEnumCertificatesInStore(Pointer certStore, WinCrypt.CERT_CONTEXT prevCertContext);

    public static final int CERT_KEY_PROV_HANDLE_PROP_ID = 1;
    public static final int CERT_KEY_PROV_INFO_PROP_ID = 2;
    public static final int CERT_KEY_SPEC_PROP_ID = 6;
    public static final int CERT_KEY_IDENTIFIER_PROP_ID = 20;

    /**
     * @param ctx Pointer to the CERT_CONTEXT structure to be queried.
     * @param dwPropId Property identifier of the property that is to be retrieved.
     * @param pvData A pointer to the buffer to be used to retrieve the property data. The type of data depends on the property being retrieved.
     * @param pcbData Size of the buffer pointed to by the pvData parameter.
     * @return If the function succeeds, the function returns a nonzero value.
     */
    boolean CertGetCertificateContextProperty(WinCrypt.CERT_CONTEXT ctx, int dwPropId, PointerByReference pvData, IntByReference pcbData);

    boolean CertSetCertificateContextProperty(WinCrypt.CERT_CONTEXT ctx, int dwPropId, int dwFlags, WinCrypt.DATA_BLOB pvData);

    boolean CryptAcquireCertificatePrivateKey(
            WinCrypt.CERT_CONTEXT pCert,
            int dwFlags,
            Pointer pvParameters,
            PointerByReference phCryptProvOrNCryptKey,
            WinDef.DWORDByReference pdwKeySpec,
            WinDef.BOOLByReference pfCallerFreeProvOrNCryptKey
    );

    int CertGetNameString(
            WinCrypt.CERT_CONTEXT pCertContext,
            int dwType,
            int dwFlags,
            Pointer pvTypePara,
            char[] pszNameString,
            int cchNameString
    );

    /**
     * @param dwStrType Specifies the string format of the returned string.
     *
     * @param psz Pointer to the returned null-terminated string of element OIDs and displayed values. If this parameter is NULL, only the amount of space needed
     * for the string is calculated.
     *
     * @param csz Size in characters of the name string, including the terminating null character, that can be returned in psz
     *
     * @return The number of characters stored in the buffer pointed to by psz, including the terminating null character.
     */
    int CertNameToStr(
            int dwEncodingType,
            WinCrypt.DATA_BLOB pName,
            int dwStrType,
            char[] psz,
            int csz
    );

    /**
     * @param ptr A handle of the certificate store to be closed.
     * @param dwFlags Flags that specify optional verification checks to be performed. The following value is defined: 0
     * @return If the function succeeds, the function returns TRUE. If the function fails, it returns FALSE.
     */
    boolean CertCloseStore(Pointer ptr, int dwFlags);

    /**
     * Frees a context that an enumeration stopped on or that an add returned. A store closed with
     * flags 0 stays alive until every one of its contexts is freed.
     */
    boolean CertFreeCertificateContext(Pointer pCertContext);

    /**
     * @param certContext Pointer to a certificate context to be deleted.
     * @return If the function succeeds, the function returns TRUE
     */
    boolean CertDeleteCertificateFromStore(WinCrypt.CERT_CONTEXT certContext);

    /**
     *
     * @param szPassword Pointer to a string containing the password used to protect the certificate store.
     * @param dwFlags Flags that control import operations.
     * @return Handle of an open certificate store containing the certificates and keys from the PFX BLOB.
     * @throws LastErrorException
     */
    Pointer PFXImportCertStore(
            WinCrypt.DATA_BLOB pPFX,
            String szPassword,
            int dwFlags
    ) throws LastErrorException;

    boolean CertAddCertificateContextToStore(
            Pointer hCertStore,
            WinCrypt.CERT_CONTEXT pCertContext,
            int dwAddDisposition,
            WinCrypt.CERT_CONTEXT.ByReference ppStoreContext
    );

    Pointer CertOpenStore(
            int lpszStoreProvider,
            int dwEncodingType,
            Pointer hCryptProv,
            int dwFlags,
            Pointer pvPara
    );

    boolean CertAddCertificateLinkToStore(
            Pointer hCertStore,
            WinCrypt.CERT_CONTEXT pCertContext,
            int dwAddDisposition,
            WinCrypt.CERT_CONTEXT.ByReference ppStoreContext
    );

    /**
     * Overload of the property setter that takes a raw pointer instead of a DATA_BLOB.
     */
    boolean CertSetCertificateContextProperty(WinCrypt.CERT_CONTEXT ctx, int dwPropId, int dwFlags, Pointer pvData)
            throws LastErrorException;

    /**
     * Exports the store to a PFX blob. With an empty blob only the required size is returned in cbData.
     */
    boolean PFXExportCertStoreEx(
            Pointer pStore,
            WinCrypt.DATA_BLOB.ByReference pPFX,
            String szPassword,
            Pointer pvPara,
            int dwFlags
    );

  }

  public static interface Advapi32 extends StdCallLibrary {

    public static final Advapi32 INSTANCE = Native.load("Advapi32", Advapi32.class, W32APIOptions.DEFAULT_OPTIONS);

    public static final int PRIVATEKEYBLOB = 0x7;
    public static final int PROV_RSA_FULL = 1;
    public static final int CRYPT_EXPORTABLE = 0x00000001;
    public static final int CRYPT_VERIFYCONTEXT = 0xF0000000;
    public static final int CRYPT_NEWKEYSET = 0x00000008;

    /**
     * @param phProv A pointer to a HCRYPTPROV variable that receives a handle to the requested CSP.
     * @param pszContainer A null-terminated string that contains the name of the key container.
     * @param szProvider A null-terminated string that contains the name of the CSP to be used.
     * @param dwProvType The type of provider to acquire. For example, PROV_RSA_FULL.
     * @param dwFlags Flags indicating the type of desired access to the CSP and any special features. The CRYPT_VERIFYCONTEXT flag is the most desirable flag for situations
     * where keys and key containers are not needed. The CRYPT_NEWKEYSET flag causes the CSP to create a new key container with the name specified in pszContainer. If
     * pszContainer is set to NULL, a key container with a name that matches the user's logon name is created with CRYPT_NEWKEYSET. The CRYPT_MACHINE_KEYSET flag indicates
     * that the desired keys are to be associated with the computer instead of with the user. Any user with access permissions to the computer has access to its keys. The high
     * word used for setting flags is intended for setting flags across computer systems.
     * @return If the function succeeds, the function returns non-zero (TRUE). If the function fails, it returns zero (FALSE).
     */
    boolean CryptAcquireContext(
            PointerByReference phProv,
            String pszContainer,
            String szProvider,
            int dwProvType,
            int dwFlags
    );

    /**
     *
     * @param ctx Handle of the CSP.
     * @param dwKeySpec The private key to use from the key container.
     * @param phUserKey Receives the handle of the retrieved key.
     * @return If the function succeeds, the function returns TRUE. If the function fails, it returns FALSE.
     */
    boolean CryptGetUserKey(
            Pointer ctx,
            WinDef.DWORD dwKeySpec,
            PointerByReference phUserKey
    );

    /**
     *
     * @param ctx A handle to the key to be exported.
     *
     * @param hPublicKey A handle to the key used to encrypt the exported key.
     *
     * @param dwBlobType The type of key BLOB to be exported.
     *
     * @param pbData Buffer that receives the key BLOB. If NULL, only the required size is returned in dwDataLen.
     *
     * @param dwDataLen On entry the size of the pbData buffer, on return the number of bytes of the key BLOB.
     *
     * @return If the function succeeds, the function returns TRUE.
     */
    boolean CryptExportKey(
            Pointer ctx,
            Pointer hPublicKey,
            int dwBlobType,
            int dwFlags,
            Pointer pbData,
            IntByReference dwDataLen
    );

    /**
     * @param phKey Pointer to the HCRYPTKEY handle of the imported key if the function is successful.
     *
     * @return If the function succeeds, the function returns TRUE.
     *
     * @throws LastErrorException
     */
    boolean CryptImportKey(
            Pointer hProv,
            Pointer pbData,
            int dwDataLen,
            int hPubKey,
            int dwFlags,
            PointerByReference phKey
    ) throws LastErrorException;

    /**
     *
     * @param dwFlags This parameter is reserved for future use and must be zero.
     *
     * @return If the function succeeds, the function returns TRUE. If the function fails, it returns FALSE.
     */
    boolean CryptReleaseContext(
            Pointer ctx,
            int dwFlags
    );

    /**
     * @param hKey The handle of the key to be destroyed.
     * @return If the function succeeds, the function returns TRUE. If the function fails, it returns FALSE.
     */
    boolean CryptDestroyKey(Pointer hKey);

  }

  /**
   * CERT_INFO keeps the serial least significant byte first, so bytes are written in reverse
   * order. For example {0x01, 0xAB} becomes "AB01" before padLeftZeros is applied with width 32.
   */
  private static String bytesToSerialNumber(byte[] bytes) {
    char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      // Byte j goes to hex position (length - 1 - j), which reverses the byte order.
      hexChars[(bytes.length - 1 - j) * 2] = HEX_ARRAY[v >>> 4];
      hexChars[(bytes.length - 1 - j) * 2 + 1] = HEX_ARRAY[v & 0x0F];
    }
    return Utils.padLeftZeros(new String(hexChars), 32);
  }

  /**
   * True only when the public key OID is RSA and the certificate carries a CERT_KEY_SPEC property,
   * meaning a private key is linked to it.
   */
  private boolean hasRSAKeyPriv(WinCrypt.CERT_CONTEXT certCtx) {
    String alg = certCtx.pCertInfo.SubjectPublicKeyInfo.Algorithm.pszObjId;
    if (!Crypt32.szOID_RSA.equals(alg)) {
      return false;
    }

    IntByReference keySpecSize = new IntByReference();
    // A null buffer asks only for the property size. Success means the property exists.
    return Crypt32.INSTANCE.CertGetCertificateContextProperty(
            certCtx,
            Crypt32.CERT_KEY_SPEC_PROP_ID,
            null,
            keySpecSize
    );
  }

  /**
   * Lists only RSA certificates with a linked private key. Each item is marked installed.
   */
  @Override
  public List<CertItem> refreshInstalledCerts() {

    List<CertItem> certs = new ArrayList<>();

    Pointer hCertStore = Crypt32.INSTANCE.CertOpenSystemStore(null, "My");
    WinCrypt.CERT_CONTEXT certCtx = null;

    //listStoreCertficates
    while ((certCtx = Crypt32.INSTANCE.CertEnumCertificatesInStore(hCertStore, certCtx)) != null) {

      if (!hasRSAKeyPriv(certCtx)) {
        continue;
      }

      char[] buffer = new char[512];
      Crypt32.INSTANCE.CertNameToStr(Crypt32.X509_ASN_ENCODING, certCtx.pCertInfo.Subject, WinCrypt.CERT_X500_NAME_STR, buffer, buffer.length);
      String subject = Native.toString(buffer);

      // When searchCN yields null, the whole X.500 subject becomes the display name.
      String friendlyname = Objects.toString(Utils.searchCN(subject), subject);
      String serialNumber = bytesToSerialNumber(certCtx.pCertInfo.SerialNumber.getData());
      Date notAfter = certCtx.pCertInfo.NotAfter.toDate();

      // The private key is considered exportable when the size of its PRIVATEKEYBLOB can be queried
      PointerByReference hCryptProv = new PointerByReference();
      WinDef.DWORDByReference pdwKeySpec = new WinDef.DWORDByReference();

      WinDef.BOOLByReference pfCallerFreeProvOrNCryptKey = new WinDef.BOOLByReference();
      // Flags 0 request a legacy CryptoAPI handle and not an NCrypt key, because CryptGetUserKey
      // and CryptExportKey below accept only CryptoAPI handles.
      Crypt32.INSTANCE.CryptAcquireCertificatePrivateKey(
              certCtx,
              0,
              null,
              hCryptProv,
              pdwKeySpec,
              pfCallerFreeProvOrNCryptKey
      );

      PointerByReference phUserKey = new PointerByReference();
      Advapi32.INSTANCE.CryptGetUserKey(hCryptProv.getValue(), pdwKeySpec.getValue(), phUserKey);
      IntByReference pdwDataLen = new IntByReference(0);
      // A null buffer asks only for the PRIVATEKEYBLOB size. Success is taken as "exportable".
      boolean exportable = Advapi32.INSTANCE.CryptExportKey(
              phUserKey.getValue(),
              null,
              Advapi32.PRIVATEKEYBLOB,
              0,
              null,
              pdwDataLen
      );
      // The key handle, and the provider handle when the caller must free it, are released.
      if (phUserKey.getValue() != null) {
        Advapi32.INSTANCE.CryptDestroyKey(phUserKey.getValue());
      }
      if (pfCallerFreeProvOrNCryptKey.getValue().booleanValue()) {
        Advapi32.INSTANCE.CryptReleaseContext(hCryptProv.getValue(), 0);
      }

      CertItem item = CertItem.builder()
              .installed(true)
              .name(friendlyname)
              .serialNumber(serialNumber)
              .expireDate(Utils.toLocalDate(notAfter))
              .exportable(exportable)
              .build();
      certs.add(item);
    }
    Crypt32.INSTANCE.CertCloseStore(hCertStore, 0);

    return certs;
  }

  /**
   * Deletes the first certificate whose serial matches. Throws both when none matches and when
   * deletion fails.
   */
  @Override
  @SneakyThrows
  public void remove(CertItem item) {
    Pointer hCertStore = Crypt32.INSTANCE.CertOpenSystemStore(null, "My");
    WinCrypt.CERT_CONTEXT certCtx = null;
    boolean deleted = false;
    while ((certCtx = Crypt32.INSTANCE.CertEnumCertificatesInStore(hCertStore, certCtx)) != null) {
      String serialNumber = bytesToSerialNumber(certCtx.pCertInfo.SerialNumber.getData());
      if (!item.getSerialNumber().equals(serialNumber)) {
        continue;
      }
      // CertDeleteCertificateFromStore frees the context whether it succeeds or not. The loop must
      // therefore break and not pass it back to the enumerator.
      deleted = Crypt32.INSTANCE.CertDeleteCertificateFromStore(certCtx);
      break;
    }
    // The store is closed before the result is checked, so a failed delete still releases it.
    Crypt32.INSTANCE.CertCloseStore(hCertStore, 0);
    if (!deleted) {
      throw new Exception("No se pudo eliminar!");
    }
  }

  /**
   * Tries a native PFX import first. On any failure it re-encodes the file with BouncyCastle and
   * imports again. An error from the second attempt propagates.
   */
  @Override
  @SneakyThrows
  public void add(CertItem item) {
    String alias = item.getName();
    String password = item.getPassword();

    // The file name from the item is resolved against a fixed directory.
    byte[] buffer = Files.readAllBytes(new File(ConfigFile.certsDirectory, item.getFilename()).toPath());
    try {
      this.pfxNativeImport(buffer, password, alias);
      return;
    } catch (Throwable e) {
      log.warn("No se pudo cargar directamente", e);
      log.info("Intentando corregir el certificado");
    }

    // The entry is rewritten with BouncyCastle under the new alias and the import is retried
    try (
            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
            ByteArrayOutputStream out = new ByteArrayOutputStream();) {

      // The "BC" provider has to be registered, or this throws NoSuchProviderException.
      KeyStore store = KeyStore.getInstance("PKCS12", "BC");
      store.load(in, password.toCharArray());

      // Only the first alias is used. An empty store makes nextElement throw
      // NoSuchElementException.
      String inalias = store.aliases().nextElement();
      KeyStore.PasswordProtection protectionParameter = new KeyStore.PasswordProtection(password.toCharArray());
      KeyStore.Entry entry = store.getEntry(inalias, protectionParameter);

      KeyStore store2 = KeyStore.getInstance("PKCS12", "BC");
      // Loading from null creates an empty store for the rewritten entry.
      store2.load(null, password.toCharArray());
      // The entry is stored under the item's name, and the same password protects both the key and
      // the file.
      store2.setEntry(alias, entry, protectionParameter);
      store2.store(out, password.toCharArray());

      this.pfxNativeImport(out.toByteArray(), password, alias);
    }
  }

  /**
   * Imports the PFX into a temporary store. It then names the first RSA certificate with a key
   * after the alias and adds it to the user's "My" store.
   */
  private void pfxNativeImport(byte[] buffer, String password, String alias) throws Exception {
    WinCrypt.DATA_BLOB pfx = new WinCrypt.DATA_BLOB(buffer);
    // CRYPT_EXPORTABLE is what later lets refreshInstalledCerts report the key as exportable and
    // lets export write it out. CRYPT_USER_KEYSET keeps the key in the user profile.
    Pointer memstore = Crypt32.INSTANCE.PFXImportCertStore(pfx, password, Crypt32.CRYPT_USER_KEYSET | Crypt32.CRYPT_EXPORTABLE);
    if (memstore == null) {
      throw new Exception("Formato PFX incompatible " + alias);
    }

    //Se modifica el ALIAS, que no se ha renombrado con keytool
    WinCrypt.CERT_CONTEXT certCtx = null;
    while ((certCtx = Crypt32.INSTANCE.CertEnumCertificatesInStore(memstore, certCtx)) != null) {
      if (!hasRSAKeyPriv(certCtx)) {
        continue;
      }
      WinCrypt.DATA_BLOB friendlyName = new WinCrypt.DATA_BLOB();
      // Wide characters plus the terminating null. For example, alias "ABC" gives 2 * (3 + 1) = 8
      // bytes.
      int size = Native.WCHAR_SIZE * (alias.length() + 1);
      Pointer m = new Memory(size);
      m.setWideString(0, alias);
      friendlyName.pbData = m;
      friendlyName.cbData = size;
      boolean changed = Crypt32.INSTANCE.CertSetCertificateContextProperty(certCtx, Crypt32.CERT_FRIENDLY_NAME_PROP_ID, 0, friendlyName);
      if (!changed) {
        log.warn("No se puedo modificar el alias al acertificado " + alias);
      }
      // Breaking keeps certCtx pointing at the chosen certificate. Continuing the enumeration
      // would free it.
      break;
    }

    // Null here means the enumeration finished without finding an RSA certificate with a private
    // key.
    if (certCtx == null) {
      Crypt32.INSTANCE.CertCloseStore(memstore, 0);
      throw new Exception("No se encontró ninguna clave privada que importar " + alias);
    }

    Pointer currentUserMyStore = Crypt32.INSTANCE.CertOpenSystemStore(null, "My");
    // CERT_STORE_ADD_NEW fails when the same certificate is already in "My", so importing it twice
    // throws below.
    boolean added = Crypt32.INSTANCE.CertAddCertificateContextToStore(currentUserMyStore, certCtx, Crypt32.CERT_STORE_ADD_NEW, null);

    // The context is freed and both stores are closed before the result is checked, so a failed add
    // still releases them.
    Crypt32.INSTANCE.CertFreeCertificateContext(certCtx.getPointer());
    Crypt32.INSTANCE.CertCloseStore(currentUserMyStore, 0);
    Crypt32.INSTANCE.CertCloseStore(memstore, 0);
    if (!added) {
      throw new Exception("No se pudo importar el certificado de " + alias);
    }

  }

  /**
   * Finds the installed certificate by serial number. It exports it with its private key and
   * writes the PFX, re-encoded by BouncyCastle, into the fixed directory, named after the alias.
   */
  @Override
  @SneakyThrows
  public void export(CertItem item) {
    String alias = item.getName();

    // The PFX password comes from searchNIFCIF on the alias. When that yields null, a fixed
    // fallback is used.
    String password = Objects.toString(Utils.searchNIFCIF(alias), "123456");

    Pointer hCertStore = Crypt32.INSTANCE.CertOpenSystemStore(null, "My");
    WinCrypt.CERT_CONTEXT certCtx = null;
    while ((certCtx = Crypt32.INSTANCE.CertEnumCertificatesInStore(hCertStore, certCtx)) != null) {
      String serialNumber = bytesToSerialNumber(certCtx.pCertInfo.SerialNumber.getData());
      if (!item.getSerialNumber().equals(serialNumber)) {
        continue;
      }
      break;
    }
    // certCtx is non-null only when the loop broke on a matching serial.
    if (certCtx == null) {
      Crypt32.INSTANCE.CertCloseStore(hCertStore, 0);
      throw new Exception("No se encontró el certificado " + item.getSerialNumber());
    }

    Pointer memStore = Crypt32.INSTANCE.CertOpenStore(Crypt32.CERT_STORE_PROV_MEMORY, Crypt32.X509_ASN_ENCODING | Crypt32.PKCS_7_ASN_ENCODING, null, 0, null);
    if (memStore == null) {
      throw new Exception("No se pudo crear el almacen temporal " + alias);
    }
    WinCrypt.CERT_CONTEXT.ByReference newCertCtxRef = new WinCrypt.CERT_CONTEXT.ByReference();
    // A link, not a copy, so the temporary store refers to the installed certificate and its key
    // properties.
    boolean ok = Crypt32.INSTANCE.CertAddCertificateLinkToStore(memStore, certCtx, Crypt32.CERT_STORE_ADD_NEW, newCertCtxRef);
    if (!ok) {
      throw new Exception("No se puedo importar la clave publica al almacen temporal " + alias);
    }

    int exportFlags = Crypt32.EXPORT_PRIVATE_KEYS | Crypt32.REPORT_NOT_ABLE_TO_EXPORT_PRIVATE_KEY | Crypt32.REPORT_NO_PRIVATE_KEY;
    WinCrypt.DATA_BLOB.ByReference cdb = new WinCrypt.DATA_BLOB.ByReference();
    // First call with an empty blob only fills cbData with the required size.
    ok = Crypt32.INSTANCE.PFXExportCertStoreEx(memStore, cdb, password, null, exportFlags);
    if (!ok) {
      throw new Exception("No se pudo exportar obtener el tamaño del nuevo certifcado " + alias);
    }

    // The buffer is sized exactly to cbData, and the second call fills it.
    cdb.pbData = new Memory(cdb.cbData);
    ok = Crypt32.INSTANCE.PFXExportCertStoreEx(memStore, cdb, password, null, exportFlags);
    if (!ok) {
      throw new Exception("No se pudo exportar el certifcado " + alias);
    }

    byte[] buffer = cdb.getData();
    if (buffer == null) {
      throw new Exception("No se pudo obtener los datos del certificado " + alias);
    }

    // The link, whose address the add wrote at the start of newCertCtxRef, and the found context
    // are freed so that the stores are released by the close calls.
    Crypt32.INSTANCE.CertFreeCertificateContext(newCertCtxRef.getPointer().getPointer(0));
    Crypt32.INSTANCE.CertFreeCertificateContext(certCtx.getPointer());
    Crypt32.INSTANCE.CertCloseStore(memStore, 0);
    Crypt32.INSTANCE.CertCloseStore(hCertStore, 0);

    // Drops every character outside ASCII letters, digits, "_" and space, then turns runs of
    // spaces into "_". For example "Pérez, Ana 1" becomes "Prez_Ana_1.p12". An alias with no kept
    // characters gives ".p12".
    final String filename = alias.replaceAll("[^A-Za-z0-9_ ]", "").replaceAll(" +", "_") + ".p12";

    try (
            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
            FileOutputStream out = new FileOutputStream(new File(ConfigFile.certsDirectory, filename));) {

      // Loading and storing through BouncyCastle re-encodes the exported PFX under the same
      // password.
      KeyStore store = KeyStore.getInstance("PKCS12", "BC");
      store.load(in, password.toCharArray());
      store.store(out, password.toCharArray());
    }

  }

  public void nonExportableHack() {
  }

}
