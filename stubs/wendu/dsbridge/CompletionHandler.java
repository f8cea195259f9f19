/*
 * Stand-in for the dsbridge JS bridge library (not served by Maven Central):
 * the handler through which an asynchronous bridge method answers the page.
 */
package wendu.dsbridge;

public interface CompletionHandler<T> {
    void complete(T retValue);

    void complete();

    void setProgressData(T value);
}
