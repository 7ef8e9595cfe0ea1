package za.co.pelvito.base.legacy;

import java.sql.ResultSet;

import za.co.pelvito.base.ICube;
import za.co.pelvito.base.sql.SQLTask;
import za.co.pelvito.iquery.IQuery;

/**
 * This task handles the execution of an SQL query against a {@link LegacyBase}, producing legacy cubes.
 *
 * @see za.co.pelvito.base.legacy.LegacyBase
 * @see za.co.pelvito.base.sql.SQLTask
 */

public class LegacyTask extends SQLTask
{
    public LegacyTask(LegacyBase base, IQuery query, Object... args)
    {
        super(base, query, args);
    }

    /**
     * Wraps each result set in a legacy Cube so rows are read through LegacyBase's metadata.
     */
    protected ICube getCube(ResultSet results)
    {
        return new Cube((LegacyBase) base, query, results);
    }
}
