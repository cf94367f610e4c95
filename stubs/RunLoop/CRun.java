// Stand-in for the host runtime: the frame loop (rh) that creates objects, runs frames,
// delivers pushed events to conditions and evaluates expressions.
package RunLoop;

import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunExtension;
import Services.CBinaryFile;
import java.util.ArrayList;
import java.util.List;

public class CRun {
	public int rh4EventCount;
	public final List<CRunExtension> objects = new ArrayList<>();

	public CObject createObject(CRunExtension ext, int x, int y, byte[] data) {
		ext.ho = new CObject(this);
		ext.rh = this;
		ext.ho.hoX = x;
		ext.ho.hoY = y;
		objects.add(ext);
		ext.createRunView(new CBinaryFile(data), new CCreateObjectInfo(), 0);
		return ext.ho;
	}

	public void destroyObject(CRunExtension ext) {
		objects.remove(ext);
		ext.destroyRunObject(false);
	}

	// One frame: handles and displays the objects, then delivers their pushed events;
	// returns the conditions that were true
	public List<Integer> frame() {
		rh4EventCount++;
		List<Integer> fired = new ArrayList<>();
		for (CRunExtension ext : new ArrayList<>(objects)) {
			ext.handleRunObject();
			ext.displayRunObject();
		}
		for (CRunExtension ext : new ArrayList<>(objects)) {
			int[] event;
			while ((event = ext.ho.events.poll()) != null) {
				ext.ho.hoFlags |= 2;
				if (ext.condition(event[0], new CCndExtension()))
					fired.add(event[0]);
				ext.ho.hoFlags &= ~2;
			}
		}
		return fired;
	}

	// Evaluates an expression; its parameters are read through ho.getExpParam()
	public CValue expression(CRunExtension ext, int num, Object... params) {
		ext.ho.expParams.clear();
		for (Object param : params) {
			CValue value = new CValue(0);
			if (param instanceof String)
				value.forceString((String) param);
			else if (param instanceof Integer)
				value.forceInt((Integer) param);
			else
				value.forceDouble(((Number) param).doubleValue());
			ext.ho.expParams.add(value);
		}
		return ext.expression(num);
	}
}
