/*
 * SQL builder that reuses SQLBuilder, with the names it uses to store values in a query prefixed
 * by this class's name. buildCubeQuery writes a derived table that selects the distinct
 * primary-key columns of each dimension's table, aliased by position. It stores the SQL text in
 * the query under SQL_STRING and returns it.
 */
package za.co.pelvito.olap;

import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.base.sql.SQLBase;
import za.co.pelvito.base.sql.SQLBuilder;
import za.co.pelvito.iquery.IQuery;
import za.co.pelvito.util.Log;

public class Builder extends SQLBuilder {

    public Builder( SQLBase meta) {
        super(meta);
        // Sets the names under which this builder stores values in a query, so they do not collide
        // with other builders' entries.
        SQL_STRING = Builder.class.getName() + ".sql.string";
        SQL_KEYSELECT = Builder.class.getName() + ".sql.keyselect";
        SQL_ORDINALS = Builder.class.getName() + ".sql.ordinals";
    }

    private String buildCubeQuery( Cube cube, IQuery query) {

        String sqlString;
        String alias = "keys";
        StringBuilder sb = new StringBuilder("select ");
        sb.append( " from (select distinct ");
        // With no dimensions the inner select gets neither columns nor tables.
        if (!cube.getDimensions().isEmpty()) {
            // Dimension i uses the table alias "alias" + i; with two dimensions keyed k0 and k1
            // the column list reads "alias0.k0 as k0, alias1.k1 as k1".
            for ( int i = 0; i < cube.getDimensions().size(); i++) {
                if (i > 0)
                    sb.append(", ");
                KeyAtom key = cube.getDimensions().get(i).getPrimaryKey();
                String as = ("alias" + i);
                addKeyAtom( sb, key, as);
            }
            sb.append(" from "); 
            // The from list follows the same order, so each alias matches its column; the tables
            // are listed with commas and no join condition.
            for ( int i = 0; i < cube.getDimensions().size(); i++) {
                if (i > 0)
                    sb.append(", ");
                KeyAtom key = cube.getDimensions().get(i).getPrimaryKey();
                sb.append(meta.getTableName(key)).append(" alias").append(i);
            }                
        }

        for ( int i = 0; i < cube.getDimensions().size(); i++) {
            cube.getDimensions().get(i).getPrimaryKey();
        }
        sb.append(") as ").append( alias);
        Log.Devout(sb.toString());
        sqlString = sb.toString();
        // The SQL is stored on the query under SQL_STRING as well as returned.
        query.put( SQL_STRING, sqlString);
        return sqlString;
    }
    
    public final StringBuilder addKeyAtom( StringBuilder sb, KeyAtom keyAtom, String alias) {        

        // With a null alias only the bare column name is written; otherwise the text is
        // alias.column as column.
        if (alias != null)
            sb.append(alias).append(".").append(keyAtom.getMetaKey()).append(" as ");
        sb.append(keyAtom.getMetaKey());
        return sb;
    }

}
