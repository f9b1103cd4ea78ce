/*
 * Pairs a label with a value that is already formatted as text.
 */
package app.core.model;

/**
 * One label and value row of the statistics card.
 */
public class StatEntry {
    public String label;
    public String value;
}
