/*
 * Declares a filter phrase for queries. It carries an alias, an active switch, a mode flag,
 * parameters and named arguments, and it has a listener callback that receives the changed filter.
 * It can test a single node, or narrow a node list drawn from a graph.
 */
package za.co.pelvito.iquery;

import java.util.List;

import za.co.pelvito.INode;
import za.co.pelvito.igraph.IGraph;

public interface IFilter extends za.co.pelvito.igraph.IFilter, IPhrase {


    public static interface IListener {
        public void changed(IFilter filter);
    }

    public static final int MODE_IIFNOTNULL = 1;

    public Object getAlias();

    public void setAlias(Object alias);

    public boolean isActive();

    public void setActive(boolean active);

    public boolean isNull();

    public boolean iifNotNull();

    public void iifNotNull(boolean mode);

    public void addListener(IListener listener);

    public void removeListener(IListener listener);

    public Object[] getParameters();

    public void setParameters(Object[] parameters);

    public Object getArgument(Object name);

    public boolean setArgument(Object name, Object value, boolean empty);

    public boolean contains(IFilter filter);

    public boolean matches(INode node);

    public <N> List<N> apply(IGraph<N> graph, List<N> nodes);
}
