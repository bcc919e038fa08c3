package com.huawei.cms.verify.bc;

/**
 * Decides which certificate signature algorithms a chain may use. Every Algorithm is allowed; null,
 * which CertWrapper holds for an unrecognised algorithm, is not.
 */
public class AlgorithmValidator {
    public boolean allowsAlgorithm(Algorithm algorithm) {
        return algorithm != null;
    }
}
