/*
 * Tag names that `Meta` uses as keys to look up node and handler classes.
 */
package za.co.pelvito.extractor;

public interface IMeta {
    public static final String META_G_EXTRACT   = "g:extract";
    public static final String META_G_VERTEX    = "g:vertex";
    public static final String META_G_EDGE      = "g:edge";
    public static final String META_G_ATOM      = "g:atom";
    public static final String META_G_MAP       = "g:map";
    public static final String META_G_NODE      = "g:node";
}
