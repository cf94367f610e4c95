// Stand-in for the host runtime: an action of an extension with its parameters.
package Actions;

import RunLoop.CRun;

public class CActExtension {
	private final Object[] params;

	public CActExtension(Object... params) {
		this.params = params;
	}

	public String getParamExpString(CRun rh, int num) {
		return params[num].toString();
	}

	public int getParamExpression(CRun rh, int num) {
		return ((Number) params[num]).intValue();
	}

	public float getParamExpFloat(CRun rh, int num) {
		return ((Number) params[num]).floatValue();
	}
}
