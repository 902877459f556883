// Stand-in for the vendor SDK: one value written to a device property.
package com.mitenia.aylasdk;

import java.util.Date;

public class AylaDatapoint<T> {
    private final T value;
    private final Date createdAt;

    public AylaDatapoint(T value, Date createdAt) {
        this.value = value;
        this.createdAt = createdAt;
    }

    public T getValue() { return value; }
    public Date getCreatedAt() { return createdAt; }
}
