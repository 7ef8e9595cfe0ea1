/*
 * Builds SQL text for the legacy storage layer and stores it on an IQuery, together with an
 * AtomCube that records which atoms each result row carries. Extended interfaces select a key
 * tuple, the class id and each atom's column from one table. Contexts instead join a start table,
 * an optional link table and an end table on their key columns. Other interfaces fall back to the
 * SQLBuilder behaviour, and each variant statement ends in an '= any (?)' filter on an nid column.
 * Helpers also produce single-key lookup SQL and SQL literals for keys and booleans.
 */
package za.co.pelvito.base.legacy;

import java.util.ArrayList;

import za.co.pelvito.IAtom;
import za.co.pelvito.IContext;
import za.co.pelvito.IKey;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.CIDAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.base.AtomCube;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.base.sql.SQLBuilder;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.iquery.IQuery;
import za.co.pelvito.util.Log;

public final class Builder extends SQLBuilder {

    public static final String REACTOR_TUPLE = "reaktor.tuple";

    public Builder(LegacyBase base) {
        super(base);
        // The inherited query-property keys are set to names under this class, so the SQL string,
        // key select and ordinals this builder stores on a query are keyed by this class's name.
        SQL_STRING = Builder.class.getName() + ".sql.string";
        SQL_KEYSELECT = Builder.class.getName() + ".sql.keyselect";
        SQL_ORDINALS = Builder.class.getName() + ".sql.ordinals";
    }

    @Override
    public void buildVariantQuery(IQuery query, Interface constraint) {
        try {
             // Only interfaces the legacy metadata marks as extended get the legacy SQL; a
             // MetaException from that check or from building is rethrown as a BaseException with
             // no cause attached.
             if (((MetaData)meta).isExtended(constraint))
                 buildLegacyVariantQuery(query, constraint);
             else
                 super.buildVariantQuery(query, constraint);
        } catch (MetaException ex) {
            throw new BaseException("Unable to build a LegacyBase variant query for: " + constraint, null);
        }
    }

    private void buildLegacyVariantQuery(IQuery query, Interface constraint)
            throws MetaException {
        // A context is an edge between two faces, so it takes the edge query, with atom columns
        // included.
        if (constraint instanceof IContext) {
            buildLegacyEdgeQuery(query, (IContext) constraint, true);
        }
        else {
            MetaData md = (MetaData) meta;
            String storage = MetaData.table(
                md.getStorage(constraint));
            ArrayList<IAtom> atoms = new ArrayList<IAtom>();
            StringBuilder sb = new StringBuilder("select");

            // The id column is the primary tuple of the row, combining the asserted base id with
            // this table's nid.
            atoms.add(KeyAtom.ID);
            sb.append(" ").append(primaryTuple(constraint, MetaData.table(md.getStorage(constraint)))).
                append(" as \"").append(KeyAtom.ID.getMetaKey().id()).append("\"");

            atoms.add(CIDAtom.CID);
            sb.append(", ").append(meta.assertedBaseID(constraint)).append("::bigint").
                    append(" as \"").append(CIDAtom.CID.getMetaKey().id()).
                        append("\"");

            // SID and HYPS take a place in the atom list although this statement selects no column
            // for them.
            atoms.add(KeyAtom.SID);

            atoms.add(KeyAtom.HYPS);
            legacyAtoms(sb, constraint, storage, atoms);
            // The single placeholder is compared with '= any', so it is bound to a collection of
            // nids and selects every matching row in one statement.
            sb.append(" from ").append(storage).
                    append(" where ").append(storage).
                    append(".nid = any (?)");

            ArrayList<ArrayList<IAtom>> listAtoms = new ArrayList<ArrayList<IAtom>>();
            listAtoms.add(atoms);

            query.setAtomCube(new AtomCube(listAtoms));
            query.put(SQL_STRING, sb.toString());
        }
    }

    public void buildXIDsQuery(IQuery query, IContext context)
            throws BaseException {
        // Builds the same edge SQL as the variant path but without the interface's atom columns.
        buildLegacyEdgeQuery(query, context, false);
    }

    public void buildLegacyEdgeQuery(IQuery query, IContext constraint,
            boolean withAtoms)
            throws BaseException {
        try {
            // a0 names the start table and a1 the end table; l0 is used only when the context has
            // a link start key, meaning start and end are joined through a link table.
            String aliasStart = "a0", aliasLink = null, aliasEnd = "a1";
            MetaData md = (MetaData) meta;
            String[] startKey = md.legacyStartKey(constraint);
            String[] linkStartKey = md.legacyLinkStartKey(constraint);
            String[] linkEndKey = md.legacyLinkEndKey(constraint);
            String[] endKey = md.legacyEndKey(constraint);
            ArrayList<IAtom> atoms = new ArrayList<IAtom>();
            StringBuilder sb = new StringBuilder("select ");

            atoms.add(KeyAtom.ID);
            // With a link table, the edge id is the base id with the link row's nid. Without one,
            // it is the base id with both the start and end nids, for example '(7::bigint, a0.nid,
            // a1.nid)' for base id 7.
            if (linkStartKey != null) {
                aliasLink = "l0";
                sb.append(" ").append(primaryTuple(constraint.getInterface(), aliasLink)).
                        append(" as \"").append(KeyAtom.ID.getMetaKey().id()).append("\"");
            }
            else {
                sb.append(" ").append(primaryTuple(constraint.getInterface(), aliasStart, aliasEnd)).
                        append(" as \"").append(KeyAtom.ID.getMetaKey().id()).append("\"");
            }

            atoms.add(CIDAtom.CID);
            sb.append(", ").append(meta.assertedBaseID(constraint.getInterface())).append("::bigint").
                append(" as \"").append(CIDAtom.CID.getMetaKey().id()).append("\"");

            atoms.add(KeyAtom.SID);
            atoms.add(KeyAtom.HYPS);

            // The HYPS column is a pair of tuples, one for the start face from a0 and one for the
            // end face from a1; Cube.toKeyArray splits its text back into keys.
            sb.append(", (").
                    append(primaryTuple(md.legacyStartFace(constraint), aliasStart)).
                    append(",").
                    append(primaryTuple(md.legacyEndFace(constraint), aliasEnd)).
                    append(")").
                    append(" as \"").append(KeyAtom.HYPS.getMetaKey().id()).append("\"");

            // Atom columns are read from the link table when there is one, otherwise from the
            // start table.
            if (withAtoms) {
                // Add Atoms using Aliases
                legacyAtoms(sb, constraint.getInterface(), aliasLink != null ? aliasLink : aliasStart, atoms);
            }

            // Add Table and Alias
            sb.append(" from ").append(MetaData.table(md.legacyStartStorage(constraint))).
                    append(" as ").append(aliasStart);
            if (aliasLink != null) {
                sb.append(", ").append(MetaData.table(md.legacyLinkStorage(constraint))).
                        append(" as ").append(aliasLink);
            }
            sb.append(", ").append(MetaData.table(md.legacyEndStorage(constraint))).
                    append(" as ").append(aliasEnd);

            // Add Where clause
            sb.append(" where ");
            // Every join clause ends with ' and ', which the filter placeholder appended below
            // completes; if the placeholder were not always appended, the SQL would end in a
            // dangling 'and'.
            if (aliasLink != null) {
                // Join start and end through the link table
                join(sb, aliasStart, startKey, aliasLink, linkStartKey);
                join(sb, aliasLink, linkEndKey, aliasEnd, endKey);
            }
            else {
                join(sb, aliasStart, startKey, aliasEnd, endKey);
            }

            // The edge query with atoms and a link table filters on the link nid. In every other
            // case it filters on the start nid.
            if (withAtoms) {
                // Add filter placeholder
                if (aliasLink != null) {
                    sb.append(aliasLink).append(".nid").append(" = any (?)");
                }
                else {
                    sb.append(aliasStart).append(".nid").append(" = any (?)");
                }
            }
            else {
                // Add filter placeholder
                sb.append(aliasStart).append(".nid").append(" = any (?)");
            }

            ArrayList<ArrayList<IAtom>> listAtoms = new ArrayList<ArrayList<IAtom>>();
            listAtoms.add(atoms);

            query.setAtomCube(new AtomCube(listAtoms));
            query.put(SQL_STRING, sb.toString());
        }
        catch (MetaException ex) {
            throw new BaseException("Unable to build a LegacyBase edges query for: " + constraint, null);
        }
    }

    /**
     * Appends one column per atom that has a stored column expression, with ':alias' replaced by
     * the given table or alias name; for example, ':alias.name' with alias a0 becomes 'a0.name'.
     * Every atom is added to the list in interface order, even one without a column, so the list
     * can be longer than the selected columns.
     */
    protected void legacyAtoms(StringBuilder sb, Interface constraint, String storage, ArrayList<IAtom> listAtoms)
            throws MetaException {
        for (IAtom legacyAtom : constraint.getAtoms()) {
            String clause = MetaData.column(
                    ((MetaData) meta).getStorage(legacyAtom));
            if (clause != null) {
                clause = clause.replace(":alias", storage);
                sb.append(", ").append(clause).append(" as ").append("\"").append(legacyAtom.getMetaKey().id()).
                        append("\"");
            }
            listAtoms.add(legacyAtom);
        }
    }

    /**
     * Pairs key1[i] with key2[i] by position, so key2 needs at least key1.length entries. For
     * example, keys {id} and {person_id} with aliases a0 and l0 give 'a0.id = l0.person_id and ';
     * an empty key1 appends nothing.
     */
    protected void join(StringBuilder sb,
            String alias1, String[] key1,
            String alias2, String[] key2) {
        for (int i = 0; i < key1.length; i++) {
            sb.append(alias1).append(".").append(key1[i]).append(" = ");
            sb.append(alias2).append(".").append(key2[i]);
            sb.append(" and ");
        }
    }

    /**
     * A key select already stored on the query takes precedence over one derived from its filter.
     * If neither exists, the stored SQL is set to null and null is returned, so callers must
     * handle a null result.
     */
    @Override
    public String buildQuery(IQuery query) {
        try {
            String alias = "keys";
            String sql;

            sql = (String)query.get(SQL_KEYSELECT);

            Filters filters = new Filters((MetaData) meta);
            ArrayList<IAtom> atoms = new ArrayList<>();

            if (sql == null) {
                sql = filters.getKeySelect(query.getFilter());
            }

            if (sql == null) {
                query.put(SQL_STRING, null);
                return null;
            }

            StringBuilder sb = new StringBuilder("select id");
            atoms.add(KeyAtom.ID);
            // Reads the cid field of the composite id column, matching the CID atom added next to
            // it.
            sb.append(", (id).cid");
            atoms.add(CIDAtom.CID);
            sb.append(" from ");
            sb.append(sql);
            sb.append(" as ").append(alias);

            // Filter arguments are set only when the query has a filter.
            if (query.getFilter() != null)
                setFilterArguments(sb, query.getFilter());

            // Devel
            Log.Devout(sb.toString());

            query.setAtomCube(new AtomCube(new IAtom[][] {
                (atoms.toArray(new IAtom[atoms.size()]))
            }));
            query.put(SQL_STRING, sb.toString());

            return (sb.toString());
        }
        catch (MetaException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Finds a row's nid from its legacy storage key; the single parameter is the legacy key value.
     */
    public String getReactorKeySQL(Interface iface)
            throws MetaException {
        String sql = "select nid from " +
                MetaData.table(
                    ((MetaData)meta).getStorage(iface)) + " where " +
                MetaData.column(((MetaData)meta).getStorageKey(iface)) + "= ?";
        return (sql);
    }

    /**
     * Inverse of getReactorKeySQL: returns the legacy storage key column for a given nid.
     */
    public String getLegacyKeySQL(Interface iface)
            throws MetaException {
        String sql = "select " +
                MetaData.column(
                    ((MetaData)meta).getStorageKey(iface)) + " from " +
                MetaData.table(
                    ((MetaData)meta).getStorage(iface)) + " where nid = ?";
        return (sql);
    }

    /**
     * Produces '(base::bigint, alias.nid, ...)' with one nid per alias, in the order given. For
     * base id 7 and aliases a0, a1 it gives '(7::bigint, a0.nid, a1.nid)'; with no aliases it
     * gives '(7::bigint)'.
     */
    private String primaryTuple(Interface iface, String... aliases)
            throws MetaException {
        StringBuilder sb = new StringBuilder();

        sb.append("(");
        sb.append(meta.assertedBaseID(iface)).append("::bigint");

        for (String alias : aliases) {
            sb.append(", ").append(alias).append(".nid");
        }
        sb.append(")");

        return (sb.toString());
    }

    @Override
    public String toSQLString(IKey id) {
        if (id == null)
            return "null";
        // For a Tuple key, only its first element is rendered; any other id is rendered with
        // toString.
        if (id.id() instanceof Tuple)
            return ((Tuple)id.id()).ids()[0].toString();
        else
            return id.id().toString();
    }

    @Override
    public String toSQLString(Boolean value) {
        return value == null ? "null" : (value ? "true" : "false");
    }
    
}
