/*
 * Aggregate of the handler results collected during one transition. It succeeds only if every
 * collected result succeeded.
 */
package za.co.pelvito.fsm;

import java.util.ArrayList;
import java.util.List;

class Result implements IResult<List<IResult<?>>> {
    List<IResult<?>> results = new ArrayList<IResult<?>>();
    @Override
    public boolean success() {
        // An empty list counts as success: no results means nothing failed.
        for (IResult<?> result : results)
            if (!result.success())
                return false;
        return true;
    }
    @Override
    public List<IResult<?>> output() {
        return results;
    }
}
