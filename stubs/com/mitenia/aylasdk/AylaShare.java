// Stand-in for the vendor SDK: a device shared by its owner with another account.
package com.mitenia.aylasdk;

/**
 * Immutable; the short form leaves id and ownerEmail null.
 */
public class AylaShare {
    private final String resourceId;
    private final String userEmail;
    private final String id;
    private final String ownerEmail;

    public AylaShare(String resourceId, String userEmail) {
        this(resourceId, userEmail, null, null);
    }

    public AylaShare(String resourceId, String userEmail, String id, String ownerEmail) {
        this.resourceId = resourceId;
        this.userEmail = userEmail;
        this.id = id;
        this.ownerEmail = ownerEmail;
    }

    public String getId() { return id; }
    public String getUserEmail() { return userEmail; }
    public String getResourceId() { return resourceId; }
    public String getOwnerEmail() { return ownerEmail; }
}
