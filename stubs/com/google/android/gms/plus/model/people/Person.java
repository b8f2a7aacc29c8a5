/*
 * Stand-in for Google+ people in Play services (Google+ is not served): a person and the URL of
 * their image.
 */
package com.google.android.gms.plus.model.people;

public class Person {
    private final String id;
    private final String displayName;
    private final int gender;
    private final String birthday;
    private final Image image;

    /**
     * Play services' Person is an interface with no public constructor; here tests build people
     * directly.
     */
    public Person(String id, String displayName, int gender, String birthday, String imageUrl) {
        this.id = id;
        this.displayName = displayName;
        this.gender = gender;
        this.birthday = birthday;
        this.image = new Image(imageUrl);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public Image getImage() {
        return image;
    }

    public Person freeze() {
        return new Person(id, displayName, gender, birthday, image.url);
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public boolean hasUrl() {
            return url != null;
        }

        public String getUrl() {
            return url;
        }
    }
}
