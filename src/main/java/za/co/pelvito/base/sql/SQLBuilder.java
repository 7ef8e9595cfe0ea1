package za.co.pelvito.base.sql;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.CIDAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.base.IBinary;
import za.co.pelvito.cache.Delta;
import za.co.pelvito.cache.IDelta;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.iquery.IQuery;
import za.co.pelvito.query.Composite;
import za.co.pelvito.session.Manager;
import za.co.pelvito.util.Log;

/**
 * Builds SQL text for the reaktor schema. Values are inlined as SQL literals; only binary values
 * are passed as ? arguments, collected under SQL_ARGS.
 */
public class SQLBuilder {

    // Database Infrastructure
    public  static final String REACTOR_SCHEMA            = "reaktor";
    public  static final String REACTOR_I                 = REACTOR_SCHEMA + ".i";
    public  static final String REACTOR_N                 = REACTOR_SCHEMA + ".n";

    // Query operation modes
    public static final int MODE_FUNCTION             = 1;
    /**
     * Each mode is a distinct bit: 1, 2 and 4.
     */
    public static final int MODE_JOIN                 = 2;
    public static final int MODE_STREAM               = 4;

    // SQL Parmaeterized statement indicator
    public static final String PARAM_KEY                  = ":key";
    /**
     * These placeholders are filled by plain text replacement in scripts, not bound as JDBC
     * parameters.
     */
    public static final String PARAM_EQIDS                = ":eqids";
    public static final String PARAM_FID                  = ":fid";
    public static final String PARAM_VALUE                = ":value";

    // Standard SQL queries
    private static final String SQL_DB_VERSION            = "select " + REACTOR_SCHEMA + ".getVersion() as version";
    private static final String SQL_BYTEARRAY             = "select " + REACTOR_SCHEMA + ".getByteArray(?,?) as bytes";
    private static final String SQL_NEXTKEY               = "select " + REACTOR_SCHEMA + ".nextID() as nextkey";

    // Updateable SQL modifications
    private static final String SQL_CLEAR_COMPOSITE       = "select " + REACTOR_SCHEMA + ".clearComposite(" + PARAM_KEY + ", " + PARAM_FID + ")";

    // Query attributes
    protected String  SQL_STRING     = SQLBuilder.class.getName() + ".sql.string";
    /**
     * Attribute names are fields so a subclass can rename them; the peer Builder renames all but
     * SQL_ARGS.
     */
    protected String  SQL_KEYSELECT  = SQLBuilder.class.getName() + ".sql.keyselect";
    protected String  SQL_ORDINALS   = SQLBuilder.class.getName() + ".sql.ordinals";
    protected String  SQL_ARGS       = SQLBuilder.class.getName() + ".sql.args";

    // Owning database
    protected SQLBase base = null;

    // Database Metadata
    protected SQLMetaData meta = null;

    /* Construction */
    public SQLBuilder (SQLBase base) {
        this.base = base;
        // The base's meta data must already be set, since it is read only once, here.
        this.meta = base.getMetaData();
    }

    /* Answers an IQuery specifically formed for the databases unique architecture. The initial query has
     * been manufactured by a query builder and should answer valid iquery method calls. The query
     * should also hold standard iquery information in reserved areas managed by the query itself. In addition
     * this builder will append the specific db sql query into the query as well. */
    public IQuery getQuery (IQuery query, Object attribute) throws BaseException {

        // If we already have a query dont make changes
        if (getQuerySQL(query) == null ) {

            // Names are compared by reference, so only the compile-time constants, such as
            // SQLBase's QRY_ fields, select a builder. Any other attribute leaves the query
            // without SQL. The variant name builds with a null interface.
            if (attribute == "za.co.pelvito.base.sql.QRY_VARIANT") buildVariantQuery(query, null);
            else
                if (attribute instanceof Interface) buildVariantQuery(query, (Interface)attribute);
                else
                    if ("za.co.pelvito.base.sql.QRY_XIDS" == attribute) buildXIDsQuery(query);
                    else
                        if ("za.co.pelvito.base.sql.QRY_IIDS" == attribute) buildIIDsQuery(query);
                        else
                            if ("za.co.pelvito.base.sql.QRY_REFERENCES" == attribute) buildReferencesQuery(query);
        }

        return query;

    }

    public String getQuerySQL (IQuery query) {
        return (String)query.get(SQL_STRING);
    }

    /* Database schema/controller version */
    protected String getVersion () {
        return SQL_DB_VERSION;
    }

    /* Custom db function */
    protected String getByteArraySQL () {
        return SQL_BYTEARRAY;
    }

    protected String getNextKeySQL () {
        return SQL_NEXTKEY;
    }

    /**
     * Builds from the query's own key select or its filter, replacing any SQL already set.
     */
    public String buildQuery (IQuery query) {
        // Form the iquery result stream
        buildStreamQuery(query);
        return (String)query.get(SQL_STRING);
    }

    /**
     * The interface is not used; the stream function takes the key array as its one argument.
     */
    public void buildVariantQuery (IQuery query, Interface cid) {
        query.put(SQL_STRING, "select s.id, s.sysid, s.big, s.str, s.ts, s.dbl from  " + REACTOR_SCHEMA + ".stream(?) s order by id, ctrl, sysid");
    }

    /* This method will create a key select and set it into the query object via member 'put' call. */
    public void buildXIDsQuery (IQuery query) {

        // This array overrides the key select conditions
        if (query.get(SQL_KEYSELECT) == null) {
            // Key select sql has not been personally
            // set into the query, prepare default
            query.invalidate(); // IKey key set has been updated
            query.put(SQL_KEYSELECT,"select n.id from " + REACTOR_SCHEMA + ".n n, " + REACTOR_SCHEMA + ".nn nn where nn.iid = any(?) and nn.xid = n.id order by n.id0");
            // nn.iid ensures the correct parent instance id's, n.id-sub-query
        }

        // Form the iquery result stream
        buildStreamQuery(query);

    }

    /* This method will create a key select and set it into the query object via member 'put' call. */
    public void buildIIDsQuery (IQuery query) {

        // This array overrides the key select conditions
        if (query.get(SQL_KEYSELECT) == null) {
            // Key select sql has not been personally
            // set into the query, prepare default
            query.invalidate(); // IKey key set has been updated
            query.put(SQL_KEYSELECT,"select n.id from " + REACTOR_SCHEMA + ".n n where n.sid = any(?)");
        }

        // Form the iquery result stream
        buildStreamQuery(query);

    }

    /* This method will create a key select and set it into the query object via member 'put' call. */
    public void buildReferencesQuery (IQuery query) {

        // This array overrides the key select conditions
        if (query.get(SQL_KEYSELECT) == null) {
            // Key select sql has not been personally
            // set into the query, prepare default
            query.invalidate(); // IKey key set has been updated
            query.put(SQL_KEYSELECT,"select e.id from " + REACTOR_SCHEMA + ".e e where e.eid = any(?)");
        }

        // Form the iquery result stream
        buildStreamQuery(query);

    }

    /**
     * Wraps the key select in a stream call. For example, "select n.id from reaktor.n n where
     * n.sid = any(?)" becomes "select s.id, s.sysid, s.big, s.str, s.ts, s.dbl from
     * reaktor.stream(array(select n.id ...)) as s order by id, ctrl, sysid". With neither a stored
     * key select nor one from the filter, SQL_STRING is set to null.
     */
    protected void buildStreamQuery (IQuery query) {

        // Build the query string
        String keySelect = (String)query.get(SQL_KEYSELECT);
        if (keySelect == null) keySelect = getKeySelect(query.getFilter());

        // Did we have a keyselect
        if (keySelect != null) {

            // Answer a stream ensures single s.id, s.attributecolumn (xid, cid, value)
            StringBuilder select = new StringBuilder(keySelect);
            // Filter arguments are substituted before wrapping, so only placeholders in the key
            // select itself are replaced.
            if (query.getFilter() != null)  setFilterArguments(select, query.getFilter());
            // A key select that already starts with "array" is passed to the stream as it is.
            if (select.indexOf("array") != 0) {
                select.insert(0, "array(");
                select.append(")");
            }
            select.insert(0, "select s.id, s.sysid, s.big, s.str, s.ts, s.dbl from " + REACTOR_SCHEMA + ".stream(");
            select.append(") as s order by id, ctrl, sysid");
            keySelect = select.toString();
            Log.Devout(keySelect);
        }

        // Return final query
        query.put(SQL_STRING, keySelect);

    }

    protected String getKeySelect (IFilter filter) {
        return new SQLFilters(this.meta).getKeySelect(filter);
    }

    /**
     * Replaces each ":alias.name" in the text with the literal of that argument; for alias f,
     * ":f.name" might become 'abc'. Composites recurse into their members. Inactive filters, along
     * with all their members, are left unreplaced.
     */
    protected final void setFilterArguments (StringBuilder sql, IFilter filter) {
        if (filter.isActive()) {
            if (filter instanceof Composite) {
                for (IFilter innerFilter : ((Composite)filter).getFilters()) setFilterArguments(sql, innerFilter);
            } else {
                // Apply the filters
                Object[] arguments = filter.getParameters();
                for (int i = 0; i < arguments.length; i++) {
                    // Determine the argument name, add alias suffix
                    String search = ":" + filter.getAlias() + "." + arguments[i], replace = null;
                    // Locate the keyword/s within the sql string builder and replace with argument value
                    int find = -1;
                    while ((find = sql.indexOf(search)) != -1) {
                        // Found an instance of the argument index, replace with value
                        replace = toSQLString(filter.getArgument(arguments[i]));
                        sql.replace(find, find + search.length(), replace);
                    }
                }
            }
        }
    }

    /**
     * Turns the delta into one script of "select ...; " statements. Any failure, including an
     * unsupported value, is rethrown with the SQL built so far.
     */
    public void buildUpdateQuery (IQuery query, IDelta delta) throws BaseException {
        StringBuilder sql = null;
        try {
            sql = new StringBuilder();
            List<Object> args = new ArrayList<Object>();
            // Level the difference, it may have one or many modifications
            // if the modifications are not local they may remain in the differential
            appendModification(null, delta, sql, args);
            // Assign the update query sql and arguments
            query.put(SQL_STRING, sql.toString());
            query.put(SQL_ARGS, args.toArray(new Object[args.size()]));
        } catch (Exception x) {
            throw new BaseException("Unable to obtain an update statement: " + sql, x);
        }

    }

    /**
     * Only deltas with a local key become statements. A Batch or Manager without one is expanded
     * entry by entry, and anything else adds nothing.
     */
    public void appendModification (IDelta previous, IDelta delta, StringBuilder sql, List<Object> arguments) {
        // Append modification if the modification object is within the database
        if (delta.key() != null && delta.key().isLocal(base)) {
            if (delta instanceof Delta.Update) appendUpdate((Delta.Update)delta, previous, sql, arguments);
            else if (delta instanceof Delta.InsertNode) appendInsertNode((Delta.InsertNode)delta, sql);
                else if (delta instanceof Delta.AssignNode) appendAssignNode((Delta.AssignNode)delta, sql);
                    else if (delta instanceof Delta.DeleteNode) appendDeleteNode((Delta.DeleteNode)delta, sql);
        // It was a grouped object
        } else {
            if (delta instanceof Delta.Batch) appendBatch(((Delta.Batch)delta).iterator(), previous, sql, arguments);
            else if (delta instanceof Manager) appendBatch(((Manager)delta).iterator(), previous, sql, arguments);
        }
    }

    /**
     * Composites are written in full; volatile atoms and key atoms are not written.
     */
    public void appendUpdate (Delta.Update delta, IDelta previous, StringBuilder sql, List<Object> arguments) {
        if (delta.atom.isComposite()) appendComposite(delta.atom, null, delta.key, delta.value(), sql, arguments);
        else if (!delta.atom.isVolatile() && !(delta.atom instanceof KeyAtom)) appendPrimitive(delta.atom, null, delta.key(), delta.value(), sql, arguments);
    }

    /**
     * The writer script comes from meta, or the default when meta has none. :key, :fid and :value
     * are filled in that order, and with a field the storage id is the one for that field.
     */
    public void appendPrimitive (IAtom atom, String field, IKey key, Object value, StringBuilder sql, List<Object> arguments) {
        String sqlScript = meta.getWriter(atom);
        if (sqlScript == null) sqlScript = getDefaultWriter(atom);
        // Apply key
        sqlScript = sqlScript.replace(PARAM_KEY, toSQLString(key));
        // Apply storage id
        if (field == null) sqlScript = sqlScript.replace(PARAM_FID, meta.assertedStorageID(atom).toString());
        else sqlScript = sqlScript.replace(PARAM_FID, meta.assertedStorageID(atom, field).toString());
        // Apply value
        String arg = null;
        // Binary values are added to the arguments as each statement is appended, so their order
        // matches the ? marks in the script. Key values use the asserted form.
        if (atom.isBinary()) {
            arguments.add(((IBinary)value).getBytes());
            arg = "?";
        } else if (value instanceof IKey) arg = toAssertedKeyString((IKey)value);
        else arg = toSQLString(value);
        // Collate the script
        sql.append("select ").append(sqlScript.replace(PARAM_VALUE, arg)).append("; ");
    }

    /**
     * A value that is neither a Map nor a List is treated as a Set. So null reaches appendSet and
     * only clears the stored composite.
     */
    public void appendComposite (IAtom atom, String field, IKey key, Object value, StringBuilder sql, List<Object> arguments) {
        if (value instanceof Map)  appendMap(atom, field, key, (Map)value, sql, arguments);
        else if (value instanceof List)  appendList(atom, field, key, (List)value, sql, arguments);
            else appendSet(atom, field, key, (Set)value, sql, arguments);
    }

    /**
     * Maps are not cleared first. Each entry is written with its key's string as field, and a
     * nested composite uses only the inner key.
     */
    protected void appendMap (IAtom atom, String field, IKey key, Map map, StringBuilder sql, List<Object> arguments) {
        Object replace = null;
        for (Object mapKey : map.keySet()) {
            // Primitive
            replace = map.get(mapKey);
            if (replace instanceof Map || replace instanceof List || replace instanceof Set) appendComposite(atom, mapKey.toString(), key, replace, sql, arguments);
            else appendPrimitive(atom, mapKey.toString(), key, replace, sql, arguments);
        }
    }

    /**
     * Clears the stored entries, then writes each element with its position as field: "0", "1",
     * and so on.
     */
    protected void appendList (IAtom atom, String field, IKey key, List list, StringBuilder sql, List<Object> arguments) {
        // Delete then insert defined list entries, up to the defined count
        sql.append(SQL_CLEAR_COMPOSITE.replace(PARAM_KEY, toSQLString(key)).replace(PARAM_FID, field == null ? meta.assertedStorageID(atom).toString() : meta.assertedStorageID(atom, field).toString()) + "; ");
        int index = 0;
        Object replace = null;
        Iterator itrList = list.iterator();
        while (itrList.hasNext()) {
            replace = itrList.next();
            if (replace instanceof Map || replace instanceof List || replace instanceof Set) appendComposite(atom, String.valueOf(index++), key, replace, sql, arguments);
            else appendPrimitive(atom, String.valueOf(index++), key, replace, sql, arguments);
        }
    }

    protected void appendSet (IAtom atom, String field, IKey key, Set set, StringBuilder sql, List<Object> arguments) {
        // Delete then insert defined list entries, up to the defined count
        sql.append(SQL_CLEAR_COMPOSITE.replace(PARAM_KEY, toSQLString(key)).replace(PARAM_FID, field == null ? meta.assertedStorageID(atom).toString() : meta.assertedStorageID(atom, field).toString()) + "; ");
        // A null set still gets the clear statement, so null empties the stored composite.
        if (set == null) return;
        // Indexes follow the Set's iteration order.
        int index = 0;
        Object replace = null;
        Iterator itrList = set.iterator();
        while (itrList.hasNext()) {
            replace = itrList.next();
            if (replace instanceof Map || replace instanceof List || replace instanceof Set) appendComposite(atom, String.valueOf(index++), key, replace, sql, arguments);
            else appendPrimitive(atom, String.valueOf(index++), key, replace, sql, arguments);
        }
    }

    public void appendInsertNode (Delta.InsertNode delta, StringBuilder sql) {
        // Arguments are the key, the base id of the interface in the CID value, then the super,
        // start and end keys in asserted form.
        sql.append("select ").append(REACTOR_SCHEMA).append(".insertNode(").append(toSQLString(delta.key())).append(",").append(meta.assertedBaseID((Interface)delta.values.get(CIDAtom.CID))).append(", ").append(toAssertedKeyString(delta.in.superKey())).append(", ")
        .append(toAssertedKeyString(delta.in.startKey())).append(", ").append(toAssertedKeyString(delta.in.endKey())).append("); ");
    }

    /**
     * Without new hyper keys both hyper arguments are null; otherwise the first two entries are
     * used.
     */
    public void appendAssignNode (Delta.AssignNode delta, StringBuilder sql) {
        sql.append("select ").append(REACTOR_SCHEMA).append(".assignNode(").append(toSQLString(delta.key())).append(", ")
        .append(toAssertedKeyString(delta.newsuper())).append(", ")
        .append(toAssertedKeyString(delta.newhyper() == null ? null : delta.newhyper()[0])).append(", ")
        .append(toAssertedKeyString(delta.newhyper() == null ? null : delta.newhyper()[1])).append("); ");
    }

    public void appendDeleteNode (Delta.DeleteNode delta, StringBuilder sql) {
        sql.append("select ").append(REACTOR_SCHEMA).append(".deleteNode(").append(toSQLString(delta.key())).append("); ");
    }

    /**
     * lastModification moves on for every entry, skipped ones included, so each appended delta
     * gets the entry just before it as previous.
     */
    public void appendBatch (Iterator<IDelta> modifications, IDelta lastModification, StringBuilder sql, List<Object> arguments) {
        IDelta thisModification = null;
        while (modifications.hasNext()) {
            thisModification = modifications.next();
            // Only undoable modifications are appended
            if (thisModification.canUndo()) appendModification(lastModification, thisModification, sql, arguments);
            lastModification = thisModification;
        }
    }

    /**
     * Ordinals are worked out once and then cached in the query. A null result is not cached and
     * is worked out again on the next call.
     */
    public int[] getOrdinals (IQuery query, ResultSet result) {
        int[] ordinals = (int[])query.get(base.getBuilder().SQL_ORDINALS);
        if (ordinals == null) query.put(SQL_ORDINALS, ordinals = getOrdinals(query.getAtomCube().cube, result));
        return ordinals;
    }

    /**
     * Maps each flattened cube position to its 1-based column, or -1 when no column matches. Names
     * compare case-insensitively, either plain or prefixed by the row's first atom. For cube
     * {{a,b},{c}}, a column named B that is second in the result gives {-1,2,-1}. A null result,
     * or any failure, gives null.
     */
    public int[] getOrdinals (IAtom[][] cube, ResultSet result) {
        if (result != null) try {
            // Iterate through each atom in the cube group array and match
            // the column name to the atom reference, mark
            int total = 0;
            for (int i = 0; i < cube.length; total += cube[i].length, i++);
            int[] ordinals = new int[total];
            Arrays.fill(ordinals, -1);
            ResultSetMetaData metaData = result.getMetaData();
            for (int ordinal = 1; ordinal <= metaData.getColumnCount(); ordinal++) {
                // Make an attempt to match the ordinal to atom sequence
                int count = 0;
                for (int i = 0; i < cube.length; i++) {
                    for (int j = 0; j < cube[i].length; j++) {
                        if (cube[i][j] != null && (cube[i][j].getMetaKey().id().toLowerCase().equals(metaData.getColumnName(ordinal).toLowerCase())
                        || (cube[i][0].getMetaKey().id().toLowerCase() + "." + cube[i][j].getMetaKey().id().toLowerCase()).equals(metaData.getColumnName(ordinal).toLowerCase()))) { // Match the table aliased column name
                            ordinals[count + j] = ordinal;
                            // Stops at the first match within a row, but the same column can still
                            // match in later rows.
                            break;
                        }
                    }
                    count += cube[i].length;
                }
            }
            return ordinals;
        } catch (Exception x) { Log.Error(x); }
        return null;
    }

    /**
     * For example, a type id "t_Long" gives reaktor.getLong(:key, array[:eqids]), or getLongSet
     * for a set atom. Key atoms read their own column.
     */
    public String getDefaultReader (IAtom atom) {
        if (atom instanceof KeyAtom) return atom.getMetaKey().id();
        else return REACTOR_SCHEMA + ".get" + getFunctionName(atom.getType().id()) + (atom.isSet() ? "Set" : "") + "(" + PARAM_KEY + ", array[" + PARAM_EQIDS + "])";
    }

    /**
     * Named after the storage class, not the atom type; for example, "s_Text" gives
     * reaktor.setText(:key, :fid, :value).
     */
    public String getDefaultWriter (IAtom atom) {
        if (atom instanceof KeyAtom) return atom.getMetaKey().id();
        else return REACTOR_SCHEMA + ".set" + getFunctionName(meta.getStorageClass(atom).id()) + "(" + PARAM_KEY + ", " + PARAM_FID + ", " + PARAM_VALUE + ")";
    }

    /**
     * Gives the text after the last underscore, or the whole text when there is none.
     */
    private String getFunctionName (String text) {
        return text.substring(text.lastIndexOf('_') + 1);
    }

    /* SQL generation, utility */
    public String toSQLString (Object value) {
        // The first matching type wins, so a value that is both an IMetaNode and an INode is
        // written by its base id. Iterables become a bare comma list and arrays an array[...]
        // literal. Maps throw, and anything else is written unquoted through toString.
        if (value == null) return "null";
            else if (value instanceof IKey) return toSQLString((IKey)value);
                else if (value instanceof Date) return toSQLString((Date)value);
                    else if (value instanceof IMetaNode) return toSQLString((IMetaNode)value);
                        else if (value instanceof INode) return toSQLString((INode)value);
                            else if (value instanceof Iterable<?>) return toSQLString(((Iterable<?>)value).iterator());
                                else if (value instanceof Object[]) return toSQLString((Object[])value);
                                    else if (value instanceof String) return toSQLString((String)value);
                                        else if (value instanceof Boolean) return toSQLString((Boolean)value);
                                        else if (value instanceof Map) throw new UnsupportedOperationException("SQLBuilder: Maps are not supported as a 'primitive type'");
        else return value.toString();
    }

    public String toSQLString (String arg) {
        // Quotes and backslashes are doubled, e.g. it's gives 'it''s' and a\b gives 'a\\b'.
        // toSQLString(Object) handles null before it reaches here.
        StringBuilder string = new StringBuilder("'");
        char chars[] = arg.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\\' || chars[i] == '\'') string.append(chars[i]);
            string.append(chars[i]);
        }
        return string.append("'").toString();
    }

    public String toSQLString (IKey key) {
        // Writes the plain numeric id; the peer Builder overrides this to resolve non-local keys
        // by URI.
        return key == null ? "null" : key.id().toString();
    }

    public String toAssertedKeyString (IKey key) {
        // Same as toSQLString here; subclasses can resolve asserted keys differently.
        return toSQLString(key);
    }

    public String toSQLString (Date date) {
        // Written as quoted Timestamp text, in the form yyyy-mm-dd hh:mm:ss.fffffffff.
        if (!(date instanceof Timestamp)) date = new Timestamp(date.getTime());
        return "'" + date.toString() + "'";
    }

    public String toSQLString (Boolean value) {
        // Booleans become 1 and 0.
        return value == null ? "null" : (value ? "1" : "0");
    }

    // INode interface type
    public final String toSQLString (INode node) {
        return toSQLString(node.getKey());
    }

    /**
     * A meta node without a base id gives null.
     */
    public final String toSQLString (IMetaNode metaNode) {
        Long assertedID = meta.assertedBaseID(metaNode);
        return assertedID == null ? "null" : assertedID.toString();
    }

    // Collection type
    public final String toSQLString (Iterator values) {
        StringBuilder result = new StringBuilder();
        // Compose the appropriate destination value clause
        if (values.hasNext()) result.append(toSQLString(values.next()));
        while (values.hasNext()) result.append(",").append(toSQLString(values.next()));
        return result.length() == 0 ? "null" : result.toString();
    }

    // Array type
    public final String toSQLString (Object[] values) {
        // An empty array gives array[null]; {1, "a"} gives array[1,'a'].
        StringBuilder result = new StringBuilder();
        // Compose the appropriate destination value clause
        for (Object o : values) result.append(",").append(toSQLString(o));
        return "array[" + (result.length() == 0 ? "null" : result.substring(1)) + "]";
    }

    /**
     * The leading comma is swapped for the opening brace: keys 1 and 2 give {1,2}, and no keys
     * give {}.
     */
    public Array getKeyArray (IKey... keys) {
        StringBuilder result = new StringBuilder();
        for (IKey k : keys) result.append(",").append(toSQLString(k));
        return new SQLKeyArray(result.replace(0, 1, "{").append("}").toString(), keys);
    }

    /**
     * Reads every row at once into a list. The cursor is left after the last row and is not
     * closed.
     */
    public static Iterable<Object[]> IterableResultSet (ResultSet resultSet) throws SQLException {
        List<Object[]> backingArray = new ArrayList<Object[]>();
        Object[] row;
        int count = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
            backingArray.add(row = new Object[count]);
            for (int i = 0; i < count; i++) row[i] = resultSet.getObject(i + 1);
        }
        return backingArray;
    }

}
