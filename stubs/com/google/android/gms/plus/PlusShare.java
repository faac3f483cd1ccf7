// Stand-in for Google+'s share builder (play-services-plus is not served here): builds the intent that asks
// the Google+ app to post text and a link from the signed-in person to the chosen recipients.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an ACTION_SEND intent aimed at the Google+ package; text, link, sender id and recipient
 * ids and names go into that intent as extras under the keys declared here, and the launching
 * activity passed to Builder is ignored.
 */
public final class PlusShare {
    private static final String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";
    private static final String EXTRA_SENDER_ID = "sender_id";
    private static final String EXTRA_RECIPIENT_IDS = "recipient_ids";
    private static final String EXTRA_RECIPIENT_NAMES = "recipient_names";
    private static final String EXTRA_CONTENT_URL = "content_url";

    public static Person createPerson(final String id, final String displayName) {
        return new Person() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage(GOOGLE_PLUS_PACKAGE);

        public Builder(Activity launchingActivity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setRecipients(Person user, List<Person> recipients) {
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (Person p : recipients) {
                ids.add(p.getId());
                names.add(p.getDisplayName());
            }
            intent.putExtra(EXTRA_SENDER_ID, user.getId())
                    .putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids)
                    .putStringArrayListExtra(EXTRA_RECIPIENT_NAMES, names);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra(EXTRA_CONTENT_URL, uri);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
