package za.co.pelvito.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import za.co.pelvito.IBase;
import za.co.pelvito.IConfig;
import za.co.pelvito.IReactor;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.iquery.IQuery;
import za.co.pelvito.net.INet;
import za.co.pelvito.query.Query;
import za.co.pelvito.util.Config;

/**
 * <p>
 * Base prepares queries as tasks and submits them to the
 * {@link Executor} of the reactor (see {@link #submit(IQuery, Object[])}).
 * </p>
 * See the {@link Executor} for the thread pool properties.
 */
public abstract class Base implements IBase {

    /**
     * The Interface Base can be implemented via the Property {@value }.
     *
     */
    public static final String IBASE_IMPLEMENTATIONCLASS = "za.co.pelvito"
            + ".base.IBase.implementationClass";
    /**
     * {@value }.
     */
    public static final String IBASE_SQLBASECLASS = "za.co.pelvito"
            + ".base.sql.SQLBase";
    protected INet inet = null;

    /**
     * Creates the {@link IBase} implementation named by the Property
     * {@value #IBASE_IMPLEMENTATIONCLASS}, defaulting to
     * {@value #IBASE_SQLBASECLASS}.
     *
     * @param config
     * @param metaBase
     * @return
     */
    public static IBase New(
            IConfig config,
            IMetaBase metaBase)
            throws BaseException {
        try {
            // The named class must have a public constructor taking (IConfig, IMetaBase),
            // otherwise creation fails with BaseException.
            return (IBase) Class.forName(
                    Config.Get(IBASE_IMPLEMENTATIONCLASS,
                            config,IBASE_SQLBASECLASS)).getConstructor(
                    IConfig.class, IMetaBase.class).newInstance(
                    config, metaBase);
        } catch (Exception e) {
            // Looks up the class name again so the message names the class that could not be
            // created.
            throw new BaseException("Base: Unable to create new IBase instance: "
                    + Config.Get(IBASE_IMPLEMENTATIONCLASS, config,
                            IBASE_SQLBASECLASS), e);
        }
    }

    /**
     * One query is kept per foreign name and reused.
     */
    private Map<Object, IQuery> queries =
            Collections.synchronizedMap(
            new HashMap<Object, IQuery>());

    protected IQuery getQuery(Object theForeignName) throws BaseException {
        IQuery query = null;
        // The get-then-put is not atomic, so two threads can each create a Query for the same name
        // and the later put replaces the earlier one.
        if ((query = queries.get(theForeignName)) == null) {
            queries.put(theForeignName, query = new Query());
        }
        return query;
    }

    public static void Shutdown() {
    }

    @Override
    public INet getINet() {
        return inet;
    }

    @Override
    public void setINet(INet inet) {
        this.inet = inet;
    }

    public IReactor getReactor() {
        // Requires setINet to have been called first; with no INet this throws a
        // NullPointerException.
        return (IReactor) this.inet.getContext(this).node(IReactor.class);
    }

    public Executor getExecutor() {
        return getReactor().executor();
    }

    @Override
    public Future<ICube> submit(IQuery query, Object... parameters) throws BaseException{
        try{
            // prepare is called on the caller's thread, so its failures are wrapped here rather
            // than inside the Future.
            return getExecutor().submit(prepare(query, parameters));
        }catch(Exception e){
            throw new BaseException(null, e);
        }
    }
    
    @Override
    public ICube execute(IQuery  query,  Object... parameters) throws BaseException{
        try{
            // Blocks until the task finishes; interruption and execution failures both come back
            // as BaseException.
            return submit(query, parameters).get();
        }catch(Exception e){
            throw new BaseException("",e);
        }
    }

    @Override
    public void shutdown() throws BaseException {
    }
}
