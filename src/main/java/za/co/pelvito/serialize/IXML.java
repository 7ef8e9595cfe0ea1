/*
 * Shared names for the XML data-load format: attribute and element names, the date pattern used by
 * the encoder and decoder, and the prefix and namespace URI that the encoder binds.
 */
package za.co.pelvito.serialize;

import java.util.HashSet;

/**
 * XML Serialization Interface.
 */
public interface IXML {

    String ATTR_KEY = "key";
    String ATTR_META = "meta";
    String ATTR_REF = "ref";
    String ATTR_NAME = "name";
    String ATTR_ORDINAL = "ordinal";
    String ATTR_ACTION = "action";

    String TAG_EXTRACT = "extract";
    String TAG_NAMESPACE = "namespace";
    String TAG_GRAPH = "graph";
    String TAG_NODES = "nodes";
    String TAG_VERTEX = "vertex";
    String TAG_EDGE = "edge";
    String TAG_ASPECT = "aspect";

    String TAG_NODE = "node";
    String TAG_SET = "set";
    String TAG_MAP = "map";
    String TAG_ARRAY = "array";
    String TAG_STRING = "string";
    String TAG_DATE = "date";
    String TAG_DOUBLE = "double";
    String TAG_ENUM = "enum";
    String TAG_KEY = "key";
    String TAG_INTEGER = "integer";

    /**
     * Value-type element names. Of the tags above, only set, map, array, string, date, enum, key
     * and integer are members; node and double are not.
     */
    HashSet<String> Members = new HashSet<String>(){{
		add(TAG_SET);
		add(TAG_MAP);
		add(TAG_ARRAY);
		add(TAG_STRING);
		add(TAG_DATE);
		add(TAG_ENUM);
		add(TAG_KEY);
		add(TAG_INTEGER);
	}};

    // XML simpleDateFormat;
    String XML_DATE_FMT = "yyyy-MM-dd'T'HH:mm:ss.S";

    String ROM_PREFIX = "rom";

    String ROM_NAMESPACE = "http://serializer.example/rom";
}
