/*
 * Holds one onboarding page's image resource, title and text. They are set once in the constructor
 * and never changed afterwards.
 */
package ru.alrelia.model;

/**
 * One onboarding page: its background image, title and text.
 */
public class WelcomePage {
    private int imageRes;
    private String title;
    private String description;

    public WelcomePage(int imageRes, String title, String description) {
        this.imageRes = imageRes;
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
