/*
 * Creates one SignerInformationVerifier per certificate. The signature-name generator,
 * signature-identifier finder and digest calculator provider given at construction pass straight
 * into it. The content verifier provider is made anew on each call by CMSVerifyBuilder from the
 * certificate and the digest-identifier finder. The instance holds no state besides these four
 * fields, so build can be called for each signer in turn.
 */
package com.huawei.cms.verify.bc;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.DigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;

/**
 * Builds signer verifiers whose signatures go through CMSVerifyBuilder, so only the algorithms it
 * lists are accepted, and whose digests come from the given provider.
 */
public class CMSProvider {
    private final CMSSignatureAlgorithmNameGenerator sigNameGenerator;

    private final SignatureAlgorithmIdentifierFinder sigAlgIdFinder;

    private final DigestAlgorithmIdentifierFinder digestAlgIdFinder;

    private final DigestCalculatorProvider digestProvider;

    public CMSProvider(CMSSignatureAlgorithmNameGenerator sigNameGenerator,
        SignatureAlgorithmIdentifierFinder sigAlgIdFinder, DigestAlgorithmIdentifierFinder digestAlgIdFinder,
        DigestCalculatorProvider digestProvider) {
        this.sigNameGenerator = sigNameGenerator;
        this.sigAlgIdFinder = sigAlgIdFinder;
        this.digestAlgIdFinder = digestAlgIdFinder;
        this.digestProvider = digestProvider;
    }

    public SignerInformationVerifier build(X509CertificateHolder cert) throws OperatorCreationException {
        // Any OperatorCreationException from building the verifier provider reaches the caller
        // unchanged.
        return new SignerInformationVerifier(sigNameGenerator, sigAlgIdFinder,
            new CMSVerifyBuilder(digestAlgIdFinder).build(cert), digestProvider);
    }
}
