/*
 * Keeps a stack of the nodes being walked and tells every registered handler, in the order they
 * were added, about each push, traverse and pop. After each push or pop, parent is the entry just
 * below the top, or null when one or no node remains.
 */
package za.co.pelvito.serialize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

/**
 * Referent Traversal
 */
public abstract class Traversal<N,H extends IHandler> implements ITraversal<N,H> {

    protected ArrayList<H> handlers = new ArrayList<>();

    protected HashSet<N> traversed = new HashSet<>();

    protected Stack<N> nodes = new Stack<>();

    protected N parent;

    int mode = 0;

    public int getMode(){
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void addHandler(H handler){
        handlers.add(handler);
    }

    public void removeHandler(H handler){
        handlers.remove(handler);
    }

    public N push(N node){
        // Compares by identity with the top entry only, so the same node may be pushed again once
        // another node sits above it.
        if(peek() == node){
            throw new RuntimeException("Pushing the same node(" + node + ") in succession.");
        }

        nodes.push(node);

        if(nodes.size() > 1){
            // For example, a stack of [a, b, c] gives parent b.
            parent = nodes.get(nodes.size() -2);
        } else {
            parent = null;
        }

        for(H h : handlers){
            h.push(this);
        }
        return node;
    }

    public N traverse(N node) throws Exception {
        for(H h : handlers){
            h.process(this);
        }

        return node;
    }

    public N peek(){
        return nodes.empty() ? null : nodes.peek();
    }

    public int depth(){
        return nodes.size();
    }

    public N pop(N node){

        // Handlers run before the pop, so they still see the closing node on top. On an empty
        // stack, nodes.pop then throws EmptyStackException. The argument is only returned and is
        // never checked against the top.
        for(H h : handlers){
            h.pop(this);
        }

        nodes.pop();

        if(nodes.size() > 1){
            parent = nodes.get(nodes.size() -2);
        } else {
            parent = null;
        }

        return node;
    }
}
