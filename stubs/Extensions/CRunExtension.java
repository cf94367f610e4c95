// Stand-in for the host runtime: the base of an extension object, with what the host calls.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CObject;
import RunLoop.CRun;
import Services.CBinaryFile;
import android.content.Intent;

public abstract class CRunExtension {
	public CObject ho;
	public CRun rh;

	public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version) {
	}

	public int handleRunObject() {
		return 0;
	}

	public void displayRunObject() {
	}

	public void destroyRunObject(boolean bFast) {
	}

	public void pauseRunObject() {
	}

	public void continueRunObject() {
	}

	public int getNumberOfConditions() {
		return 0;
	}

	public boolean condition(int num, CCndExtension cnd) {
		return false;
	}

	public void action(int num, CActExtension act) {
	}

	public CValue expression(int num) {
		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
