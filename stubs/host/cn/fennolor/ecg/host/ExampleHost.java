/*
 * Example host: a stand-in for the APICloud engine, run under Robolectric. It builds an Activity
 * whose window holds a UZWebView, finds the module's class through module.json and creates it with
 * that web view, then plays a calls file against it and writes the ECG view's surface as a PNG.
 * Run: mvn test -Dtest=ExampleHost -Dcalls=stubs/host/calls.json -Dpng=target/ecg.png
 */
package cn.fennolor.ecg.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.RelativeLayout;

import cn.fennolor.ecg.EcgView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public RelativeLayout window;
    private Object module;

    public void start() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        this.window = new RelativeLayout(activity);
        UZWebView webView = new UZWebView(activity);
        this.window.addView(webView, new RelativeLayout.LayoutParams(-1, -1));
        activity.setContentView(this.window);
        String name = new JSONObject(new String(Files.readAllBytes(Paths.get("module.json")))).getString("class");
        this.module = Class.forName(name).getConstructor(UZWebView.class).newInstance(webView);
        idle();
    }

    /** Calls jsmethod_NAME as the engine does for the JS call NAME(param), then lets the main looper run. */
    public void call(String method, JSONObject param, Consumer<JSONObject> callback) throws Exception {
        try {
            this.module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class)
                    .invoke(this.module, new UZModuleContext(param, callback));
        } finally {
            idle();
        }
    }

    public EcgView ecgView() {
        for (int i = 0; i < this.window.getChildCount(); i++) {
            if (this.window.getChildAt(i) instanceof EcgView) {
                return (EcgView) this.window.getChildAt(i);
            }
        }
        return null;
    }

    public static Bitmap surface(EcgView view) {
        return ((ShadowDisplay) Shadow.extract(view)).snapshot();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        start();
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject entry = calls.getJSONObject(i);
            if (entry.has("wait")) {
                Thread.sleep(entry.getLong("wait"));
                idle();
                continue;
            }
            String method = entry.getString("method");
            JSONObject param = entry.optJSONObject("param");
            try {
                call(method, param == null ? new JSONObject() : param, result -> System.out.println(method + " " + result));
            } catch (ReflectiveOperationException e) {
                System.out.println(method + " threw " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
        EcgView view = ecgView();
        Bitmap surface = view == null ? null : surface(view);
        if (surface == null) {
            System.out.println("no ECG view on screen: no PNG written");
            return;
        }
        try (OutputStream out = new FileOutputStream(System.getProperty("png"))) {
            surface.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + System.getProperty("png"));
    }
}
