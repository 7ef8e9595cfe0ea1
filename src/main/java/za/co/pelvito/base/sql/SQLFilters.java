/*
 * Translates a tree of query filters into one nested SQL subquery selecting matching ids. build
 * walks the tree depth first: each Operator pushes a SQLOperator onto opstack, each leaf appends a
 * SQLFilter to the SQLOperator on top, and pop folds the finished operator into one subquery that
 * it appends to the parent, or stores in sql when the stack empties. A null SQLFilter stands for
 * an empty result and a where of '1=1' for every id; And and Adjacent become empty on any null
 * operand, while Or skips them. Filter values appear as named placeholders of the form
 * :alias.name.
 */
package za.co.pelvito.base.sql;

import java.util.ArrayList;
import java.util.Stack;

import za.co.pelvito.IKey;
import za.co.pelvito.Interface;
import za.co.pelvito.iquery.EOperator;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.net.INet;
import za.co.pelvito.query.Adjacent;
import za.co.pelvito.query.And;
import za.co.pelvito.query.AtomFilter;
import za.co.pelvito.query.ClassFilter;
import za.co.pelvito.query.Composite;
import za.co.pelvito.query.ContextFilter;
import za.co.pelvito.query.EAVFilter;
import za.co.pelvito.query.HorizonFilter;
import za.co.pelvito.query.KeyFilter;
import za.co.pelvito.query.Operator;
import za.co.pelvito.query.Or;
import za.co.pelvito.util.Utils;

/**
 * Converts iQL Filters to SQL Filters.
 */
public class SQLFilters {

    /**
     * Build frame for one operator: filters holds the SQL from its operands in order, and sources
     * holds, at the same index, the operand that produced each entry.
     */
    static class SQLOperator {

        Operator op;
        ArrayList<SQLFilter> filters = new ArrayList<>();
        ArrayList<IFilter> sources = new ArrayList<>();

        SQLOperator(Operator op) {
            this.op = op;
        }

        void add(SQLFilter filter) {
            filters.add(filter);
        }
    }

    static class SQLFilter {

        /**
         * key is the id column exposed to the parent; table is a table name or a parenthesised
         * subquery; where is null when there is no condition.
         */
        String key;
        String table;
        String alias;
        String where;

        SQLFilter(String key, String table, String alias, String where) {
            this.key = key;
            this.table = table;
            this.alias = alias;
            this.where = where;
        }

        /**
         * Marks the filter that matches every id, as made by buildAll.
         */
        boolean isAll() {
            return "1=1".equals(where);
        }
    }

    /**
     * opstack is empty between top-level builds; alix keeps counting across builds, so each alias
     * made by one instance is distinct; sql holds the latest top-level result.
     */
    Stack<SQLOperator> opstack = new Stack<>();
    SQLBase base;
    SQLMetaData meta;
    int alix = 0;
    String sql = null;

    // ===============================================================>
    // Properties
    // ===============================================================>
    public SQLFilters(SQLMetaData meta) {
        this.meta = meta;
    }

    // ===============================================================>
    // Select Clause Creation
    // ===============================================================>
    public String getKeySelect(IFilter filter) {
        // Wrapping a lone leaf in And gives it a frame to add into, since leaves add to
        // opstack.peek(). The result is null when the whole filter is empty.
        if (!(filter instanceof Operator))
            filter = new And(filter);
        build(filter); // Start building from here
        if (!opstack.isEmpty())
            pop(); // Clear the stack if build does not return from main operator
        return sql;
    }

    // ================================================================>
    // Build Filters
    // ================================================================>
    public void build(IFilter filter) {
        // A null filter gives an empty result unless iifNotNull says to skip it; an inactive
        // filter adds nothing, so its operator just has fewer operands. HorizonFilter and
        // EAVFilter are tested before AtomFilter, of which they are subtypes, so their own
        // builders run.
        if (filter.isNull()) {
            if (!filter.iifNotNull())
                buildNull(); // Add null clause if necessary
        } else if (filter.isActive())
            if (filter instanceof Operator)
                build((Operator) filter);
            else if (filter instanceof ClassFilter)
                build((ClassFilter) filter);
            else if (filter instanceof HorizonFilter)
                build((HorizonFilter) filter);
            else if (filter instanceof EAVFilter)
                build((EAVFilter) filter);
            else if (filter instanceof AtomFilter)
                build((AtomFilter) filter);
            else if (filter instanceof KeyFilter)
                build((KeyFilter) filter);
            else if (filter instanceof ContextFilter)
                build((ContextFilter) filter);
            else
                throw new RuntimeException("Currently there is no SQL implementation of this filter class: " + filter.getClass());
    }

    public void buildAll() {
        // Every row of reaktor.i, marked with the '1=1' that and() drops when other operands
        // exist.
        add("id", "reaktor.i", nextAlias(), "1=1");
    }

    public void buildNull() {
        // null is the empty-result marker for the enclosing operator.
        opstack.peek().add(null);
    }

    /**
     * After each operand, sources is padded with that operand until it matches filters in length,
     * so an operand that added nothing gets no entry and one that added a SQLFilter is recorded at
     * its index. pop then replaces this frame with one combined filter in the parent.
     */
    public void build(Operator operator) {
        push(operator);
        SQLOperator sqlop = opstack.peek();
        for (IFilter filter : operator.getOperands()) {
            build(filter);
            while (sqlop.sources.size() < sqlop.filters.size())
                sqlop.sources.add(filter);
        }
        pop();
    }

    public void build(ClassFilter filter) {
        String alias = nextAlias();
        // Example: alias a1 and filter alias c give ' a1.cid in (:c.c)' over reaktor.n.
        add("id", "reaktor.n", alias, " " + alias + ".cid in (:" + filter.getAlias() + "." + filter.getAlias() + ")");
    }

    public void build(KeyFilter filter) {
        String alias = nextAlias();
        add("id", "reaktor.i", alias, " " + alias + ".id in (:" + filter.getAlias() + "." + filter.getAlias() + ")");
    }

    public void build(ContextFilter filter) {
        // Contexts are compared by identity with this SQLBase's context; a match means all ids,
        // otherwise none.
        INet.IContext context = meta.getSQLBase().getINet().getContext(meta.getSQLBase());
        for (IKey.IContext ctx : filter.getContexts()) {
            if (context == ctx) {
                buildAll();
                return;
            }
        }
        buildNull();
    }

    public void build(HorizonFilter filter) {
        if (EOperator.ISNULL.equals(filter.getOperator()))
            build((AtomFilter) filter); // Arguably delegating does not make sense in this case, but it simplifies code
        else {
            String alias = nextAlias();
            String where = "";
            // Example with alias a3, field f, filter alias h, inclusive min and exclusive max:
            // 'a3.f >= :h.min and a3.f < :h.max', followed by the fid clause.
            if (filter.getMin() != null)
                where += alias + "." + meta.getFieldName(filter.getMetaData())
                        + (filter.isMinExclusive() ? " > :" : " >= :") + filter.getAlias() + "." + "min";
            if (filter.getMax() != null) {
                if (where.length() > 0)
                    where += " and ";
                where += alias + "." + meta.getFieldName(filter.getMetaData())
                        + (filter.isMaxExclusive() ? " < :" : " <= :") + filter.getAlias() + "." + "max";
            }
            where += getFidClause(filter, alias);
            add("id", meta.getTableName(filter.getMetaData()), alias, where);
        }
    }

    public void build(EAVFilter filter) {
        if (EOperator.ISNULL.equals(filter.getOperator()))
            build((AtomFilter) filter); // Arguably delegating does not make sense in this case, but it simplifies code
        else {
            String alias = nextAlias();
            String where = "";
            // Attribute and value each use the '~' regular expression match, bound to their own
            // placeholder.
            if (filter.getAttribute() != null)
                where += alias + ".att ~ (:" + filter.getAlias() + "." + "att" + ")";
            if (filter.getValue() != null) {
                if (where.length() > 0)
                    where += " and ";
                where += alias + ".val ~ (:" + filter.getAlias() + "." + "val" + ")";
            }
            where += getFidClause(filter, alias);
            add("id", meta.getTableName(filter.getMetaData()), alias, where);
        }
    }

    public void build(AtomFilter filter) {

        // Does filter dimension exist for atom storage ??
        if (!meta.isRegistered(filter.getAtom().storage())) {
            // Unregistered storage has no table: a negated filter then matches everything and a
            // plain one nothing.
            if (filter.isNot())
                buildAll();
            else
                buildNull();
            return;
        } // If atom filter then do the in-place is null
        else if (EOperator.ISNULL.equals(filter.getOperator()))
            buildIsNullAtomFilter(filter);
        else {
            // Regex matching casts the field to text and takes precedence over the operator; EQ
            // uses 'in' so the parameter may hold a list.
            boolean regEx = filter.isRegEx();

            String alias = nextAlias();
            String where = "";

            // Base where on correct operator
            where = alias + "." + meta.getFieldName(filter.getMetaData());
            if (regEx)
                where += "::text ~ :" + filter.getAlias() + "." + filter.getAlias();
            else if (EOperator.EQ.equals(filter.getOperator()))
                where += " in (:" + filter.getAlias() + "." + filter.getAlias() + ")";
            else if (EOperator.LT.equals(filter.getOperator()))
                where += " < :" + filter.getAlias() + "." + filter.getAlias();
            else if (EOperator.LE.equals(filter.getOperator()))
                where += " <= :" + filter.getAlias() + "." + filter.getAlias();
            else if (EOperator.GE.equals(filter.getOperator()))
                where += " >= :" + filter.getAlias() + "." + filter.getAlias();
            else if (EOperator.GT.equals(filter.getOperator()))
                where += " > :" + filter.getAlias() + "." + filter.getAlias();

            // Check not
            if (filter.isNot())
                where = "not(" + where + ")";
            where += getFidClause(filter, alias);
            // The fid clause comes after the not(...), so negation covers only the comparison.
            // Example: alias a2, field v, filter alias x, LT, negated gives 'not(a2.v < :x.x) and
            // a2.fid in (...)'.
            add("id", meta.getTableName(filter.getMetaData()), alias, where);
        }
    }

    /**
     * Create an fid subclause to append to where clause
     *
     * @param filter
     * @param alias
     * @return fid clause
     */
    private String getFidClause(AtomFilter filter, String alias) {
        // Empty when the filter has no atom, leaving the where unchanged; otherwise it begins with
        // ' and '.
        String fidClause = "";
        // Restrict to the storage id of the atom, if there is one
        if (filter.getAtom() != null)
            fidClause += " and " + alias + ".fid in (" + meta.getStorageID(filter.getAtom()) + ")";
        return fidClause;
    }

    private void buildIsNullAtomFilter(AtomFilter filter) {

        // Stores the faces of the atom's ancestor interface as the cids argument, which the
        // subquery matches through :alias.cids.
        filter.setArgument("cids", new ClassFilter(new Interface[]{(Interface) filter.getAtom().getAncestor()}).getFaces(), true);
        String alias = nextAlias();
        String falias = nextAlias();

        // A derived table of nodes of those classes joined to the field's table on id, with the
        // fid clause inside the join condition. Without not, a left outer join plus 'is null'
        // keeps nodes whose field row is missing or null; with not, an inner join keeps nodes that
        // have a row. The third alias names the derived table, and its where is null because the
        // conditions are inside.
        add("id",
                " (select " + alias + ".id, " + falias + "." + meta.getFieldName(filter.getMetaData()) + " as value" + " from "
                + "reaktor.n" + " " + alias + (filter.isNot() ? " inner" : " left outer") + " join "
                + meta.getTableName(filter.getMetaData()) + " " + falias + " on " + alias + ".id = " + falias + ".id"
                + getFidClause(filter, falias) + " where cid in (:" + filter.getAlias() + ".cids)"
                + (filter.isNot() ? "" : " and " + falias + "." + meta.getFieldName(filter.getMetaData()) + " is null")
                + ") ",
                nextAlias(), null);
    }

    // ===============================================================>
    // Add SQLFilters to Operator
    // ===============================================================>
    protected void push(Operator operator) {
        opstack.push(new SQLOperator(operator));
    }

    protected void add(String key, String table, String alias, String where) {
        opstack.peek().add(new SQLFilter(key, table, alias, where));
    }

    /**
     * Yields a0, a1, a2 and so on.
     */
    protected String nextAlias() {
        return "a" + alix++;
    }

    // ===============================================================>
    // Build Operator Filters
    // ===============================================================>
    protected void pop() {
        SQLFilter filter = null;
        // Any operator other than And, Or or Adjacent folds to null, an empty result. At the top
        // level only the subquery text in table is kept as the final SQL.
        SQLOperator operator = opstack.pop();
        if (operator.op instanceof And)
            filter = and(operator);
        else if (operator.op instanceof Or)
            filter = or(operator);
        else if (operator.op instanceof Adjacent)
            filter = select(operator);

        if (opstack.isEmpty())
            sql = (filter == null ? null : filter.table); // Top level build
        else
            opstack.peek().add(filter);
    }

    /**
     * Lists every kept operand in one from clause and chains each to the one before it by key
     * equality, adding each operand's where with ' and '. A '1=1' operand is dropped while others
     * remain, and ix-- revisits the shifted slot. Example: [all, class filter a1] drops the first,
     * leaving only a1 with no join term. From is empty only when there were no operands, which
     * yields null.
     */
    private SQLFilter and(SQLOperator operator) {
        String from = "";
        String where = "";
        for (int ix = 0; ix < operator.filters.size(); ix++) {
            SQLFilter sf = operator.filters.get(ix);
            if (sf == null)
                return null; // And is null if it includes a null
            else if (sf.isAll() && operator.filters.size() > 1)
                operator.filters.remove(ix--); // Ignore this filter if we have more than one to choose from
            else {
                if (from.length() > 0)
                    from += ", ";
                from += sf.table + " " + sf.alias;
                if (ix > 0)
                    where = Utils.Concat(" and ", where, (operator.filters.get(ix - 1).alias + "." + operator.filters.get(ix - 1).key + " = " + sf.alias + "." + sf.key));
                if (sf.where != null)
                    where = Utils.Concat(" and ", where, sf.where);
            }
        }
        if (where.length() > 0)
            where = " where " + where;
        // The result selects the first kept operand's key under a fresh alias.
        return from.length() > 0
                ? new SQLFilter("id", "(select " + operator.filters.get(0).alias + "." + operator.filters.get(0).key
                        + " from " + from + where + ")", nextAlias(), null)
                : null; // All matches all, don't add to select
    }

    /**
     * Union all of one select per non-null operand keeps duplicate ids; null operands add nothing,
     * and all-null or no operands yield null.
     */
    private SQLFilter or(SQLOperator operator) {
        String union = "";
        for (SQLFilter sf : operator.filters)
            if (sf != null) {
                if (union.length() > 0)
                    union += " union all ";
                // Each operand is selected through its own alias.
                union += "select " + sf.alias + "." + sf.key + " from " + sf.table + " " + sf.alias + (sf.where != null ? " where " + sf.where : "");
            }
        return union.length() > 0 ? new SQLFilter("id", "(" + union + ")", nextAlias(), null) : null;
    }

    private SQLFilter select(SQLOperator operator) {
        // Relation rows are read from reaktor.n under a fresh alias, and each operand is tied to
        // one of its columns: id for the node filter, sid for super, id0 for start, id1 for end,
        // found by identity through sources. An operand matching none of these keeps the previous
        // operand's column.
        Adjacent op = (Adjacent) operator.op;
        String alias = nextAlias();
        String column = "id"; // Returned column
        String from = "reaktor.n " + alias;
        String where = "";

        for (int ix = 0; ix < operator.filters.size(); ix++) {
            SQLFilter sf = operator.filters.get(ix);
            if (sf == null)
                return null; // Adjacent is null if it includes a null
            // Each SQL operand is matched to the operator's filter that produced it.
            IFilter f = operator.sources.get(ix);
            if (from.length() > 0)
                from += ", ";
            if (!from.contains(sf.table + " " + sf.alias)) // Feeble attempt to reduce repeated tables, but won't help with duplicate filters
                from += sf.table + " " + sf.alias;
            if (f == op.getNodeFilter())
                column = "id";
            else if (f == op.getSuperFilter())
                column = "sid";
            else if (f == op.getStartFilter())
                column = "id0";
            else if (f == op.getEndFilter())
                column = "id1";
            if (where.length() > 0)
                where += " and ";
            where += alias + "." + column + " = " + sf.alias + "." + sf.key;
            if (sf.where != null) {
                if (where.length() > 0)
                    where += " and ";
                where += sf.where;
            }
        }
        if (where.length() > 0)
            where = " where " + where;

        // The returned column is chosen apart from the join columns, and renamed to id for the
        // parent; with no returns flag set it stays as the last operand's. Example: returnsEnd,
        // alias a7 and a start operand a4 give '(select a7.id1 as id from reaktor.n a7, ... where
        // a7.id0 = a4.id ...)'.
        if (op.returnsNode())
            column = "id";
        else if (op.returnsSuper())
            column = "sid";
        else if (op.returnsStart())
            column = "id0";
        else if (op.returnsEnd())
            column = "id1";

        return new SQLFilter("id", "(select " + alias + "." + column + " as id from " + from + where + ")", nextAlias(), null);
    }

    // ===============================================================>
    // Test Methods
    // ===============================================================>
    public static void Stdout(IFilter filter) {

        // Prints only leaves, recursing through Composite children.
        if (filter instanceof Composite)
            for (IFilter child : ((Composite) filter).getFilters())
                Stdout(child);
        else
            System.out.println("Filter: " + filter + ", isNull: " + filter.isNull());
    }

}
