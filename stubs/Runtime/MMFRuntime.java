// Stand-in for the host runtime: the activity that holds the layout in which extensions
// place their views, runs their frame loop and hands on pauses, permissions and activity results.
package Runtime;

import Application.CRunApp;
import Extensions.CRunExtension;
import RunLoop.CRun;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMFRuntime extends Activity {
	public static MMFRuntime inst;

	public CRunApp app;
	public CRun run;
	public FrameLayout layout;

	private final Map<Integer, PermissionsResultAction> permissionActions = new HashMap<>();
	private final Set<String> refused = new HashSet<>();
	private int nextRequestCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inst = this;
		app = new CRunApp();
		run = new CRun();
		layout = new FrameLayout(this);
		setContentView(layout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (CRunExtension ext : new ArrayList<>(run.objects))
			ext.pauseRunObject();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CRunExtension ext : new ArrayList<>(run.objects))
			ext.continueRunObject();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (CRunExtension ext : new ArrayList<>(run.objects))
			ext.onActivityResult(requestCode, resultCode, data);
	}

	public boolean hasPermissionGranted(String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	// Whether the manifest asks for the permission
	public boolean hasManifestPermission(String permission) {
		try {
			String[] requested = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			return requested != null && Arrays.asList(requested).contains(permission);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// Whether the user refused the permission when it was asked for
	public boolean hasPermissionBlocked(String permission) {
		return refused.contains(permission);
	}

	public void askForPermission(String[] permissions, PermissionsResultAction action) {
		boolean held = true;
		for (String permission : permissions)
			held &= hasPermissionGranted(permission);
		if (held) {
			action.onGranted();
			return;
		}
		int requestCode = nextRequestCode++;
		permissionActions.put(requestCode, action);
		requestPermissions(permissions, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionsResultAction action = permissionActions.remove(requestCode);
		if (action == null)
			return;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				refused.add(permissions[i]);
				action.onDenied(permissions[i]);
				return;
			}
		}
		// no results: the request was cancelled
		if (grantResults.length > 0)
			action.onGranted();
		else
			action.onDenied(null);
	}
}
