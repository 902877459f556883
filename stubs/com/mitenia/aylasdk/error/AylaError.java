// Stand-in for the vendor SDK: the error type that every failed request reports.
package com.mitenia.aylasdk.error;

public class AylaError extends Exception {
    public enum ErrorType { AuthError, InvalidArgument, AylaError, ServerError, NetworkError, Timeout, Internal, AppPermissionError }

    private final ErrorType errorType;

    public AylaError(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return errorType + ": " + getMessage();
    }
}
