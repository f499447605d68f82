/*
 * Single-method conversion interface, usable as a lambda, whose apply forwards to convert.
 */
package net.brateto.util;

/**
 * Turns a value of type T into a result of type R. Implementations supply convert; apply is the
 * same call under the name TileBody and BreakableContactListener use.
 */
public interface Transformer<R, T> {

	R convert(T t);

	default R apply(T t) {
		return convert(t);
	}
}
