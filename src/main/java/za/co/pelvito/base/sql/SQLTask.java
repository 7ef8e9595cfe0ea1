/*
 * Runs one query against an SQL data source and wraps any result set it returns as a cube. The
 * constructor resolves the SQL text once: the builder's stored text for the query if it has one,
 * otherwise text built from the query. call then takes a statement, binds the arguments and
 * executes it. Outside a transaction each call releases the data source afterwards; after start
 * the same data source is kept until commit or rollback, and both of these release it.
 */
package za.co.pelvito.base.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.pelvito.base.BaseException;
import za.co.pelvito.base.ICube;
import za.co.pelvito.base.Task;
import za.co.pelvito.iquery.IQuery;

public class SQLTask extends Task {
    protected final SQLBase base;
    protected final IQuery query;
    protected final Object[] args;
    protected final String sql;

    /**
     * Obtained lazily by getDataSource and handed back to the base by releaseDataSource; null
     * means none is held.
     */
    protected SQLDataSource source = null;
    /**
     * True outside a transaction. start sets it false so call keeps the data source, and
     * releaseDataSource sets it true again.
     */
    boolean autoCommit = true;

    /**
     * At most nine digits are captured, so the index always fits in an int: 999999999 is below
     * 2147483647.
     */
    private static final Pattern ARG_PLACEHOLDER = Pattern.compile(":arg(\\d{1,9})");

    public SQLTask(SQLBase base, IQuery query, Object... args) {
        this.base = base;
        this.query = query;
        this.args = args;
        sql = getQuerySQL();
    }

    private String getQuerySQL() {
        String sql = base.getBuilder().getQuerySQL(query);
        // When both lookups give null, sql stays null and nullTask treats the task as having
        // nothing to run.
        if(sql == null) sql = base.getBuilder().buildQuery(query);
        return sql;
    }

    /**
     * Rewrites each in-range :argN as "?" and records N in order, so positional parameter i+1 is
     * bound to args[order.get(i)]. Example: ":arg1 = :arg0" gives "? = ?" with order [1, 0]. An
     * index at or beyond args.length, or any index when args is null, stays as literal text and
     * gets no parameter. An SQLKeyArray argument is written in as its SQL text instead.
     */
    private String toPositional(String sql, List<Integer> order) {
        Matcher m = ARG_PLACEHOLDER.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while(m.find()) {
            int index = Integer.parseInt(m.group(1));
            // a key array is SQL text (a peer base resolves foreign keys by uri in it)
            if(args != null && index < args.length && args[index] instanceof SQLKeyArray)
                m.appendReplacement(sb, Matcher.quoteReplacement(args[index].toString()));
            else if(args != null && index < args.length) {
                order.add(index);
                m.appendReplacement(sb, "?");
            } else
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public SQLDataSource getDataSource() {
        if(source == null) source = base.getDataSource();
        return source;
    }

    public void releaseDataSource() {
        if(source != null) base.releaseDataSource(source);
        source = null;
        autoCommit = true;
    }

    protected PreparedStatement getCachedStatement(String sql) {
        return getDataSource().getCachedStatement(sql);
    }

    protected PreparedStatement getStatement(String sql) {
        return getDataSource().getStatement(sql);
    }

    public boolean nullTask() {
        return sql == null || sql.length() == 0 ;
    }

    @Override
    public void start() {
        // A null or empty query makes start, commit, rollback and call do nothing; call then
        // returns ICube.NullCube.
        if(nullTask()) return ;
        getDataSource().start();
        autoCommit = false;
    }

    @Override
    public void commit() {
        if(nullTask()) return ;
        try {
            getDataSource().commit();
        } finally {
            releaseDataSource();
        }
    }

    @Override
    public void rollback() {
        if(nullTask()) return ;
        try {
            getDataSource().rollback();
        } finally {
            releaseDataSource();
        }
    }

    @Override
    public ICube call() throws BaseException {
        ICube cube = null;
        if(nullTask()) return ICube.NullCube;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = this.sql;
        List<Integer> order = null;

        try {
            try {
                // The raw text is tried first. A hit skips the placeholder rewrite, so order stays
                // null.
                if((stmt =  getCachedStatement(sql)) == null) {

                    // no cached statement: the :argN placeholders become positional parameters
                    if(sql.contains(":arg0")) {
                        order = new ArrayList<>();
                        // Only text containing :arg0 is rewritten. Text whose placeholders begin
                        // at :arg1 goes to the data source unchanged.
                        sql = toPositional(sql, order);
                    }

                    stmt =  getStatement(sql);
                }


                // Rewritten text binds parameter i+1 to args[order.get(i)]. For example, order [1,
                // 0] sends args[1] to the first ? and args[0] to the second.
                if(order != null) {

                    stmt.clearParameters();
                    for(int i = 0; i < order.size(); i++)
                        stmt.setObject(i + 1, args[order.get(i)]);

                } else if(getCachedStatement(sql) != null) {

                    // A cached statement for the raw text gets the arguments in array order,
                    // args[i] as parameter i+1. Parameters left from an earlier run are cleared
                    // first.
                    stmt.clearParameters();
                    if(args != null)
                        for(int i = 0; i < args.length; i++)
                            stmt.setObject(i + 1, args[i]);
                }

                // execute the statement
                if(getDataSource().execute(stmt)) {
                    // Only an execution that reports a result set yields a cube; otherwise call
                    // returns null.
                    rs = stmt.getResultSet();
                    cube = getCube(rs);
                }

                if (rs != null) rs.close();

                return cube;
            }  catch (Exception e) {
                BaseException ex;

                // The message gives the base's context path and the statement's text, or the query
                // text when no statement was obtained.
                if(stmt != null)
                    ex = new BaseException("SQLBase: " + base.getINet().getContext(base).path() + " - Unable to execute query!\n\t" + stmt, e);

                else if(this.sql != null)
                    ex = new BaseException("SQLBase: " + base.getINet().getContext(base).path() + " - Unable to execute query!\n\t" + this.sql, e);

                else
                    ex = new BaseException("SQLBase: " + base.getINet().getContext(base).path() + " - Unable to execute query!\n\t" + "***Unknown***", e);

                throw ex;
            }

        } finally {
            // Skipped inside a transaction, where commit or rollback releases the data source
            // instead.
            if(autoCommit) releaseDataSource();
        }
    }

    protected ICube getCube(ResultSet rs) {
        return new SQLStream(base, rs);
    }


    /**
     * Prints timing for one execution. endTime is in nanoseconds, and the rate is cube.yN() nodes
     * per millisecond: 500 nodes in 2000000 ns prints 2.0ms and 250.0 nodes/ms. SQL longer than
     * 2048 characters is cut to its first 2048, and failures are printed rather than thrown.
     */
    void trace(String sql, PreparedStatement stmt, Object[] attrs, ICube cube, long endTime) {

        try {

            long exec = cube == null ? 0 : cube.yN();
            double msms = endTime == 0 ? 0 : (exec * 1000000d / endTime);
            System.out.println(base.getINet().getContext(base).path() + " (" + base.getClass().getSimpleName() + ")" +
                    ", thread: " + Thread.currentThread().getId() +
                    ", conn: " + stmt.getConnection().hashCode() +
                    "\n  execute: " + (sql.length() > 2048 ? (sql.substring(0, 2048) + "...") : sql) +
                    "\n  time: " + endTime / 1000000d + "ms" +
                    ", for: " + exec + " nodes." +
                    " (" + msms + " nodes/ms)"
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override public void finalize() {

        releaseDataSource();

    }

}
