/*
 * Supplies the include directories as a single string through getIncludes.
 */
package tordarex.sampl.sema;

public interface IncludeDirProvider {
    String getIncludes();
}
