/*
 * Stand-in for Google+ people in Play services (Google+ is not served). The current person is the
 * signed-in account, with the "id", "displayName", "gender" and "birthday" that AccountManager
 * keeps as its user data. The people in the user's circles are what a test puts in with
 * setCircles (none at first; null: the people service cannot be reached). They load two a page,
 * answered later on the main looper; a client that is not connected gets SIGN_IN_REQUIRED.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class People {
    private static final int PAGE_SIZE = 2;
    private static List<Person> circles = new ArrayList<Person>();

    /** For tests only: the people in the signed-in user's circles. */
    public static void setCircles(List<Person> people) {
        circles = people;
    }

    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();

        String getNextPageToken();
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        Account account = client.getAccount();
        if (account == null) {
            return null;
        }
        AccountManager accounts = AccountManager.get(client.getContext());
        String gender = accounts.getUserData(account, "gender");
        // The image URL is always null here, so getImage().hasUrl() is false; Play services gives
        // the person's profile photo.
        return new Person(accounts.getUserData(account, "id"), accounts.getUserData(account, "displayName"),
                gender != null ? Integer.parseInt(gender) : 0, accounts.getUserData(account, "birthday"), null);
    }

    public PendingResult<LoadPeopleResult> loadConnected(GoogleApiClient client) {
        // Same as the first page of loadVisible here; Play services loads only the visible people
        // who have also signed up for this app.
        return loadVisible(client, null);
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, int orderBy, String pageToken) {
        // orderBy is ignored, so pages keep setCircles' order; Play services sorts alphabetically
        // or by best match.
        return loadVisible(client, pageToken);
    }

    public PendingResult<LoadPeopleResult> loadVisible(final GoogleApiClient client, final String pageToken) {
        return new PendingResult<LoadPeopleResult>() {
            protected LoadPeopleResult await() {
                if (!client.isConnected() || circles == null) {
                    return unavailable(client);
                }
                int start = pageToken == null ? 0 : Integer.parseInt(pageToken);
                int end = Math.min(circles.size(), start + PAGE_SIZE);
                return result(CommonStatusCodes.SUCCESS, new ArrayList<Person>(circles.subList(start, end)),
                        end < circles.size() ? String.valueOf(end) : null);
            }
        };
    }

    public PendingResult<LoadPeopleResult> load(final GoogleApiClient client, final String... personIds) {
        return new PendingResult<LoadPeopleResult>() {
            protected LoadPeopleResult await() {
                if (!client.isConnected() || circles == null) {
                    return unavailable(client);
                }
                List<String> ids = Arrays.asList(personIds);
                List<Person> found = new ArrayList<Person>();
                // Only people in circles are found here; Play services can load any person by id.
                for (Person person : circles) {
                    if (ids.contains(person.getId())) {
                        found.add(person);
                    }
                }
                return result(CommonStatusCodes.SUCCESS, found, null);
            }
        };
    }

    private static LoadPeopleResult unavailable(GoogleApiClient client) {
        return result(client.isConnected() ? CommonStatusCodes.NETWORK_ERROR : CommonStatusCodes.SIGN_IN_REQUIRED,
                new ArrayList<Person>(), null);
    }

    private static LoadPeopleResult result(int statusCode, final List<Person> people, final String nextPageToken) {
        final Status status = new Status(statusCode);
        return new LoadPeopleResult() {
            public Status getStatus() {
                return status;
            }

            public PersonBuffer getPersonBuffer() {
                return new PersonBuffer(people);
            }

            public String getNextPageToken() {
                return nextPageToken;
            }
        };
    }
}
