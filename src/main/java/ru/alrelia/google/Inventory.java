package ru.alrelia.google;

/**
 * What a successful inventory query hands its listener. The app's listeners read the owned
 * subscriptions and their price from the billing service themselves.
 */
public class Inventory {
}
