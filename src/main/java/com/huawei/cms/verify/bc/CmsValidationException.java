package com.huawei.cms.verify.bc;

/**
 * A validation failure carrying a CmscbbErr code and an optional message. getMessage() holds the
 * code and, where given, the message.
 */
public class CmsValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final CmscbbErr errorCode;

    private final String errorMessage;

    public CmsValidationException(CmscbbErr errorCode) {
        this(errorCode, null);
    }

    public CmsValidationException(CmscbbErr errorCode, String errorMessage) {
        super(errorMessage == null ? String.valueOf(errorCode) : errorCode + ": " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public CmscbbErr getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
