/*
 * Compiles JavaScript source through one shared engine and caches each CompiledScript keyed by its
 * full source text, so run compiles any given text at most once before evaluating it. Each run
 * copies the caller's map into fresh engine bindings, so variables from one call are not seen by
 * another. Get returns the single shared instance.
 */
package za.co.pelvito.script;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import za.co.pelvito.extractor.ExtractorException;

public class Script {

    private static Script instance = new Script();

    ConcurrentHashMap<String, CompiledScript> compiled = new ConcurrentHashMap<>();

    ScriptEngineManager manager = new ScriptEngineManager();
    ScriptEngine engine = manager.getEngineByName("javascript");
    
    public static Script Get(){
        return instance;
    }

    public synchronized void compile(String script) throws ExtractorException {
        try {
            compiled.put(script, ((Compilable) engine).compile(script));
        } catch(ScriptException se){
            throw new ExtractorException(script, se);
        }
    }

    public Object run(String script, Map<String, Object> bindings) throws ExtractorException {

        Object ret = null;
        Object val = null;

        try {

            // This check takes no lock. The second check inside the lock stops two threads that
            // both miss the cache from compiling the same text twice.
            if (!compiled.containsKey(script)) {
                synchronized (this) {
                    if (!compiled.containsKey(script)) {
                        // A compile failure arrives as an ExtractorException that carries only the
                        // script text, because the catch below handles ScriptException only.
                        compile(script);
                    }
                }
            }

            Bindings binder = engine.createBindings();

            binder.putAll(bindings);

            CompiledScript compled = compiled.get(script);

            ret = compled.eval(binder);

        } catch (ScriptException se) {
            // The error text lists each binding as a "key : value" line, followed by the script
            // source.
            StringBuilder err = new StringBuilder("Script bindings: \n");
            for (Object b : bindings.keySet()) {
                err.append("\n").append(b).append(" : ").append(bindings.get(b));
            }

            err.append(script);
            throw new ExtractorException(err.toString(), se);
        }

        return ret;
    }
}
