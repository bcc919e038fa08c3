package com.huawei.cms.verify.bc;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Private object identifiers under the enterprise arc 1.3.6.1.4.1.2011. The values below the arc
 * are this project's choice: certificates meant for this library must carry the same values.
 */
public interface HuaweiObjectIdentifiers {
    /**
     * Extended key usage of a release-signing certificate
     */
    ASN1ObjectIdentifier ID_HW_KP_RELEASE_SIGNING = new ASN1ObjectIdentifier("1.3.6.1.4.1.2011.2.1.1");

    /**
     * Certificate extension that marks a link certificate, which may be used after it expires
     */
    ASN1ObjectIdentifier ID_HW_EXT_LINKCERT = new ASN1ObjectIdentifier("1.3.6.1.4.1.2011.2.2.1");
}
