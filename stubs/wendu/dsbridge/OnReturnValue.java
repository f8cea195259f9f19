/*
 * Stand-in for the dsbridge JS bridge library (not served by Maven Central):
 * receives what a page's handler called through DWebView.callHandler returned.
 */
package wendu.dsbridge;

public interface OnReturnValue<T> {
    void onValue(T retValue);
}
