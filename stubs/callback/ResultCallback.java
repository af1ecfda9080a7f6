// Stand-in for the native IM SDK binding's callback (the SDK maker's, not served): one answer, an
// error or a string.
package callback;

public interface ResultCallback {
    void onResult(Exception e, String s);
}
