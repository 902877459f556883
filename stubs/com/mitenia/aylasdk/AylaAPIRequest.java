// Stand-in for the vendor SDK: a request handle; EmptyResponse answers requests that return no data.
package com.mitenia.aylasdk;

public class AylaAPIRequest {
    public static class EmptyResponse {
    }
}
