/*
 * Declares no members, so implementing it only tags a type.
 */
package jibs;

public interface Marker {
}
