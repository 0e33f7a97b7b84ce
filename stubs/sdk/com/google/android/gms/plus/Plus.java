// Stand-in for Google+: the current person is the account the client connected with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api API = new Api();
    public static final People PeopleApi = new People();

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return new Person(client.requireAccount(API));
        }
    }

    public static final class Person {
        private final String mId;

        Person(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
