// Stand-in for the vendor SDK: an error inside the SDK itself.
package com.mitenia.aylasdk.error;

public class InternalError extends AylaError {
    public InternalError(String message) {
        super(ErrorType.Internal, message);
    }
}
