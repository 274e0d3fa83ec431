// Stand-in for the Health Connect app, a host program the start installs under Robolectric (see the class comment).
package hosts;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.health.connect.HealthConnectManager;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.internal.datatypes.RecordInternal;
import android.os.Binder;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the Health Connect app, the host program behind the "healthconnect" system service: it takes the
 * records it is handed, keeps them for a reader and answers each with a new id. Other calls get empty answers. There
 * the user has granted the app the health permissions it asks for (the package's flags tell them).
 */
public final class HealthConnectStandIn {

    public static final List<RecordInternal<?>> records = Collections.synchronizedList(new ArrayList<>());

    private HealthConnectStandIn() {
    }

    public static void install(Application app) {
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        for (int i = 0; i < info.requestedPermissions.length; i++)
            if (info.requestedPermissions[i].startsWith("android.permission.health.")) info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        Binder binder = new Binder();
        IHealthConnectService service = (IHealthConnectService) Proxy.newProxyInstance(HealthConnectStandIn.class.getClassLoader(),
                new Class<?>[]{IHealthConnectService.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "insertRecords":
                            List<RecordInternal<?>> handed = ((RecordsParcel) args[1]).getRecords();
                            records.addAll(handed);
                            List<String> ids = new ArrayList<>();
                            for (int i = 0; i < handed.size(); i++) ids.add(UUID.randomUUID().toString());
                            ((IInsertRecordsResponseCallback) args[2]).onResult(new InsertRecordsResponseParcel(ids));
                            return null;
                        default:
                            return method.getReturnType() == boolean.class ? false : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null;
                    }
                });
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("healthconnect", ReflectionHelpers.callConstructor(HealthConnectManager.class,
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, app), ReflectionHelpers.ClassParameter.from(IHealthConnectService.class, service)));
    }
}
