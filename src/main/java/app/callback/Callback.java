/*
 * Empty interface with no methods, so implementing it requires nothing.
 */
package app.callback;

public interface Callback { }
