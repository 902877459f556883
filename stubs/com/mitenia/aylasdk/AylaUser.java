// Stand-in for the vendor SDK: an account's details for sign-up.
package com.mitenia.aylasdk;

/**
 * Plain fields; the cloud's signUp checks the email and password length.
 */
public class AylaUser {
    private String email;
    private String password;
    private String firstname;
    private String lastname;
    private String country;

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    public String getLastname() { return lastname; }
    public void setLastname(String lastname) { this.lastname = lastname; }
    public void setCountry(String country) { this.country = country; }
}
