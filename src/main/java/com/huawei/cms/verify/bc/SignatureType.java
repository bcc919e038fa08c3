package com.huawei.cms.verify.bc;

/**
 * Kind of signature to verify. A release signature requires the release-signing extended key
 * usage; an integrity signature keeps the configured purposes (code signing by default).
 */
public enum SignatureType {
    RELEASE_SIGNATURE,
    INTEGRITY_SIGNATURE
}
