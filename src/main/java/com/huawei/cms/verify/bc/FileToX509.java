package com.huawei.cms.verify.bc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Reads certificates, CRLs and PEM or DER signature data from files or byte arrays. Every read is
 * capped at FILE_LIMIT bytes. All certificate and CRL parsing goes through one shared X.509
 * CertificateFactory.
 */
public final class FileToX509 {
    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

    private static final String CLOSE_BYTE_FAILED_STRING = "Close byte array failed.";

    private static final String CERT_STANDARD = "X.509";

    /**
     * This is 2,000,000 bytes. It also bounds the array in readbuf, so the int cast there cannot
     * overflow.
     */
    private static final long FILE_LIMIT = 2000 * 1000;

    private static String currentProvider = "BC";
    private static CertificateFactory crtFactory = null;

    private FileToX509() {
    }

    /**
     * The factory is built on first use with the provider set at that moment. Later calls to
     * setCurrentProvider do not change the cached factory.
     */
    private static CertificateFactory getCrtFactory() throws CertificateException, NoSuchProviderException {
        if (crtFactory == null) {
            crtFactory = CertificateFactory.getInstance(CERT_STANDARD, currentProvider);
        }
        return crtFactory;
    }

    /**
     * Only an existing file is checked. A missing path passes here and fails later, when the
     * stream is opened.
     */
    private static void checkFileSize(final String path) throws AnnotatedException {
        File file = new File(path);
        if (file.exists() && file.length() > FILE_LIMIT) {
            throw new AnnotatedException("The file size exceeds the upper limit.");
        }
    }

    /**
     * read pem file and get the data
     *
     * @param path the file path
     * @return the file data
     * @throws AnnotatedException if failed to read file
     */
    public static byte[] readPEM(final String path) throws AnnotatedException {
        checkFileSize(path);
        byte[] retData;
        try (InputStream inputStream = Files.newInputStream(Paths.get(path));
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.defaultCharset());
             PemReader pemReader = new PemReader(inputStreamReader)) {
            PemObject pemObj = pemReader.readPemObject();
            // readPemObject returns null when no PEM block is found, so DER or other non-PEM
            // content yields an empty array instead of an error.
            retData = pemObj == null ? new byte[0] : pemObj.getContent();
        } catch (IOException e) {
            // Any read failure, including a missing file, also yields an empty array. Callers
            // treat an empty result as "not PEM".
            retData = new byte[0];
            LOGGER.log(Level.WARNING, CLOSE_BYTE_FAILED_STRING);
        }
        return retData;
    }

    /**
     * read pem data and get the data
     *
     * @param pemBytes the pem data
     * @return the file data
     * @throws AnnotatedException if failed to read file
     */
    public static byte[] readPEM(final byte[] pemBytes) throws AnnotatedException {
        // Limit memory usage
        if (pemBytes == null || pemBytes.length > FILE_LIMIT) {
            // Null input is rejected here as well, with the same size message.
            throw new AnnotatedException("The sig data size exceeds the upper limit.");
        }
        byte[] retData;
        try (InputStream inputStream = new ByteArrayInputStream(pemBytes);
             PemReader pemReader = new PemReader(new InputStreamReader(inputStream, Charset.defaultCharset()))) {
            PemObject pemObj = pemReader.readPemObject();
            retData = pemObj == null ? new byte[0] : pemObj.getContent();
        } catch (IOException e) {
            retData = new byte[0];
            LOGGER.log(Level.WARNING, CLOSE_BYTE_FAILED_STRING);
        }
        return retData;
    }

    /**
     * read der or pem format of sign file and get the data
     *
     * @param path the file path
     * @return the file data
     * @throws AnnotatedException if failed to read file
     */
    public static byte[] readSigFile(final String path) throws AnnotatedException {
        // PEM is tried first. An empty result, including a PEM block with an empty body, falls
        // back to reading the raw file bytes as DER.
        byte[] content = readPEM(path);
        if (content.length == 0) {
            content = readbuf(path);
        }
        return content;
    }

    /**
     * read der or pem format of sign file and get the data
     *
     * @param sigData the file data
     * @return the pkcs7 data
     * @throws AnnotatedException if failed to read sig from pem data
     */
    public static byte[] readSigData(final byte[] sigData) throws AnnotatedException {
        byte[] pemBytes = readPEM(sigData);
        if (pemBytes.length == 0) {
            // Input without a PEM block is returned unchanged and treated as DER.
            pemBytes = sigData;
        }
        return pemBytes;
    }

    /**
     * read file and get the data
     *
     * @param path the file path
     * @return the file data
     * @throws AnnotatedException if failed to read file
     */
    public static byte[] readbuf(final String path) throws AnnotatedException {
        byte[] content;
        File file = new File(path);
        checkFileSize(path);
        try (InputStream inputStream = Files.newInputStream(Paths.get(file.getPath()))) {
            long size = file.length();
            // The array is sized from the file length, which checkFileSize keeps at or below
            // FILE_LIMIT for an existing file.
            content = new byte[(int) size];
            // One read call must return the whole file; any other count is reported as a read
            // error.
            if (inputStream.read(content) != size) {
                throw new AnnotatedException("Read file error.");
            }
        } catch (IOException e) {
            throw new AnnotatedException("Read file error.");
        }
        return content;
    }

    /**
     * @param crtPath the crt path
     * @return the crt object
     * @throws AnnotatedException     exception
     * @throws CertificateException   exception
     */
    public static X509CertificateHolder readCertHolder(final String crtPath)
        throws CertificateException, AnnotatedException {
        File file = new File(crtPath);
        checkFileSize(crtPath);
        try (InputStream inputStream = Files.newInputStream(Paths.get(file.getPath()))) {
            // The certificate is parsed through the provider factory, then re-encoded into a
            // Bouncy Castle holder.
            return new X509CertificateHolder(generateCrt(inputStream).getEncoded());
        } catch (IOException | NoSuchProviderException e) {
            throw new AnnotatedException("read cert file failed.");
        }
    }

    /**
     * read cert from buf and get the cert
     *
     * @param crtBuf the cert buf
     * @return the crt object
     * @throws GeneralSecurityException exception
     * @throws AnnotatedException       exception
     */
    public static X509Certificate readCertBuf(final byte[] crtBuf)
        throws GeneralSecurityException, AnnotatedException {
        X509Certificate certificate = null;
        if (crtBuf != null) {
            try (InputStream inputStream = new ByteArrayInputStream(crtBuf)) {
                certificate = generateCrt(inputStream);
            } catch (IOException ioe) {
                LOGGER.log(Level.WARNING, CLOSE_BYTE_FAILED_STRING);
            }
        }
        // Both null input and a parse that produced no certificate end here.
        if (certificate == null) {
            throw new AnnotatedException("Certificate data is empty.");
        }
        return certificate;
    }

    /**
     * read the crl from source and get the crl object
     *
     * @param source Put two lists and put in CRL that resolves the result
     * @param crlList    crl list
     * @param certList   cert list
     * @param <T>        crl
     * @throws AnnotatedException exception
     * @throws GeneralSecurityException exception
     */
    public static <T> void extractCRLsAndCerts(final T source, final List<X509CRLHolder> crlList,
        final List<X509CertificateHolder> certList)
        throws GeneralSecurityException, AnnotatedException {
        List<X509CRL> tempCrlList = new ArrayList<>();
        List<X509Certificate> tempCertList = new ArrayList<>();
        // Parse into JCA objects first, then append DER-encoded holders to the caller's lists. If
        // a conversion fails, the caller's lists may already hold the earlier entries.
        extractByCRLFileOrBytes(source, tempCrlList, tempCertList);
        try {
            for (X509CRL crl : tempCrlList) {
                crlList.add(new X509CRLHolder(crl.getEncoded()));
            }
            for (X509Certificate cert : tempCertList) {
                certList.add(new X509CertificateHolder(cert.getEncoded()));
            }
        } catch (IOException ioe) {
            throw new AnnotatedException("X509*** to X509***Holder failed.");
        }
    }

    private static <T> void extractByCRLFileOrBytes(final T source, final List<X509CRL> crlList,
        final List<X509Certificate> certList) throws GeneralSecurityException, AnnotatedException {
        // Only a path String or a raw byte array is accepted.
        if (source instanceof String) {
            readCRLs((String)source, crlList, certList);
        } else if (source instanceof byte[]) {
            readCRLBuf((byte[])source, crlList, certList);
        } else {
            LOGGER.log(Level.WARNING, "The type of Param hwCrl is unsupported.");
            throw new AnnotatedException("The type of Param hwCrl is unsupported.");
        }
    }

    /**
     * read the crl from file and get the crl object
     *
     * @param crlPath the crl file path
     * @param crlList    crl list
     * @param certList   cert list
     * @throws AnnotatedException exception
     * @throws GeneralSecurityException exception
     */
    public static void readCRLs(final String crlPath, final List<X509CRL> crlList,
        final List<X509Certificate> certList)
        throws GeneralSecurityException, AnnotatedException {
        readCRLBuf(readbuf(crlPath), crlList, certList);
    }

    /**
     * read the crl from buf and get the crl object
     *
     * @param crlBuf the crl buf
     * @param crlList    crl list
     * @param certList   cert list
     * @throws AnnotatedException exception
     * @throws GeneralSecurityException exception
     */
    public static void readCRLBuf(final byte[] crlBuf,
        final List<X509CRL> crlList, final List<X509Certificate> certList) throws GeneralSecurityException,
        AnnotatedException {
        // Null input adds nothing. Empty input skips the loop, because available() is 0.
        if (crlBuf == null) {
            return;
        }
        // length表示crl的最大长度，用于指定inputStream的读取字节长度，否则使用InputStream.markSupported()失败则会捕获异常，流跳转不到正确位置
        int length = crlBuf.length;
        try (InputStream inputStream = new ByteArrayInputStream(crlBuf)) {
            // Each readCRL call consumes one object and returns the bytes still left, so the loop
            // stops once the stream is drained. This lets one buffer hold several concatenated
            // CRLs and certificates in any order.
            for (int available = inputStream.available(); available != 0;) {
                available = readCRL(inputStream, length, crlList, certList);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, CLOSE_BYTE_FAILED_STRING);
        }
    }

    private static int readCRL(final InputStream inputStream, final int length, final List<X509CRL> crlList,
        final List<X509Certificate> certList)
        throws CertificateException, AnnotatedException, IOException, NoSuchProviderException {
        int result;
        try {
            // Mark before the CRL attempt so that reset rewinds to the start of the same object
            // when it turns out not to be a CRL.
            inputStream.mark(length);
            // 此处必须传crl格式的流数据，若CRL文件中插入Cert，只有crl解析失败后才会跳转到cert处继续解析
            // Calling reset() without having called mark() is not an error.
            // If the mark position has been invalidated, an IOException will be thrown.
            crlList.add(generateCRL(inputStream));
            result = inputStream.available();
        } catch (CRLException crlException) {
            inputStream.reset();
            // After a CRLException the object is re-read as a certificate. If that also fails, the
            // CertificateException ends the whole buffer read.
            X509Certificate cert = generateCrt(inputStream);
            // CRL中包含的自签发证书不参与CRL校验
            if (!CommonUtil.isSelfIssued(cert)) {
                certList.add(cert);
            } else {
                LOGGER.log(Level.WARNING,
                    "CRL has a selfissued certificate. It don't participate in CRL verification.");
            }
            result = inputStream.available();
        }
        return result;
    }

    private static X509Certificate generateCrt(final InputStream inputStream)
        throws CertificateException, NoSuchProviderException, AnnotatedException {
        Certificate cert = getCrtFactory().generateCertificate(inputStream);
        if (!(cert instanceof X509Certificate)) {
            throw new AnnotatedException("get X509Certificate failed!");
        }
        return (X509Certificate)cert;
    }

    private static X509CRL generateCRL(final InputStream inputStream)
        throws NoSuchProviderException, AnnotatedException, CRLException, CertificateException {
        CRL crl = getCrtFactory().generateCRL(inputStream);
        if (!(crl instanceof X509CRL)) {
            throw new AnnotatedException("get X509CRL failed!");
        }
        return (X509CRL)crl;
    }

    public static String getCurrentProvider() {
        return currentProvider;
    }

    /**
     * Takes effect only if called before the factory is first built.
     */
    public static void setCurrentProvider(final String currentProvider) {
        FileToX509.currentProvider = currentProvider;
    }
}
