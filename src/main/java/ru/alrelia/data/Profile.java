package ru.alrelia.data;

/**
 * The "profile" part of profile.api; promocode is the user's own code to share.
 */
public class Profile {
    public boolean is_subscribe;
    public String username;
    public DateOfBirth date_of_birth;
    public String promocode;
}
