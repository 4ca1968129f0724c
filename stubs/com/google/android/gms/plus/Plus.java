// Stand-in for Google Play services' Plus API. The signed-in account is null (signed out) until a
// test's own call sets PeopleApi.signedIn.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Object API = new Object();
    public static final Object SCOPE_PLUS_LOGIN = new Object();
    public static final People PeopleApi = new People();

    public static class People {
        public Person signedIn;

        /**
         * Returns the person a test stored in signedIn rather than the signed-in account's
         * profile, and null while the client is not connected.
         */
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? signedIn : null;
        }
    }

    public static class Person {
        private final String id;
        private final String displayName;
        private final String url;

        public Person(String id, String displayName, String url) {
            this.id = id;
            this.displayName = displayName;
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getUrl() {
            return url;
        }
    }
}
