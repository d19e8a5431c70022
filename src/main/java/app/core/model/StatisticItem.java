/*
 * Pairs a display label with its value, both as plain strings.
 */
package app.core.model;

public class StatisticItem {
    public String label;
    public String value;
}
