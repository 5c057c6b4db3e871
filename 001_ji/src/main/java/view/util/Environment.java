package view.util;

import java.util.Hashtable;

/** Named values of a request or response entry. */
public class Environment extends Hashtable {
}
