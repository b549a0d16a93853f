package com.lorriria.licensing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as Android would, here under Robolectric: the launch activity that the package
 * manager names, then each activity started, running the services they start or bind, and prints
 * each screen with the text it shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity activity = startActivity(intent);
            System.out.println("Screen: " + activity.getClass().getSimpleName() + texts(activity.getWindow().getDecorView()));
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    // Creates the app's services, so that a bind reaches them, starts the activity, then runs each
    // service that it starts.
    public static Activity startActivity(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ServiceController<? extends Service> service =
                    Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create();
            Intent bind = new Intent().setClassName(app, info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    bind, bind.getComponent(), service.get().onBind(bind));
            services.put(info.name, service);
        }
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            services.get(started.getComponent().getClassName()).withIntent(started).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static String texts(View view) {
        if (view instanceof TextView) {
            return " \"" + ((TextView) view).getText() + "\"";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
