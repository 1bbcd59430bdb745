/*
 * Stand-in for the sign-in service's AuthUtil: it keeps the credential the current thread signed in
 * with.
 */
package com.adventnet.authentication.util;

public class AuthUtil {
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }

    public record Credential(String sessionId) {
        public String getSessionId() {
            return sessionId;
        }
    }
}
