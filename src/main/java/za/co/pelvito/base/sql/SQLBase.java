/*
 * Stores and reads nodes in a SQL database. The constructor merges the configuration, builds the
 * connection pool, metadata and SQLBuilder. The keyed lookups turn their keys into a SQL array
 * with the builder and submit a named query, which getQuery has the builder fill with SQL. The
 * single-value reads (bytes, version, next key) take a thread-local data source, run one
 * statement, read column 1 of the first row and release the source in a finally block. setINet
 * must run before getKey(Long), since it supplies the cache that method uses.
 */
package za.co.pelvito.base.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import za.co.pelvito.IAtom;
import za.co.pelvito.ICache;
import za.co.pelvito.IConfig;
import za.co.pelvito.IKey;
import za.co.pelvito.Interface;
import za.co.pelvito.base.Base;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.base.ICube;
import za.co.pelvito.cache.Delta;
import za.co.pelvito.cache.IDelta;
import za.co.pelvito.cache.INodeDelta;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.ipc.IMessage;
import za.co.pelvito.ipc.ReactorMessage;
import za.co.pelvito.iquery.IQuery;
import za.co.pelvito.net.INet;
import za.co.pelvito.query.Query;
import za.co.pelvito.util.Config;
import za.co.pelvito.util.PropertiesConfig;

public class SQLBase
	extends
		Base {

	public static final String SQLBASE_USER = "za.co.pelvito.base.sql.SQLBase.user";
	public static final String SQLBASE_PASSWORD = "za.co.pelvito.base.sql.SQLBase.password";
	public static final String SQLBASE_JDBC_URL = "za.co.pelvito.base.sql.SQLBase.jdbcURL";

	// TODO: Need to override getVariants(ql) as the tree.bind(key) as derivative of the nested filter.
	protected static final String QRY_IIDs = "za.co.pelvito.base.sql.QRY_IIDS";
	/**
	 * Names passed to getQuery to pick which query each keyed lookup submits.
	 */
	protected static final String QRY_XIDs = "za.co.pelvito.base.sql.QRY_XIDS";
	protected static final String QRY_VARIANT = "za.co.pelvito.base.sql.QRY_VARIANT";
	protected static final String QRY_REFERENCES = "za.co.pelvito.base.sql.QRY_REFERENCES";
	
	/**
	 * Null until setINet runs.
	 */
	protected ICache stickyness = null;

	@Override
	public void setINet(INet inet) {
		super.setINet(inet);
		stickyness = getReactor().session().cache();
	}
	
	public SQLBase(IConfig config, IMetaBase meta){
		super();
		// With no config only a default Config is used; otherwise the system properties are
		// combined with the given config.
		if(config == null) this.config = new Config();
		else this.config = new Config(
			new PropertiesConfig(System.getProperties())
		,	config
		);
		pool = SQLDataSourcePool.DefaultPool(this.config);
		this.meta = new SQLMetaData(this, meta);
		// Subclasses such as PeerBase replace this builder after calling super().
		this.builder = new SQLBuilder(this);
	}
	
	/**
	 * Wraps the id with this base's context and hands the key to the session cache's stickyKey; a
	 * null id gives null without touching the cache.
	 */
	protected IKey getKey(Long id) throws BaseException {
		return id==null?null:stickyness.stickyKey(new SQLKey(id, inet.getContext(this)));
	}
	
	protected IConfig config=null;
	protected SQLMetaData meta = null;
	protected SQLBuilder builder = null;
	protected SQLDataSourcePool pool = null;

	public SQLMetaData getMetaData(){return meta;}
	public SQLDataSourcePool getSQLPool(){return pool;}
	
	/**
	 * Each acquire in this class is paired with releaseDataSource in a finally block, so the
	 * source is given back even when the statement fails.
	 */
	public SQLDataSource getDataSource(){return getSQLPool().acquireThreadLocal(this);}
	public void releaseDataSource(SQLDataSource sds){getSQLPool().releaseThreadLocal(sds);}
	
	public SQLBuilder getBuilder(){return builder;}
	
	// TODO: Need to ensure state query point in time is pushed into ICubeCube sometime.
	// TODO: Need to invalidate the ICube sometime!
	@Override
	public Callable<ICube> prepare(IQuery query, Object ... args) throws BaseException {try{return new SQLTask(this, query, args);}catch(Exception e){throw new BaseException(null, e);}}
				
	@Override
	public Future<ICube> getVariant(IKey key) throws BaseException{
		// The key goes as a one-key array, like the multi-key variants below.
		try{return submit(getQuery(QRY_VARIANT), builder.getKeyArray(key));
		}catch(BaseException be){throw new BaseException("SQLBase: Unable to obtain instance for key: "+key, be);}
	}
	
	/**
	 * The lookups below differ only in the query name and the error text; a BaseException from
	 * submit is wrapped with the keys listed.
	 */
	@Override
	public Future<ICube> getVariants(IKey... keys) throws BaseException{
		try{return submit(getQuery(QRY_VARIANT), builder.getKeyArray(keys));
		}catch(BaseException be){throw new BaseException("SQLBase: Unable to obtain instances for keys: "+Arrays.toString(keys), be);}
	}
		
	@Override
	public Future<ICube> getIIDs(IKey... keys) throws BaseException{
		try{return submit(getQuery(QRY_IIDs), builder.getKeyArray(keys));
		}catch(BaseException be){throw new BaseException("Base: Unable to obtain IIDs for keys: "+Arrays.toString(keys), be);}
	}
	
	@Override
	public Future<ICube> getXIDs(IKey... keys) throws BaseException{
		try{return submit(getQuery(QRY_XIDs), builder.getKeyArray(keys));
		}catch(BaseException be){throw new BaseException("Base: Unable to obtain XIDs for keys: "+Arrays.toString(keys), be);}
	}
	
	@Override
	public Future<ICube> getReferences(IKey ... keys) throws BaseException {
		try{return submit(getQuery(QRY_REFERENCES), builder.getKeyArray(keys));
		}catch(BaseException be){throw new BaseException("Base: Unable to obtain References for keys: "+Arrays.toString(keys), be);}
	}
	
	public byte[] getBytes(IKey key, IAtom autom) throws BaseException {
		SQLDataSource ds = null;
		try{
			ds = getDataSource();
			PreparedStatement ps = ds.getStatement(builder.getByteArraySQL());
			// The key id is cast to Long, so a key with any other id type fails here with a
			// ClassCastException.
			ps.setLong(1, (Long) key.id());
			// The atom is bound by the storage id the metadata holds for it.
			ps.setLong(2, meta.getStorageID(autom));
			ds.executeQuery(ps).next();
			byte[] bytes = ps.getResultSet().getBytes(1);
			ps.getResultSet().close();
			return bytes;
		}catch(SQLException sqle){
			throw new BaseException("SQLBase: Unable to obtain bytes for key: "+key+", atom: "+autom, sqle);
		}finally{
			releaseDataSource(ds);
		}
	}
	
	
	@Override
	public int getVersion() throws BaseException {
		SQLDataSource ds = null;
		try{
			ds = getDataSource();
			PreparedStatement ps = ds.getStatement(builder.getVersion());
			ds.executeQuery(ps).next();
			int version = ps.getResultSet().getInt(1);
			// getInt returns 0 for SQL NULL, so wasNull is checked to report VERSION_UNDEFINED
			// instead of version 0.
			if(ps.getResultSet().wasNull())version = VERSION_UNDEFINED;
			ps.getResultSet().close();
			return version;
		}catch(SQLException sqle){
			throw new BaseException("SQLBase: Unable to obtain a version number for ibase: "+getINet().getContext(this), sqle);
		}finally{
			releaseDataSource(ds);
		}
	}
	
	@Override
	public IKey getNextKey(Interface iface) throws BaseException {
		SQLDataSource ds = null;
		try{
			ds = getDataSource();
			PreparedStatement ps = ds.getStatement(builder.getNextKeySQL());
			ds.executeQuery(ps).next();
			// getObject returns Object, so this calls getKey(Object), which parses the id and
			// builds a new SQLKey without the sticky cache.
			IKey key = getKey(ps.getResultSet().getObject(1));
			ps.getResultSet().close();
			return key;
		}catch(SQLException sqle){
			throw new BaseException("SQLBase: Unable to obtain a new key for: "+iface+"!", sqle);
		}finally{
			releaseDataSource(ds);
		}
	}



	@Override
	public IQuery getQuery(Object name) throws BaseException{
		// The base supplies the query for the name and the builder then fills in its SQL.
		IQuery query = super.getQuery(name);
		return builder.getQuery(query, name);
	}
	
	@Override
	public SQLTask save(IDelta delta) throws BaseException {
		try{
			Query query = new Query();
			builder.buildUpdateQuery(query, delta);
			// The update statement's arguments come from the SQL_ARGS entry the builder stored;
			// the task returns NullCube, so running it yields no data.
			return new SQLTask(this, query, query.get(builder.SQL_ARGS)){
				@Override
				protected ICube getCube(ResultSet resultSet) {
					return ICube.NullCube;
				}
			};
		}catch(Exception e){
			throw new BaseException("",e);
		}
	}

	// Without content the delta carries only the node key and its interface.
	@Override
	public INodeDelta getDelta(IMessage message)  throws BaseException {
		// Any message that is not a ReactorMessage gives null.
		if(message instanceof ReactorMessage)
		{
			ReactorMessage reactorMsg = (ReactorMessage) message;
			// The content holds six ids: index 0 and 3 are single keys, 1 and 2 form the first
			// pair, 4 and 5 the second.
			Long[] ids = (Long[]) reactorMsg.getContent();
			if(ids!=null)
				return new Delta.SynchroNode(
					getKey(reactorMsg.getID())
				,	meta.getInterface(reactorMsg.getCID())
				,	getKey(ids[0])
				,	new IKey[]{getKey(ids[1]),getKey(ids[2])}
				,	getKey(ids[3])
				,	new IKey[]{getKey(ids[4]),getKey(ids[5])}
			);
			else return new Delta.SynchroNode(
					getKey(reactorMsg.getID())
				,	meta.getInterface(reactorMsg.getCID())
				,	null
				,	null
				,	null
				,	null
			);
		}return null;
	}

	
	public IKey getStickyKey(IKey key) throws BaseException {
		return stickyness.stickyKey(key);
	}
	
	/**
	 * Parses through the string form, so Integer 42 or "42" both give Long 42; a non-numeric id
	 * throws NumberFormatException.
	 */
	public <T> T parseID(Object id) throws BaseException{
		return (T) Long.valueOf(id.toString());
	}
	
	@Override
	public IKey getKey(Object id) throws BaseException {
		return id==null?null:new SQLKey(
			this.<Long>parseID(id)
		,	inet.getContext(this)
		);
	}

	
	/**
	 * Only a peer base can hold peer keys; PeerBase overrides this.
	 */
	protected void registerPeerKey(Object peerID, String peerKey){
 		throw new UnsupportedOperationException("SQLBase.registerPeerKey: This operation cannot be performed on a non-peer SQLBase!");	 	
	}

	/**
	 * Same as getKey(Object) but with the caller's context instead of this base's.
	 */
	@Override
	public IKey getKey(Object id, INet.IContext context) {
		return id==null?null:new SQLKey(
			this.<Long>parseID(id)
		,	context
		);
	}

	@Override
	public boolean isRegistered(IMetaNode anchor) throws BaseException {
		return meta.isRegistered(anchor);
	}

	/**
	 * Statistics shared by every SQLBase instance; exec is printed as milliseconds by stdoutStats.
	 */
	static long exec = 0l;
	static long queries = 0l;
	
	public static void resetStats(){exec=0; queries=0;}
	public static void stdoutStats(){
		System.out.println("SQLBase: "+queries+" queries executed in "+exec+"ms");
	}

}
