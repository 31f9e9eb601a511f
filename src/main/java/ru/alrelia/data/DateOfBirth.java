package ru.alrelia.data;

/**
 * A birth date. The month is 1-based, as ProfileFragment stores it (monthOfYear + 1).
 */
public class DateOfBirth {
    public int day;
    public int month;
    public int year;

    public DateOfBirth() {
    }

    public DateOfBirth(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }
}
