/*
 * Stand-in for Google+ people in Play services (see Person): a page of people that may not be read
 * once it is closed.
 */
package com.google.android.gms.plus.model.people;

import java.util.Iterator;
import java.util.List;

public class PersonBuffer implements Iterable<Person> {
    private final List<Person> people;
    private boolean closed;

    public PersonBuffer(List<Person> people) {
        this.people = people;
    }

    public int getCount() {
        // Still the full count after close here; Play services' buffer counts zero once closed.
        return people.size();
    }

    @Override
    public Iterator<Person> iterator() {
        if (closed) {
            throw new IllegalStateException("buffer closed");
        }
        return people.iterator();
    }

    public void close() {
        closed = true;
    }
}
