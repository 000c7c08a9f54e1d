/*
 * Resolves a byte id to a Screen for its implementers.
 */
package unnamed;

public interface Lookup {
   Screen lookup(byte id);
}
