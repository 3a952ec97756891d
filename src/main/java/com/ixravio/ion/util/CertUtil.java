package com.ixravio.ion.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Base64;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.DeviceStorageMap;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Objects;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;

public final class CertUtil {

    /**
     * Alias of the client key entry inside the PKCS12 key store
     */
    public static final String CLIENT_CERTIFICATE_ALIAS = "ixravio certificate";

    public static final String CERT_FILE_NAME = "/clientcert.p12";

    public static final String CERT_V2 = "/v2";

    public static final String CERT_PROD = "/prod";
    public static final String CERT_NONPROD = "/nonprod";

    public static final String TAG = CertUtil.class.getSimpleName();

    /**
     * Delete all client certificates from the device and clear the stored certificate map.
     */
    public static synchronized void deleteAllClientCertsFromDevice() {
        Logger.d(TAG, "deleteClientCertFromDevice");
        // delete all from files
        if (DeviceStorageUtil.isBeforeR()) {
            // Certificate files exist only before R; from R onward they live only in the device
            // storage map.
            File toDeleteLegacy = SDCardUtil.getIxravioDirectory();
            if (toDeleteLegacy.exists()) {
                File v2 = new File(toDeleteLegacy, CERT_V2);
                if (v2.exists()) {
                    deleteDirectory(v2);
                }
            }
        }

        final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
        // Clearing the whole map removes every environment and region at once.
        deviceStorage.setKeyValue("CERT_SERIAL_NUMBERS_KEY", null);

        final IonAuthnApplication application = IonAuthnApplication.getInstance();

        // Dropping both maps makes getCertInformation start with empty caches.
        prodCertInfos = null;
        nonprodCertInfos = null;
        // Runs after the caches are cleared.
        application.invalidateRequestQueue();
    }

    /**
     * Delete a client certificate from the application data folder on the device.
     *
     * @param prod     indicator for the environment (prod/nonprod)
     * @param regionId the region id
     */
    public static synchronized void deleteClientCertFromDevice(final boolean prod, final String regionId) {
        Logger.d(TAG, "deleteClientCertFromDevice");
        if (regionId != null) {
            //legacy
            if (DeviceStorageUtil.isBeforeR()) {
                try {
                    boolean deleted = getCertFile(prod, regionId).delete();

                    if (!deleted) {
                        Logger.e(TAG, "failed to delete certificate");
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "failed to delete certificate: ", e);
                }
            }

            final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
            Type mapOfStringType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> certMap = deviceStorage.getKeyValue("CERT_SERIAL_NUMBERS_KEY",
                    mapOfStringType);
            if (certMap != null) {
                final String key = prod ? "PROD_" + regionId :
                        "NON_PROD_" + regionId;
                certMap.remove(key);
            }
            // When no map was stored, null is written back.
            deviceStorage.setKeyValue("CERT_SERIAL_NUMBERS_KEY", certMap, true);
            // Drop the cached key store so that getSSLSocketFactory builds a new SSLSocketFactory
            // instead of reusing the one backed by the deleted certificate.
            reset(prod, regionId);

            final IonAuthnApplication application = IonAuthnApplication.getInstance();
            application.invalidateRequestQueue();
        } else {
            Logger.e(TAG, "RegionId is null. Failed to delete certificate.");
        }
    }

    /**
     * Deletes directory contents
     *
     * @param directoryToDelete the directory to be deleted
     */
    public static void deleteDirectory(final File directoryToDelete) {
        if (directoryToDelete.exists()) {
            if (directoryToDelete.isDirectory()) {
                // Throws NullPointerException if listFiles returns null, which it does when the
                // directory cannot be read.
                for (File file : Objects.requireNonNull(directoryToDelete.listFiles())) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        // The result is ignored. A file that is left behind makes the later delete
                        // of its parent directory fail.
                        file.delete();
                    }
                }
            }
            // File.delete only removes empty directories, so the contents are removed first.
            directoryToDelete.delete();
        }
    }

    /**
     * <p>
     *     Get the certificate file location in the application data folder on the device, creating the needed
     *     directories if they do not exist.
     * </p>
     * <br/>
     * @param prod indicator for the environment (prod/nonprod)
     * @param regionId the region id
     * @return cert The client certificate file.
     */
    public static File getCertFile(final boolean prod, final String regionId) throws IOException {
        Logger.d(TAG, "getCertFile for env/regions");
        // Verify that the memory card is present.
        SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);

        // Make the directory if it does not exist yet
        File toDownload = SDCardUtil.getIxravioDirectory();
        final String INOMEDIA = "/.nomedia";

        if (!toDownload.exists()) {
            // mkdir creates one level only, so the parent of this directory must already exist.
            if (!toDownload.mkdir()) {
                throw new IOException("Could not make directory");
            } else {
                // This tells the MediaScanner to ignore any media in the cert folder.
                new File(toDownload.getAbsolutePath() + INOMEDIA).createNewFile();
            }
        }

        // For prod true and region "r1" this gives "/v2/prod/r1", and the file becomes
        // .../v2/prod/r1/clientcert.p12. A null region id appends "null".
        final StringBuilder path = new StringBuilder()
                .append(CERT_V2)
                .append(prod ? CERT_PROD : CERT_NONPROD)
                .append("/")
                .append(regionId);
        toDownload = new File(toDownload, path.toString());

        if (!toDownload.exists()) {
            // mkdirs creates the v2, environment and region levels in one step.
            if (!toDownload.mkdirs()) {
                throw new IOException("Could not make needed certificate directories");
            }
        }

        return new File(toDownload, CERT_FILE_NAME);
    }

    /**
     * Cache entry for one environment and region. The private constructor means only
     * getCertInformation creates entries.
     */
    public static class CertInfo {
        public KeyStore keyStore;
        public String serialNumber;

        private CertInfo() {
        }
    }

    /**
     * Keyed by region id and created lazily; a null region id is a valid HashMap key.
     */
    public static HashMap<String, CertInfo> prodCertInfos;
    public static HashMap<String, CertInfo> nonprodCertInfos;

    /**
     * Never returns null. A missing or reset entry is replaced by an empty CertInfo that is stored
     * before it is returned.
     */
    public static CertInfo getCertInformation(final boolean prod, final String regionId) {
        if (prod) {
            if (prodCertInfos == null) {
                prodCertInfos = new HashMap<>();
            }
            CertInfo certInfo = prodCertInfos.get(regionId);
            if (certInfo == null) {
                certInfo = new CertInfo();
                prodCertInfos.put(regionId, certInfo);
            }

            return certInfo;
        } else {
            if (nonprodCertInfos == null) {
                nonprodCertInfos = new HashMap<>();
            }
            CertInfo certInfo = nonprodCertInfos.get(regionId);
            if (certInfo == null) {
                certInfo = new CertInfo();
                nonprodCertInfos.put(regionId, certInfo);
            }
            return certInfo;
        }
    }

    /**
     * Obtain the serial number of the client certificate on the device located in the application data folder..
     *
     * @param prod     indicator for the environment (prod/nonprod)
     * @param regionId the region id
     * @return the serial number of the client certificate as hex, or null if certificate was not found
     */
    public static synchronized String getCertificateSerialNumber(final boolean prod, final String regionId) {
        Logger.d(TAG, "getCertificateSerialNumber");
        CertInfo certInfo = getCertInformation(prod, regionId);

        if (certInfo.serialNumber == null) {
            try {
                certInfo.keyStore = getClientCertificate(prod, regionId);

                if (certInfo.keyStore != null) {
                    X509Certificate certificate = (X509Certificate) certInfo.keyStore.getCertificate(CLIENT_CERTIFICATE_ALIAS);

                    if (certificate != null) {
                        // BigInteger.toString(16) gives lowercase hex with no leading zeros, e.g.
                        // serial 255 becomes "ff".
                        certInfo.serialNumber = certificate.getSerialNumber().toString(16);
                    }
                }
            } catch (GeneralSecurityException e) {
                Logger.e(TAG, "Error reading client cert", e);
            }
        }
        return certInfo.serialNumber;
    }

    /**
     * Obtain the client certificate on the device located in the application data folder.
     *
     * @param prod     indicator for the environment (prod/nonprod)
     * @param regionId the region id
     * @return the keystore representing the certificate
     */
    @SuppressLint("TrulyRandom")
    public static synchronized KeyStore getClientCertificate(final boolean prod, final String regionId) throws GeneralSecurityException {
        Logger.d(TAG, "getClientCertificate");
        CertInfo certInfo = getCertInformation(prod, regionId);

        // Only a loaded key store is cached. When no certificate is found, keyStore stays null and
        // every call checks storage again.
        if (certInfo.keyStore == null) {
            if (DeviceStorageUtil.isBeforeR()) {
                // Try to hit the disk.
                Logger.d(TAG, "No certificate cached in memory. Trying disk.");
                byte[] certFileContents = CertUtil.readFromDirectory(prod, regionId);

                if (certFileContents != null) {
                    try {
                        final Encryption keyGen = new Encryption(EncryptionHelper.generateHash().toCharArray());
                        // The decrypted bytes are still the Base64 text that was saved;
                        // createNewKeyStore does the Base64 decode.
                        certFileContents = keyGen.decrypt(certFileContents);
                        createNewKeyStore(certFileContents, certInfo);
                    } catch (EncryptionException e) {
                        Logger.e(TAG, "Exception while decrypting data in CertificateUtils:getClientCertificate()", e);
                        throw new GeneralSecurityException("CertificateUtils:getClientCertificate()", e);
                    }
                }

            } else {
                Type mapOfStringsType = new TypeToken<HashMap<String, String>>() {
                }.getType();
                final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
                HashMap<String, String> certMap = deviceStorage.getKeyValue("CERT_SERIAL_NUMBERS_KEY", mapOfStringsType);
                if (certMap != null) {
                    // Map keys are the environment prefix plus the region id, e.g. "PROD_r1" or
                    // "NON_PROD_r1".
                    String certKey = prod ? "PROD_" + regionId : "NON_PROD_" + regionId;
                    String encodedCert = certMap.get(certKey);
                    if (encodedCert != null) {
                        // The map holds the Base64 text itself, unencrypted, so the bytes go
                        // straight to createNewKeyStore.
                        byte[] cState = encodedCert.getBytes();
                        createNewKeyStore(cState, certInfo);
                    }
                }
            }
        }
        return certInfo.keyStore;
    }

    /**
     * Obtain the base 64 encoded client certificate stored on the device.
     *
     * @param prod     indicator for the environment (prod/nonprod)
     * @param regionId the region id
     * @return the encoded certificate, or null if none was found
     */
    public static synchronized String getEncodedCertificate(final boolean prod, final String regionId) {
        String stringEncodedCert = null;
        // Before R only the encrypted file is read, not the map. A decrypt failure is logged and
        // null is returned.
        if (DeviceStorageUtil.isBeforeR()) {
            byte[] certFileContents = CertUtil.readFromDirectory(prod, regionId);

            if (certFileContents != null) {
                try {
                    final Encryption keyGen = new Encryption(EncryptionHelper.generateHash().toCharArray());
                    stringEncodedCert = new String(keyGen.decrypt(certFileContents));
                } catch (EncryptionException e) {
                    Logger.e(TAG, "Exception while decrypting data in CertificateUtils:getClientCertificate()", e);
                }
            }
        } else {
            Type mapOfCertsType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
            HashMap<String, String> certMap = deviceStorage.getKeyValue("CERT_SERIAL_NUMBERS_KEY", mapOfCertsType);
            if (certMap != null) {
                String certKey = prod ? "PROD_" + regionId : "NON_PROD_" + regionId;
                stringEncodedCert = certMap.get(certKey);
            }
        }
        return stringEncodedCert;
    }

    /**
     * Obtain an ssl socket factory for the device.
     *
     * @param prod     indicator for the environment (prod/nonprod)
     * @param regionId the region id
     * @return the requested socket factory
     */
    public static synchronized SSLSocketFactory getSSLSocketFactory(final boolean prod, final String regionId) {
        Logger.d(TAG, "getSSLSocketFactory");
        // getClientCert
        SSLContext sslContext = null;
        try {
            // A null region id returns null without touching the cache.
            if (regionId != null) {
                final KeyStore clientCert = getClientCertificate(prod, regionId);
                if (clientCert != null) {
                    KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    // The same getTimestamp value that opened the PKCS12 store in
                    // createNewKeyStore is needed again here to unlock the private key.
                    char[] timeStamp = getTimestamp().toCharArray();
                    keyFactory.init(clientCert, timeStamp);
                    KeyManager[] keyM = keyFactory.getKeyManagers();
                    sslContext = SSLContext.getInstance("TLS");
                    // Null trust managers and a null SecureRandom make the context use the
                    // platform defaults.
                    sslContext.init(keyM, null, null);
                    Logger.d(TAG, "getSSLSocketFactory returning client cert backed socket factory");
                    // A new SSLContext is built on every call; only the KeyStore is cached.
                    return sslContext.getSocketFactory();
                }
            }
        } catch (GeneralSecurityException e) {
            Logger.e(TAG, "Exception getting certificate: " + e.getMessage());
        }
        Logger.d(TAG, "getSSLSocketFactory return null");
        return null;
    }

    /**
     * Get the stored encoded certificate for the region provided.
     * @param prod if notify and srg URLs are prod environment
     * @param regionId region id of the environment you need the serial number for
     * @return returns hash map keyed by the environment and region id, empty if no certificate map is stored
     */
    public static HashMap<String, String> getSerialNumbersForRegion(final boolean prod, final String regionId) {
        // prepare our result map
        HashMap<String, String> serialMap = new HashMap<>();
        final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
        // get the hash map of serial numbers from device storage
        Type mapOfStringsType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> certMap = deviceStorage.getKeyValue("CERT_SERIAL_NUMBERS_KEY", mapOfStringsType);
        if (certMap != null) {
            String certKey = prod ? "PROD_" + regionId : "NON_PROD_" + regionId;
            String encodedCert = certMap.get(certKey);
            // The key built here is the same as the one above. The result has a single entry whose
            // value may be null.
            certKey = !prod ? "NON_PROD_" + regionId : "PROD_" + regionId;
            serialMap.put(certKey, encodedCert);
        }
        return serialMap;
    }

    /**
     * Returns the filler text of the timestamp necessary for making a proper password
     *
     * @return String returns the requested timestamp
     */
    public static String getTimestamp() {
        return new StringBuilder()
                .append("50441722270045013174457")
                .append("184978507")
                .append(9)
                .toString();
    }

    /**
     * Check and see if there are any client certs available on the SD card or in device storage
     * @return true = at least one client cert found
     */
    public static boolean hasAnyClientCerts() {
        boolean hasAny = false;
        if (DeviceStorageUtil.isBeforeR()) {
            Logger.d(TAG, "hasAnyClientCerts");
            try {
                SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);
            } catch (IOException e) {
                Logger.e(TAG, "Exception checking SDCardMounted: " + e.getMessage());
                // If the card is not mounted, false is returned without checking the device
                // storage map.
                return false;
            }
            // Check if the clinical.mobile folder exists
            File file = SDCardUtil.getIxravioDirectory();
            if (file.exists()) {
                // Check if the clinical.mobile/v2 folder exists
                File certDir = new File(file, CERT_V2);
                if (certDir.exists()) {
                    File prodCertDir = new File(certDir, CERT_PROD);
                    if (prodCertDir.exists()) {
                        // Only subdirectories are treated as regions; loose files are skipped.
                        File[] prodRegions = prodCertDir.listFiles(File::isDirectory);
                        if (prodRegions != null) {
                            for (File prodRegion : prodRegions) {
                                // There should be regional sub directories, check if any have a certificate
                                File certFile = new File(prodRegion, CERT_FILE_NAME);
                                boolean exists = certFile.exists();
                                if (exists) {
                                    hasAny = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Nonprod folders are only scanned when no prod certificate was found.
                    if (!hasAny) {
                        File nonProdCertDir = new File(certDir, CERT_NONPROD);
                        if (nonProdCertDir.exists()) {
                            File[] nonProdRegions = nonProdCertDir.listFiles(File::isDirectory);
                            if (nonProdRegions != null) {
                                for (File nonProdRegion : nonProdRegions) {
                                    // There should be regional sub directories, check if any have a certificate
                                    File certFile = new File(nonProdRegion, CERT_FILE_NAME);
                                    boolean exists = certFile.exists();
                                    if (exists) {
                                        hasAny = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        // Checked on every API level as a fallback when no file was found.
        if(!hasAny) {
            Type mapOfStringsType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
            HashMap<String, String> certMap = deviceStorage.getKeyValue("CERT_SERIAL_NUMBERS_KEY", mapOfStringsType);
            // Any entry counts, even one whose value is null.
            if (certMap != null && !certMap.isEmpty()) {
                hasAny = true;
            }
        }
        return hasAny;
    }

    /**
     * Check and see if there is a client cert available on the device
     *
     * @param prod     indicator for the environment (prod/nonprod)
     * @param regionId the region id
     * @return true = client certificate exists for the app to use to communicate with the certificate servlet.
     */
    public static boolean hasClientCert(final boolean prod, final String regionId) {
        boolean hasCerts = false;
        if (DeviceStorageUtil.isBeforeR()) {
            Logger.d(TAG, "hasClientCert");
            if (regionId == null) {
                return false;
            }
            try {
                // The key store is loaded and decrypted, so a corrupt or undecryptable file counts
                // as no certificate.
                hasCerts = getClientCertificate(prod, regionId) != null;
            } catch (GeneralSecurityException e) {
                return false;
            }

        } else {
            Type mapOfStringsType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
            HashMap<String, String> certMap = deviceStorage.getKeyValue("CERT_SERIAL_NUMBERS_KEY", mapOfStringsType);
            String encodedCert;

            if (certMap != null) {
                // There is no null check on this path; a null region id looks up "PROD_null" or
                // "NON_PROD_null".
                String certKey = prod ? "PROD_" + regionId : "NON_PROD_" + regionId;
                encodedCert = certMap.get(certKey);
                hasCerts = encodedCert != null;
            }
        }
        return hasCerts;
    }

    /**
     * Store the encoded client certificate in the device storage certificate map.
     *
     * @param encodedCert the encoded client certificate
     * @param prod        if on prod or nonprod environment
     * @param regionId    region id which client cert is being delivered
     */
    public static void mergeFromRetrieve(String encodedCert, boolean prod, String regionId) {
        // A null certificate leaves storage untouched. An existing entry for the same key is
        // overwritten, and in-memory CertInfo entries are left as they are.
        if (encodedCert != null) {
            Type mapOfStringsType = new TypeToken<HashMap<String, String>>() {}.getType();
            final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();

            HashMap<String, String> appDataMap = deviceStorage.getKeyValue("CERT_SERIAL_NUMBERS_KEY", mapOfStringsType);
            if (appDataMap == null) {
                appDataMap = new HashMap<>();
            }

            String key = prod ? "PROD_" + regionId : "NON_PROD_" + regionId;
            appDataMap.put(key, encodedCert);
            deviceStorage.setKeyValue("CERT_SERIAL_NUMBERS_KEY", appDataMap, true);
        }
    }

    public static String readEncodedCertificateFromDeviceMap(final boolean prod, final String regionId,
                                                             DeviceStorageMap deviceStorageMap) {
        String encodedCert = null;
        if (deviceStorageMap != null) {
            try {
                final Type typeOfCertificateMap = new TypeToken<HashMap<String, String>>() {
                }.getType();
                String storageMapResult = deviceStorageMap.get("CERT_SERIAL_NUMBERS_KEY");
                if (storageMapResult != null) {
                    final Gson gson = new Gson();
                    // The stored value is the certificate map as JSON. Malformed JSON is logged
                    // and null is returned.
                    final HashMap<String, String> certificateMap = gson.fromJson(storageMapResult, typeOfCertificateMap);
                    if (certificateMap != null) {
                        String certKey = prod ? "PROD_" + regionId :
                                "NON_PROD_" + regionId;
                        encodedCert = certificateMap.get(certKey);
                    }
                }
            } catch (JsonSyntaxException e) {
                Logger.d(TAG, "Device Storage json error for key " + e.getMessage());
            }
        }
        return encodedCert;
    }

    /**
     * Reads in the certificate file from the external storage accessible directory.
     *
     * @param prod     indicator for the environment (prod/nonprod)
     * @param regionId the region id
     * @return byte[] Returns the contents of the cert file as a byte array if it exists.
     */
    public static byte[] readFromDirectory(final boolean prod, final String regionId) {
        // Logging that a read is about to happen.
        Logger.d(TAG, "readFromDirectory:");

        try {
            // getCertFile creates the region directories even on a read. A missing file or a
            // failure such as an unmounted card returns null.
            File downloadLocation = getCertFile(prod, regionId);
            if (downloadLocation.exists()) {
                return FileUtils.readFileToByteArray(downloadLocation);
            }
        } catch (IOException e) {
            Logger.d(TAG, "readFromDirectory: Exception reading from directory: ", e);
        }
        return null;
    }

    /**
     * Toss mem cache (called when a client cert is deleted)
     *
     * @param prod     indicator for the environment (prod/nonprod)
     * @param regionId the region id
     */
    public static void reset(final boolean prod, final String regionId) {
        if (prod) {
            if (prodCertInfos != null) {
                // A null value makes getCertInformation create a fresh CertInfo on next use, so
                // both keyStore and serialNumber get reloaded from storage.
                prodCertInfos.put(regionId, null);
            }
        } else {
            if (nonprodCertInfos != null) {
                nonprodCertInfos.put(regionId, null);
            }
        }
    }

    /**
     * Reset all encryption caches
     */
    public static void resetAll() {
        // The maps are emptied but stay non-null.
        if (prodCertInfos != null) {
            prodCertInfos.clear();
        }
        if (nonprodCertInfos != null) {
            nonprodCertInfos.clear();
        }
    }

    /**
     * Save the client certificate to our certificate cache in the application data folder.
     *
     * @param encodedCert The encoded client certificate.
     * @param prod        if on prod or nonprod environment
     * @param regionId    region id which client cert is being delivered
     */
    public static synchronized void saveClientCertificate(String encodedCert, final boolean prod, final String regionId) throws GeneralSecurityException {
        Logger.d(TAG, "saveClientCertificate: entering");
        // Save the client certificate to our secure area on disk
        try {
            // Null or empty input returns before anything is changed, including the cache.
            if (NullCheckUtils.isNullOrEmpty(encodedCert)) {
                return;
            }
            if (DeviceStorageUtil.isBeforeR()) {
                CertInfo certInfo = getCertInformation(prod, regionId);
                // The cached key store is cleared before the new file is written, so the next
                // getClientCertificate reads the new certificate from disk.
                certInfo.keyStore = null;

                final Encryption keyGen = new Encryption(EncryptionHelper.generateHash().toCharArray());
                byte[] encrypted = encodedCert.getBytes(Charsets.UTF_8);
                // The file holds the encrypted UTF-8 bytes of the encoded text;
                // getClientCertificate and getEncodedCertificate decrypt with a key built the same
                // way.
                encrypted = keyGen.encrypt(encrypted);

                writeToDirectory(encrypted, prod, regionId);
            }
            // Runs on every API level, so before R the certificate is kept both in the file and in
            // the map.
            Type mapOfStringsType = new TypeToken<HashMap<String, String>>() {}.getType();
            final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();

            HashMap<String, String> appDataMap = deviceStorage.getKeyValue("CERT_SERIAL_NUMBERS_KEY", mapOfStringsType);
            if (appDataMap == null) {
                appDataMap = new HashMap<>();
            }

            String key = prod ? "PROD_" + regionId : "NON_PROD_" + regionId;
            appDataMap.put(key, encodedCert);
            deviceStorage.setKeyValue("CERT_SERIAL_NUMBERS_KEY", appDataMap, true);
        } catch (EncryptionException | IOException e) {
            Logger.e(TAG, "Exception while encrypting data in CertificateUtils:saveClientCertificate(): ", e);
            throw new GeneralSecurityException("CertificateUtils:saveClientCertificate()", e);
        }
        Logger.d(TAG, "saveClientCert finished");
    }

    /**
     * Outputs the certificate bytes to the directory accessible by the application.
     *
     * @param convertedBytes - The byte content to write to the file
     * @param prod           - indicator for the environment (prod/nonprod)
     * @param regionId       - the region id
     */
    public static void writeToDirectory(final byte[] convertedBytes, final boolean prod, final String regionId)
            throws IOException {
        Logger.d(TAG, "writeToDirectory");
        Logger.d(TAG, "writeToDirectory: entry");
        String state = Environment.getExternalStorageState();

        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(state)) {
            Logger.d(TAG, "writeToDirectory: external storage not available! Throwing IOException");
            throw new IOException("Media is not available or ready");
        }

        File downloadLocation = getCertFile(prod, regionId);
        // Overwrites any existing file for this environment and region.
        FileUtils.writeByteArrayToFile(downloadLocation, convertedBytes);
    }

    public static void mergeFromRetrieve(HashMap<String, String> appData) {
        if (appData != null) {
            Type mapOfStringsType = new TypeToken<HashMap<String, String>>() {}.getType();
            final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();

            HashMap<String, String> appDataMap;
            appDataMap = deviceStorage.getKeyValue("CERT_SERIAL_NUMBERS_KEY", mapOfStringsType);
            if(appDataMap == null){
                appDataMap = new HashMap<String, String>();
            }

            // Incoming entries replace stored ones with the same key; other stored keys are kept.
            for (String key : appData.keySet()) {
                appDataMap.put(key, appData.get(key));
            }
            deviceStorage.setKeyValue("CERT_SERIAL_NUMBERS_KEY", appDataMap, true);
        }
    }

    /*
     * Collects the client certificates stored on the SD card and writes them to the
     * device storage certificate map.
     */
    public static synchronized void stageCertificateMigration() {
        // Only the first region with a certificate file is staged for each environment, because of
        // the break in each loop.
        HashMap<String, String> stagingAppDataMap = new HashMap<String, String>();

        if (DeviceStorageUtil.isBeforeR()) {
            try {
                Logger.d(TAG, "stageCertificateMigration");

                SDCardUtil.checkSDCardMounted(R.string.sd_card_not_available);

                File toDownload = SDCardUtil.getIxravioDirectory();
                if (toDownload.exists()) {
                    File certsV2 = new File(toDownload, CERT_V2);

                    if (certsV2.exists()) {
                        String prodRegionId = null;
                        File certsV2Prod = new File(certsV2, CERT_PROD);
                        if (certsV2Prod.exists()) {
                            File[] prodRegions = certsV2Prod.listFiles(File::isDirectory);

                            if (prodRegions != null) {
                                for (File prodRegion : prodRegions) {
                                    // There should be regional sub directories, check if any have a certificate
                                    File certFile = new File(prodRegion, CERT_FILE_NAME);

                                    if (certFile.exists()) {
                                        prodRegionId = prodRegion.getName();
                                        // If decryption fails this is null, and the key is still
                                        // staged with a null value.
                                        String encodedCert = getEncodedCertificate(true, prodRegionId);
                                        String prodKey = "PROD_" + prodRegionId;
                                        stagingAppDataMap.put(prodKey, encodedCert);
                                        break;
                                    }
                                }
                            }
                        }

                        File certsV2NonProd = new File(certsV2, CERT_NONPROD);
                        String nonProdRegionId = null;
                        if (certsV2NonProd.exists()) {
                            File[] nonProdRegions = certsV2NonProd.listFiles(File::isDirectory);

                            if (nonProdRegions != null) {
                                for (File nonProdRegion : nonProdRegions) {
                                    // There should be regional sub directories, check if any have a certificate
                                    File certFile = new File(nonProdRegion, CERT_FILE_NAME);

                                    if (certFile.exists()) {
                                        nonProdRegionId = nonProdRegion.getName();
                                        String encodedCert = getEncodedCertificate(false, nonProdRegionId);
                                        String nonProdKey = "NON_PROD_" + nonProdRegionId;
                                        stagingAppDataMap.put(nonProdKey, encodedCert);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Logger.e(TAG, "Exception reading Certificate files: " + e.getMessage());
                // On an IOException nothing is written, so the stored map is left as it was.
                return;
            }

            final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();

            // The stored map is replaced, not merged, so existing entries not staged here are
            // dropped. From R onward this method does nothing.
            deviceStorage.setKeyValue("CERT_SERIAL_NUMBERS_KEY", stagingAppDataMap, true);
        }
    }

    /**
     * Create a new keystore for a client cert
     * @param certFileContents the client cert in byte array
     * @param certInfo cert information
     */
    public static void createNewKeyStore(byte[] certFileContents, CertInfo certInfo) throws GeneralSecurityException {
        if (certFileContents != null) {
            try {
                byte[] encoded = Base64.decode(certFileContents, Base64.DEFAULT);
                InputStream inputStream = new ByteArrayInputStream(encoded);
                KeyStore keyStore = KeyStore.getInstance("pkcs12");
                // The store password and the key password are the same value; both must match what
                // the PKCS12 file was built with.
                char[] timeStamp = getTimestamp().toCharArray();
                keyStore.load(inputStream, timeStamp);
                // A store without a key under CLIENT_CERTIFICATE_ALIAS is rejected, so it is never
                // put in the cache.
                if (keyStore.getKey(CLIENT_CERTIFICATE_ALIAS, timeStamp) == null) {
                    throw new UnrecoverableKeyException("Key store not valid");
                }

                certInfo.keyStore = keyStore;
            } catch (IOException | IllegalArgumentException | GeneralSecurityException e) {
                String KEYSPEC_EXCEPTION = "CertificateUtils:getClientCertificate()";
                Logger.e(TAG, "Exception while decrypting data in CertificateUtils:getClientCertificate()", e);
                throw new GeneralSecurityException(KEYSPEC_EXCEPTION, e);
            }

        }
    }
}
