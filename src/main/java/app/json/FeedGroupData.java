/*
 * Field-only type whose feedIds stays null until it is set.
 */
package app.json;

import java.util.List;

/** JsonData of a FeedGroup module: the database ids of its feeds. */
public class FeedGroupData {
    public List<Long> feedIds;
}
