/*
 * Stand-in for Google+ sharing in Play services (Google+ is not served): the share intent, an
 * ACTION_SEND that carries the text, the content URL (extra "contentUrl") and the recipients' ids
 * (extra "recipientIds"), from the sender (extra "senderId").
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public class PlusShare {
    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        /**
         * The activity is ignored here; Play services' builder also points the intent at the
         * Google+ app.
         */
        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            intent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setRecipients(Person user, List<Person> recipients) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Person recipient : recipients) {
                ids.add(recipient.getId());
            }
            intent.putExtra("senderId", user != null ? user.getId() : null);
            intent.putStringArrayListExtra("recipientIds", ids);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra("contentUrl", uri);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
