/*
 * Wraps a HashMap so it can be serialized; the no-argument form starts empty with capacity 25, and
 * the other stores the given map itself.
 */
package app.streamer.servlet;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable holder for a map.
 *
 */
public class SerializableMap implements Serializable {

    private static final long serialVersionUID = 4887497535513090608L;
    private HashMap entries = new HashMap(25);

    public SerializableMap() {
    }
    
    public SerializableMap(HashMap m){
        this.entries = m;
    }
    
    
}
