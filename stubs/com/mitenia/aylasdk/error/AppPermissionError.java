// Stand-in for the vendor SDK: a permission or phone state the request needs is missing.
package com.mitenia.aylasdk.error;

public class AppPermissionError extends AylaError {
    public AppPermissionError(String message) {
        super(ErrorType.AppPermissionError, message);
    }
}
