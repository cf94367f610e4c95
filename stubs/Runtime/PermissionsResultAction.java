// Stand-in for the host runtime: the answer to a permission request.
package Runtime;

public abstract class PermissionsResultAction {
	public abstract void onGranted();

	public abstract void onDenied(String permission);
}
