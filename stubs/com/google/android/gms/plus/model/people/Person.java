// Stand-in for Google+'s Person (play-services-plus is not served here): a person to share with.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();
}
