/*
 * Immutable holder for a signed-in user's account name, Person profile and access token, which the
 * getters return as-is. getSocialId and toString both read the id from the Person, so they need a
 * non-null person, and the constructor does not check for one.
 */
package com.obnomex.unity3d.plugins.socialnetworking.googleplus;

import com.google.android.gms.plus.model.people.Person;

import java.io.Serializable;

/**
 * Simple class to contain the credentials of the logged user into Google Plus Services.
 */
public class GooglePlusCredentials implements Serializable {
    
    private static final long serialVersionUID = 4100750034903093432L;
    
    private final String accountName;
    private final Person person;
    private final String accessToken;
    
    public GooglePlusCredentials(String accountName, Person person, String accessToken) {
        this.accountName = accountName;
        this.person = person;
        this.accessToken = accessToken;
    }
    
    public String getAccountName() {
        return accountName;
    }
    
    public Person getPerson() {
        return person;
    }
    
    public String getSocialId() {
        // Throws NullPointerException when the credentials were built with a null Person.
        return person.getId();
    }
    
    public String getAccessToken() {
        return accessToken;
    }
    
    @Override
    public String toString() {
        // Built by string concatenation, so a null account name or token prints as "null".
        return "[GooglePlusCredentials account=" +accountName+
                                    " Id="+person.getId()+
                                    " with token " + accessToken + " ]";
    }
}
