package ru.alrelia.data;

/**
 * The account in head.user of profile.api. avatar and avatar_xl are paths on the files host.
 */
public class User {
    public int id;
    public String email;
    public String username;
    public String avatar;
    public String avatar_xl;
    public int gender;
}
