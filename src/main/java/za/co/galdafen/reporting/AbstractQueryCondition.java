/*
 * Gives its subclasses the same three actions (ignore, include, exclude), created on first request
 * and cached.
 */
package za.co.galdafen.reporting;

abstract class AbstractQueryCondition implements QueryCondition {
    private int[] availableActions;

    @Override
    public int[] getAvailableActions() {
        if (availableActions==null) {
            availableActions = new int[] { ACTION_IGNORE, ACTION_INCLUDE, ACTION_EXCLUDE };
        }
        return availableActions;
    }
}
