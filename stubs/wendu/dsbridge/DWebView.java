/*
 * Stand-in for the dsbridge JS bridge library (not served by Maven Central).
 * A WebView that exposes one JavaScript entry, _dsbridge.call(method, argJson, callback), through which
 * the page calls the @JavascriptInterface methods of the objects handed to addJavascriptObject;
 * callHandler calls the page's functions.
 */
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DWebView extends WebView {
    private final Map<String, Object> objects = new HashMap<>();

    public DWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        objects.put(namespace == null ? "" : namespace, object);
    }

    /**
     * Calls the page function directly by name with apply; the real dsbridge routes native calls
     * through its own page-side dispatcher instead.
     */
    public <T> void callHandler(String method, Object[] args, final OnReturnValue<T> handler) {
        String params = new JSONArray(Arrays.asList(args == null ? new Object[0] : args)).toString();
        evaluate(method + ".apply(null," + params + ")", handler == null ? null : new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                handler.onValue((T) value);
            }
        });
    }

    /** Runs a script in the page, on the UI thread. */
    private void evaluate(final String script, final ValueCallback<String> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, callback);
            }
        });
    }

    private static String result(int code, Object data) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("data", data);
        return new JSONObject(map).toString();
    }

    /**
     * call takes the callback name as a separate third argument, whereas the real dsbridge's call
     * takes two, with the argument and callback name packed into one JSON string.
     */
    public class Bridge {
        /** Calls "namespace.method" with the JSON argument; answers {code, data}, code 0 on success. */
        @JavascriptInterface
        public String call(String method, String argJson, final String callback) {
            int dot = method.lastIndexOf('.');
            Object object = objects.get(dot < 0 ? "" : method.substring(0, dot));
            try {
                Object arg = argJson == null ? null : new JSONTokener(argJson).nextValue();
                arg = arg == JSONObject.NULL ? null : arg;
                for (Method m : object == null ? new Method[0] : object.getClass().getMethods()) {
                    if (!m.getName().equals(method.substring(dot + 1)) || !m.isAnnotationPresent(JavascriptInterface.class)) {
                        continue;
                    }
                    Class<?>[] types = m.getParameterTypes();
                    if (types.length == 1) {
                        return result(0, m.invoke(object, arg));
                    }
                    if (types.length == 2 && types[1] == CompletionHandler.class) {
                        m.invoke(object, arg, new Answer(callback));
                        return result(0, null);
                    }
                }
                return result(-1, "method not found: " + method);
            } catch (InvocationTargetException e) {
                return result(-1, String.valueOf(e.getCause()));
            } catch (Exception e) {
                return result(-1, String.valueOf(e));
            }
        }
    }

    /** Hands an asynchronous method's values to the page's callback as callback(value, done). */
    private class Answer implements CompletionHandler<Object> {
        private final String callback;

        Answer(String callback) {
            this.callback = callback;
        }

        private void answer(Object value, boolean done) {
            if (callback != null && !callback.isEmpty()) {
                String json = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
                evaluate(callback + "(" + json + "," + done + ")", null);
            }
        }

        @Override
        public void complete(Object retValue) {
            answer(retValue, true);
        }

        @Override
        public void complete() {
            answer(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            answer(value, false);
        }
    }
}
