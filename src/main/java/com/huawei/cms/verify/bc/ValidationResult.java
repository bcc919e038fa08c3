/*
 * Mutable holder for a validation error code and message. The setters return this so calls can be
 * chained, and toString adds the message line only when the code is not OK.
 */
package com.huawei.cms.verify.bc;

public class ValidationResult {
    private CmscbbErr errorCode;
    private String errorMessage;

    /**
     * Both values start as null, so a fresh result is neither OK nor an error until a code is set.
     */
    public ValidationResult() {
        this(null, null);
    }

    public ValidationResult(CmscbbErr errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMessage = errorMsg;
    }

    public CmscbbErr getErrorCode() {
        return errorCode;
    }

    public ValidationResult setErrorCode(CmscbbErr errorCode) {
        this.errorCode = errorCode;

        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ValidationResult setErrorMessage(String errorMsg) {
        this.errorMessage = errorMsg;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Return code: ").append(errorCode);

        // A null code also counts as not OK, so the message line is printed, possibly as null.
        if (errorCode != CmscbbErr.OK) {
            sb.append(System.lineSeparator()).append("Error message: ").append(errorMessage);
        }

        return sb.toString();
    }

}
