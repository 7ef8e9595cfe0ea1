/*
 * Turns a tree of query filters into the text of one SQL subselect over the legacy storage tables.
 * createLegacyFilter maps each filter kind to a Legacy node: leaves carry a table, alias and
 * condition, and operator nodes hold child nodes. Operators work out their class list and select
 * mode from their children on first use and cache both; adding a child clears that cache.
 * getKeySelect picks a root operator and builds it, which builds the children first so their
 * subselect text exists when the parent joins or unions it. Every alias comes from one counter on
 * the Filters instance, so aliases are unique across the whole tree.
 */
package za.co.pelvito.base.legacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import za.co.pelvito.IContext;
import za.co.pelvito.IKey;
import za.co.pelvito.Interface;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.iquery.EOperator;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.net.INet;
import za.co.pelvito.query.Adjacent;
import za.co.pelvito.query.And;
import za.co.pelvito.query.AtomFilter;
import za.co.pelvito.query.ClassFilter;
import za.co.pelvito.query.Composite;
import za.co.pelvito.query.ContextFilter;
import za.co.pelvito.query.HorizonFilter;
import za.co.pelvito.query.KeyFilter;
import za.co.pelvito.query.Operator;
import za.co.pelvito.query.Or;
import za.co.pelvito.util.Utils;

public class Filters
{

	/**
	 * MODE_INIT marks an operator whose mode has not been worked out yet. SELECT_NONE means the
	 * branch matches nothing and adds no select. SELECT_ALL means it matches everything, which
	 * every operator's build() rejects.
	 */
	static int MODE_INIT = -1; 
	static int SELECT_NONE = 0;
	static int SELECT_FILTER = 1;  // We will generate a select statement for this branch.
	static int SELECT_ALL = 2; 
	 
	/**
	 * Source of storage tables, columns, base class ids and link key columns for every node.
	 */
	MetaData meta;

	///////////////////////////////////////////////////////////////////////////////////
	protected LegacyFilter createLegacyFilter(IFilter filter)
	{
		try
		{
			// A null filter becomes a bare node in SELECT_NONE with no table. An inactive filter
			// becomes null, which LegacyOperator.add skips.
			if (filter.isNull())
			{
				return new LegacyFilter();
			}
			else if (!filter.isActive()) 
			{
				return null;
			}
			if (filter instanceof ClassFilter)
			{
				return new LegacyClassFilter((ClassFilter)filter);
			}
			else if (filter instanceof AtomFilter)
			{
				return new LegacyAtomFilter((AtomFilter)filter);
			}
			else if (filter instanceof KeyFilter)
			{
				return new LegacyKeyFilter((KeyFilter)filter);
			}
			else if (filter instanceof ContextFilter)
			{
				return new LegacyContextFilter((ContextFilter)filter);
			}
			else if (filter instanceof And)
			{
				return new LegacyAnd((And)filter);
			}
			else if (filter instanceof Or)
			{
				return new LegacyOr((Or)filter);
			}
			else if (filter instanceof Adjacent)
			{
				return new LegacyAdjacent((Adjacent)filter);
			}
			else
				throw new RuntimeException("Currently there is no Legacy SQL implementation of this filter class: " + filter.getClass());
		}
		catch (MetaException e)
		{ throw new RuntimeException(e); }
	}

	///////////////////////////////////////////////////////////////////////////////////
	class LegacyFilter
	{
		/**
		 * Classes this branch can return rows for. Operators rebuild this list lazily from their
		 * children while it is null.
		 */
		List<Interface> cids = null;
		int mode = SELECT_NONE;
		/**
		 * For leaves this is a storage table name. After build() on an operator or context it is a
		 * parenthesised subselect.
		 */
		String table;
		String alias;
		/**
		 * Condition text without the "where" keyword, or null when the branch has none.
		 */
		String where;

		LegacyFilter() {}

		/**
		 * Looks up the table from cid's storage, so meta must already be set. The node starts as
		 * an active SELECT_FILTER leaf.
		 */
		LegacyFilter(Interface cid, String alias, String where) throws MetaException
		{
			this.cids = new ArrayList<Interface>();
			this.cids.add(cid);
			this.table = MetaData.table(meta.getStorage(cid));
			this.alias = alias;
			this.where = where;
			mode = SELECT_FILTER;
		}

		LegacyFilter(Interface cid, String table, String alias, String where)
		{
			this.cids = new ArrayList<Interface>();
			this.cids.add(cid);
			this.table = table;
			this.alias = alias;
			this.where = where;
			mode = SELECT_FILTER;
		}

		boolean isAll() { return getMode() == SELECT_ALL; };

		boolean isFilter() { return getMode() == SELECT_FILTER; }
		
		boolean isNone() { return getMode() == SELECT_NONE; }
		
		int getMode() { return mode; }

		public void setMode(int mode) 
		{ 
			this.mode = mode; 
		}
		
		List<Interface> getCIDs() { return cids; }

		/**
		 * Leaves are complete once constructed, so there is nothing to build.
		 */
		void build() throws MetaException
		{
		}
		
		/**
		 * Only the root emits a single tuple column named id. Nested selects emit separate cid and
		 * nid columns, which parents join on as alias.nid. root is set in getKeySelect before
		 * build, so this check is valid during building.
		 */
		String primaryKey(Interface cid, String... filterAliases) throws MetaException
		{
			if (this != root) 
				return primaryColumns(cid, filterAliases); 
			else 
				return primaryTuple(cid, filterAliases);
		}

		String getSQL() throws MetaException
		{
			return table;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	class LegacyContextFilter extends LegacyFilter
	{
		/**
		 * The node keeps an empty class list and SELECT_NONE unless one of the filter's contexts
		 * is the very same object as this base's own net context. In that case it selects
		 * everything.
		 */
		LegacyContextFilter(ContextFilter filter) 
		{
			this.cids = new ArrayList<Interface>();
			this.alias = nextAlias();
			INet.IContext context = meta.getSQLBase().getINet().getContext(meta.getSQLBase());
			for (IKey.IContext c : filter.getContexts())
				if (context == c)
				{
					this.mode = SELECT_ALL;
					break;
				}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	class LegacyClassFilter extends LegacyOr
	{
		/**
		 * An Or holding one plain table select per face class. Faces without a storage table are
		 * dropped, and if none remain the Or's mode becomes SELECT_NONE.
		 */
		LegacyClassFilter(ClassFilter filter) throws MetaException
		{
			for (Interface cid : filter.getFaces())
				if (MetaData.table(meta.getStorage(cid)) != null)
					add(new LegacyFilter(cid, nextAlias(), null));
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	class LegacyKeyFilter extends LegacyOr
	{
		LegacyKeyFilter(KeyFilter filter) throws MetaException
		{
			LegacyBase base = (LegacyBase)meta.getSQLBase();
			// Only the class groups returned by splitKeys are used, not the keys inside them. Each
			// class becomes a select whose nid must be in a list parameter named after the filter
			// alias: alias k on a5 gives "a5.nid in (:k.k)".
			for (Interface cid : base.splitKeys(base.filterKeys(true, false, filter.getKeys().toArray(new IKey[filter.getKeys().size()]))).keySet())
			{
				if (MetaData.table(meta.getStorage(cid)) == null) continue;
				String keyAlias = nextAlias();
				add(new LegacyFilter(cid, keyAlias, " " + keyAlias + ".nid in (:" + filter.getAlias() + "." + filter.getAlias() + ")"));
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	class LegacyAtomFilter extends LegacyFilter
	{
		LegacyAtomFilter(AtomFilter filter) throws MetaException
		{
			Interface cid = (Interface)filter.getAtom().getAncestor();
			this.cids = new ArrayList<Interface>();
			// Without a class table or an atom column, the node stays SELECT_NONE with an empty
			// class list and no alias.
			if (MetaData.table(meta.getStorage(cid)) != null)
			{
				String column = MetaData.column(meta.getStorage(filter.getAtom()));
				if (column == null) return;
				this.alias = nextAlias();
				this.cids.add(cid);
				this.table = MetaData.table(meta.getStorage(cid));
				// A column holding "(" is an expression, and the alias goes after every "(". With
				// alias a2, "lower(name)" becomes "lower(a2.name)", while "name" becomes
				// "a2.name".
				String columnName = column.indexOf("(") != -1 ? column.replace("(", "(" + alias + ".") : alias + "." + column;

				// The checks run in this order: null test, range, regex, then plain comparisons.
				// So a regex filter uses "~" whatever its operator. An operator matching no branch
				// leaves where null, and the table is selected unfiltered.
				if (EOperator.ISNULL.equals(filter.getOperator()))
					this.where = columnName + " is null";
				else if (filter instanceof HorizonFilter)
					this.where = getHorizonCondition((HorizonFilter)filter, columnName);
				else if (filter.isRegEx())
					this.where = columnName + "::text ~ :" + filter.getAlias() + "." + filter.getAlias() + "::text";
				else if (EOperator.EQ.equals(filter.getOperator()))
					this.where = columnName + " in (:" + filter.getAlias() + "." + filter.getAlias() + ")";
				else if (EOperator.LT.equals(filter.getOperator()))
					this.where = columnName + " < :" + filter.getAlias() + "." + filter.getAlias();
				else if (EOperator.LE.equals(filter.getOperator()))
					this.where = columnName + " <= :" + filter.getAlias() + "." + filter.getAlias();
				else if (EOperator.GE.equals(filter.getOperator()))
					this.where = columnName + " >= :" + filter.getAlias() + "." + filter.getAlias();
				else if (EOperator.GT.equals(filter.getOperator()))
					this.where = columnName + " > :" + filter.getAlias() + "." + filter.getAlias();
				// Negation wraps whichever condition was chosen above.
				if (filter.isNot()) 
					this.where = "not (" + this.where + ")";
				this.mode = SELECT_FILTER;
			}
		}

		/**
		 * Either bound may be missing, and with both missing the result is null. For example, with
		 * an inclusive min and exclusive max, alias h and column a2.x, the result is "a2.x >=
		 * :h.min and a2.x < :h.max".
		 */
		final String getHorizonCondition(HorizonFilter filter, String column)
		{
			String expr = null;
			if (filter.getMin()!=null)
				expr = column + (filter.isMinExclusive()?" > :":" >= :") + filter.getAlias() + ".min";
			
			if (filter.getMax()!=null)
				expr = (expr!=null?expr+" and ":"") + column + (filter.isMaxExclusive()?" < :":" <= :") + filter.getAlias() + ".max";
			
			return expr;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	abstract class LegacyOperator extends LegacyFilter
	{
		/**
		 * Child nodes in the order they were added. build() joins or unions them in this order.
		 */
		ArrayList<LegacyFilter> filters = new ArrayList<LegacyFilter>();

		LegacyOperator()
		{
			this.mode = MODE_INIT;
		}  

		LegacyOperator(Operator operator) throws MetaException
		{
			this.mode = MODE_INIT;
			for (IFilter filter : operator.getFilters()) add(filter);
		}

		/**
		 * Inactive filters become null and are not added; the null is still returned to the
		 * caller.
		 */
		LegacyFilter add(IFilter filter) throws MetaException
		{	LegacyFilter lfilter = createLegacyFilter(filter);
			if (lfilter!=null) add(lfilter);
			return lfilter;
		}

		boolean isHomogenous()
		{
			return getCIDs().size() == 1; 
		}

		boolean isEmpty()
		{
			return this.filters.isEmpty(); 
		}

		void add(LegacyFilter filter)
		{
			// Clearing the cached classes and mode makes the next getCIDs()/getMode() recompute
			// them over the new child list. Otherwise values computed before this add would stay
			// stale.
			cids = null;
			mode = MODE_INIT;
			filters.add(filter);
		}

		void build() throws MetaException
		{
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	class LegacyAnd extends LegacyOperator
	{
		LegacyAnd() {}

		LegacyAnd(And filter) throws MetaException { super(filter); }

		/**
		 * Intersection of the children's classes, ignoring SELECT_ALL children; the first such
		 * child seeds the list. For example, children with [A,B] and [B,C] give [B]. The result is
		 * cached; it is an empty list when no child contributes.
		 */
		List<Interface> getCIDs()
		{
			if (cids == null)
			{
				for (LegacyFilter filter : filters)
					if (!filter.isAll())
					{	
						if (cids == null) 
							cids = new ArrayList<Interface>(filter.getCIDs());
						else
							for (int i=0; i<cids.size();)
								if (!filter.getCIDs().contains(cids.get(i)))
									cids.remove(i);
								else
									i++;
					}
			}
			if (cids==null) cids = new ArrayList<Interface>();
			return super.getCIDs();
		}

		/**
		 * One child passes its mode straight through. With several children, any SELECT_NONE child
		 * makes the whole And SELECT_NONE; otherwise any SELECT_FILTER child makes it
		 * SELECT_FILTER. Several children that are all SELECT_ALL, or no children at all, give
		 * SELECT_NONE.
		 */
		int getMode()
		{
			if (mode == MODE_INIT)
			{
				mode = SELECT_NONE;
				if (filters.size() == 1)
					mode = filters.get(0).getMode();
				else
					for (LegacyFilter filter : filters)
						if (filter.isNone())
						{
							mode = filter.getMode();
							break;
						}
						else if (filter.isFilter())
							mode = filter.getMode();
				// Children that share no class leave nothing to select.
				if (mode == SELECT_FILTER && getCIDs().isEmpty())
					mode = SELECT_NONE;
			}
			return super.getMode(); 
		}

		void build() throws MetaException
		{
			if (isAll())
				throw new BaseException("LegacyBase: And filter selecting everything is not supported.", null);
			else if (isFilter())
			{
				// I expect filters to be touching except of course doubling up on the same cid:
				String table = "";
				String where = "";
				LegacyFilter previous = null;
				String alias = null;
				for (LegacyFilter filter : filters)
					if (filter.isFilter())
					{
						// Building must come before reading table, because operator children only
						// get their subselect text in build().
						filter.build();
						alias = filter.alias;
						table = Utils.Concat(", ", table, filter.table + " " + filter.alias);  

						// Each filtered child is tied to the one before it by nid, so all joined
						// rows describe the same object.
						if (previous!=null)
							where = Utils.Concat(" and ", where, previous.alias + ".nid" + " = " + filter.alias + ".nid"); 

						if (filter.where!=null)
							where = Utils.Concat(" and ", where, filter.where);
						previous = filter;
					}
				if (where.length()>0) where = " where " + where;
				// A fresh alias lets a parent refer to this subselect.
				this.alias = nextAlias();
				// The intersection of classes is non-empty here, since getMode() selects nothing otherwise;
				// with several classes each row takes its class id from the child's cid column.
				Interface cid = getCIDs().size() == 1 ? getCIDs().get(0) : null;
				// The key columns are read from the last filtered child's alias. The nid chain
				// above makes that value equal across all children.
				this.table = "(select " + primaryKey(cid, alias) + " from " + table + where + ")";
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	class LegacyOr extends LegacyOperator
	{
		LegacyOr() {}

		LegacyOr(Or filter) throws MetaException { super(filter); }

		/**
		 * Union of the children's classes in first-seen order, without duplicates. For example,
		 * [A,B] and [B,C] give [A,B,C].
		 */
		List<Interface> getCIDs()
		{
			if (this.cids==null)
			{
				cids = new ArrayList<Interface>();
				for (LegacyFilter filter : this.filters)
					for (Interface cid : filter.getCIDs())
						if (!cids.contains(cid)) cids.add(cid);
			}
			return super.getCIDs();
		}

		/**
		 * Any SELECT_ALL child makes the Or SELECT_ALL. Otherwise one SELECT_FILTER child is
		 * enough for SELECT_FILTER. With no children the result is SELECT_NONE.
		 */
		int getMode()
		{
			if (mode == MODE_INIT)
			{
				mode = SELECT_NONE;
				for (LegacyFilter filter : filters)
					if (filter.isAll())
					{
						mode = filter.getMode();
						break;
					}
					else if (filter.isFilter())
						mode = filter.getMode();
			}
			return super.getMode(); 
		}

		void build() throws MetaException
		{
			if (isAll()) 
				throw new BaseException("LegacyBase: Or filter selecting everything is not supported.", null);
			else if (isFilter())
			{
				String tables = "";
				// Each filtered child becomes one select of its key columns, and the selects are
				// chained with "union all". A child's condition is appended right after its own
				// select, so it limits only that branch. The class id is constant when the child
				// has exactly one class; otherwise it is read from the child's cid column.
				for (LegacyFilter filter : filters)
				{
					filter.build();
					if (filter.isFilter())
					{
						tables = Utils.Concat(" union all ", tables, 
								"select " + primaryKey(filter.getCIDs().size() == 1 ? filter.getCIDs().get(0) : null, filter.alias) + " from " + filter.table + " " + filter.alias);
						if (filter.where != null) tables = tables  + " where " + filter.where; 
					}
				}
				this.alias = nextAlias();
				this.table = tables.length() > 0 ? "(" + tables + ")" : null; 
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	class LegacyAdjacent extends LegacyOr
	{
		/**
		 * The start, node and end filters are converted separately and are never added as
		 * children. The children are one LegacyContext select per matching context.
		 */
		Adjacent adjacent;
		LegacyFilter startFilter;
		LegacyFilter nodeFilter;
		LegacyFilter endFilter;

		LegacyAdjacent(Adjacent filter) throws MetaException
		{
			this.adjacent = filter;
			if (filter.getStartFilter() != null) this.startFilter = createLegacyFilter(filter.getStartFilter());
			if (filter.getNodeFilter() != null) this.nodeFilter = createLegacyFilter(filter.getNodeFilter());
			if (filter.getEndFilter() != null) this.endFilter = createLegacyFilter(filter.getEndFilter());
			// The mode checked here comes from the start, node and end filters and the contexts.
			// Each add() below resets it to MODE_INIT, so it is worked out again later.
			if (isFilter())
			{
				for (IContext context : getContexts())
					add(new LegacyContext(context));
			}
		}

		/**
		 * This overrides the Or rule, so the mode never looks at the context children. The first
		 * of start, end and node that is not SELECT_FILTER passes its mode up. Otherwise the mode
		 * is SELECT_NONE when no context matches or the adjacent filter is null.
		 */
		int getMode()
		{
			if (mode == MODE_INIT)
			{
				mode = SELECT_FILTER;
				if (startFilter != null && !startFilter.isFilter())
					mode = startFilter.getMode();
				else if (endFilter != null && !endFilter.isFilter())
					mode = endFilter.getMode();
				else if (nodeFilter != null && !nodeFilter.isFilter())
					mode = nodeFilter.getMode();
				else if (getContexts().isEmpty())
					mode = SELECT_NONE; 
				else if (adjacent.isNull())
					mode = SELECT_NONE;
			}
			return super.getMode(); 
		}

		// An adjacent filter contains a list of contexts to join which could be empty and resolve to SELECT_NONE:
		void build() throws MetaException
		{
			if (isAll())
				throw new BaseException("LegacyBase: Adjacent filter selecting everything is not supported.", null);
			else if (isFilter())
			{
				// LegacyContext.build reads these filters' table, alias and where, so they must be
				// built before super.build() builds and unions the contexts.
				if (startFilter != null) startFilter.build();
				if (nodeFilter != null) nodeFilter.build();
				if (endFilter != null) endFilter.build();
				super.build();
			}
		}

		class LegacyContext extends LegacyFilter
		{	 
			IContext context;
			/**
			 * Plain table selects on the context's start and end classes, created only when a
			 * filter or the returned side needs them.
			 */
			LegacyFilter start = null;
			LegacyFilter end = null;

			LegacyContext(IContext context) throws MetaException
			{
				this.context = context;				
				// Returning the node needs both ends, because an untyped context has no table of
				// its own to select from.
				if (startFilter != null || adjacent.returnsStart() || adjacent.returnsNode())
					start = new LegacyFilter(this.context.getStart(), nextAlias(), null);

				if (endFilter != null || adjacent.returnsEnd() || adjacent.returnsNode())
					end = new LegacyFilter(this.context.getEnd(), nextAlias(), null);
				
				this.cids = new ArrayList<Interface>();
				// The returned class follows the same order of precedence as the selected columns
				// in build(): node, then start, then end.
				if (adjacent.returnsNode())
					this.cids.add(this.context.getInterface());
				else if (adjacent.returnsStart())
					this.cids.add(this.context.getStart());
				else if (adjacent.returnsEnd())
					this.cids.add(this.context.getEnd());
				
				this.alias = nextAlias();
				this.mode = SELECT_FILTER;
			}
			
			void build() throws MetaException
			{
				String table = null;
				String where = null;
				String aliasNode = null;
					
				if (startFilter != null)
				{
					table = Utils.Concat(", ", table, startFilter.table + " " + startFilter.alias); 
					if (startFilter.where != null) 
						where = Utils.Concat(" and ", where, startFilter.where);
				}
				if (endFilter != null)
				{
					table = Utils.Concat(", ", table, endFilter.table + " " + endFilter.alias); 
					if (endFilter.where != null) 
						where = Utils.Concat(" and ", where, endFilter.where);
				}
				if (start != null) 
				{
					table = Utils.Concat(", ", table, start.table + " " + start.alias);
				}

				// A typed context has its own storage table linking start to end. An untyped one
				// joins the start table to the end table directly through key columns.
				if (context.isTyped())
				{
					aliasNode = nextAlias();
					table = Utils.Concat(", ", table, MetaData.table(meta.getStorage(context)) + " " + aliasNode);
					// A class filter on the node adds no join of its own.
					if (nodeFilter != null && !(nodeFilter instanceof LegacyClassFilter))
					{
						table = Utils.Concat(", ", table, nodeFilter.table + " " + nodeFilter.alias); 
						if (nodeFilter.where != null) where = Utils.Concat(" and ", where, nodeFilter.where);
						where = join(where, aliasNode, new String[]{"nid"}, nodeFilter.alias, new String[]{"nid"});
					}
				}
				
				if (end != null) 
				{
					table = Utils.Concat(", ", table, end.table + " " + end.alias);
				}
				
				// Ties each side's filter rows to the same objects as the side table by nid.
				if (startFilter != null && start != null) 
				{
					where = Utils.Concat(" and ", where, startFilter.alias + ".nid" + " = " + start.alias + ".nid");
				}
				
				if (endFilter != null && end != null) 
				{
					where = Utils.Concat(" and ", where, endFilter.alias + ".nid" + " = " + end.alias + ".nid");
				}

				if (start!=null && end!=null)
				{
					// Key arrays are matched by position: column i of one side equals column i of
					// the other.
					String[] legacyStartKey = meta.legacyStartKey(context);
					String[] legacyLinkStartKey = meta.legacyLinkStartKey(context);
					String[] legacyLinkEndKey = meta.legacyLinkEndKey(context);
					String[] legacyEndKey = meta.legacyEndKey(context);
					if (aliasNode != null) 
					{
						where = join(where, start.alias, legacyStartKey, aliasNode, legacyLinkStartKey);
						where = join(where, aliasNode, legacyLinkEndKey, end.alias, legacyEndKey);
					}
					else
						where = join(where, start.alias, legacyStartKey, end.alias, legacyEndKey);
				}

				// An untyped node result has no row of its own, so its key is the pair of start
				// and end nids.
				String columns = null;
				if (adjacent.returnsNode())
				{
					if (aliasNode != null) 
						columns = primaryKey(context.getInterface(), aliasNode);
					else
						columns = primaryKey(context.getInterface(), start.alias, end.alias);
				}
				else if (adjacent.returnsStart())
					columns = primaryKey(context.getStart(), start.alias);
				else if (adjacent.returnsEnd())
					columns = primaryKey(context.getEnd(), end.alias);

				if (where.length()>0) where = " where " + where;
				this.table = "(select " + columns + " from " + table + where + ")";
			}
		}
		
		/**
		 * Adds one equality per position and returns the new text. For example, from {x,y} at a1
		 * and to {p,q} at a4 adds "a1.x = a4.p" and "a1.y = a4.q". The loop runs over from's
		 * length, so to needs at least as many entries.
		 */
		private String join(String where, String aliasFrom, String[] from, String aliasTo, String[] to)
		{
			for (int i=0; i<from.length; i++)
				where = Utils.Concat(" and ", where, aliasFrom + "." + from[i] + " = " + aliasTo + "." + to[i]);
			return where;

		}
		

		/**
		 * Starts from every context of the start filter's classes, then keeps those whose end
		 * class implements an end filter class, then those whose node implements a node filter
		 * class. Finally it drops contexts that meta does not report as extended. Without a usable
		 * start filter the set is empty, and later steps only narrow it, so the adjacent filter
		 * selects nothing.
		 */
		final HashSet<IContext> getContexts() throws RuntimeException
		{
			try
			{
				HashSet<IContext> contexts = new HashSet<IContext>();
		
				HashSet<IContext> startContexts = new HashSet<IContext>();
				if (startFilter != null && !startFilter.isNone())
				{
					for (Interface start : startFilter.getCIDs())
						startContexts.addAll(Arrays.asList(start.getContexts()));
				}

				if (startContexts.size() > 0 && (endFilter != null) && !endFilter.isNone())
				{
					for (Interface cid : endFilter.getCIDs())
						for (IContext context : startContexts)
							if (context.getEnd().isImplementationOf(cid))
								contexts.add(context);
				}
				else
					contexts = startContexts;

				if (nodeFilter != null)
				{
					HashSet<IContext> nodeContexts = new HashSet<IContext>();
					for (Interface cid : nodeFilter.getCIDs())
						for (IContext context : contexts)
							if (context.getInterface().isImplementationOf(cid))
								nodeContexts.add(context);
					contexts = nodeContexts;
				}
				// Copying to an array first avoids removing from the set while iterating over it,
				// which would throw ConcurrentModificationException.
				IContext[] array = contexts.toArray(new IContext[contexts.size()]);
				for (IContext context : array)
					if (!meta.isExtended(context))
						contexts.remove(context);
		
				return contexts;
			}
			catch (MetaException e)
			{ throw new RuntimeException(e); }
		}
		
	}

	/**
	 * Alias counter shared by every node of this instance. Nothing here resets it, so aliases stay
	 * unique across repeated getKeySelect calls.
	 */
	int alix = 0;
	Interface resultInterface = null;
	/**
	 * Set by getKeySelect. primaryKey compares nodes against it to choose the tuple form.
	 */
	LegacyOperator root;

	///////////////////////////////////////////////////////////////////////////////////
	public Filters(MetaData meta) { this.meta = meta; }

	///////////////////////////////////////////////////////////////////////////////////
	private String nextAlias() { return "a" + (alix++); };

	///////////////////////////////////////////////////////////////////////////////////
	public String getKeySelect(IFilter filter) throws MetaException
	{
		// A non-operator result is wrapped in a new And, so the root is always an operator. An
		// inactive filter gives an empty And whose mode is SELECT_NONE, so nothing is built and
		// the returned SQL is null.
		LegacyFilter lfilter = createLegacyFilter(filter); 
		if (lfilter instanceof LegacyOperator)
			root = (LegacyOperator)lfilter;
		else
		{
			root = new Filters.LegacyAnd();
			if (lfilter != null) root.add(lfilter);
		}
		root.build();
		return root.getSQL();
	}

	///////////////////////////////////////////////////////////////////////////////////
	private String primaryColumns(Interface cid, String... filterAliases) throws MetaException
	{
		// With a null cid the rows mix classes, so the class id is read from the first alias's cid
		// column; otherwise it is a constant. Several aliases get quoted names to keep the columns
		// apart. For example, (null, "a1", "a2") gives: a1.cid::bigint as cid, a1.nid as "a1.nid",
		// a2.nid as "a2.nid".
		StringBuilder sb = new StringBuilder();
		if (cid == null)
			sb.append(filterAliases[0]).append(".cid::bigint as cid");
		else
			sb.append(meta.assertedBaseID(cid)).append("::bigint").append(" as cid");

		for (String alias : filterAliases)
		{
			sb.append(", ").append(alias).append(".nid");
			if (filterAliases.length > 1) sb.append(" as \"").append(alias).append(".nid").append("\"");
		}

		return sb.toString();
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	private String primaryTuple(Interface cid, String... filterAliases) throws MetaException
	{
		// Packs the same class id and nid values into one tuple-typed column named id. For
		// example, (null, "a3") gives (a3.cid::bigint, a3.nid)::reaktor.tuple as id.
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		if (cid == null)
			sb.append(filterAliases[0]).append(".cid::bigint");
		else
			sb.append(meta.assertedBaseID(cid)).append("::bigint");

		for (String alias : filterAliases)
			sb.append(", ").append(alias).append(".nid");
		sb.append(")").append("::").append("reaktor.tuple").append(" as id");
		return sb.toString();
	}

	///////////////////////////////////////////////////////////////////////////////////
	public static void Stdout(IFilter filter)
	{
		// Recurses through composites and prints only their leaf filters.
		if (filter instanceof Composite)
			for (IFilter afilter : ((Composite)filter).getFilters())
				Stdout(afilter);
		else
			System.out.println("Filter: " + filter + ", isNull: " + filter.isNull());
	}
}
