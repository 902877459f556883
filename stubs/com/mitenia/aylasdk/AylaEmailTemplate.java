// Stand-in for the vendor SDK: which mail template the cloud sends, and its subject.
package com.mitenia.aylasdk;

public class AylaEmailTemplate {
    public String emailTemplateId;
    public String emailSubject;
    public String emailBodyHtml;
}
