// Stand-in for the host runtime: the object (ho) that carries an extension, with its place,
// its flags, the events it pushed and the parameters of the expression being evaluated.
package RunLoop;

import Expressions.CValue;
import Runtime.MMFRuntime;
import android.content.Context;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CObject {
	public int hoX, hoY, hoImgWidth, hoImgHeight;
	// 2: the condition is read for a pushed (true) event
	public int hoFlags;

	final CRun rh;
	final Queue<int[]> events = new ConcurrentLinkedQueue<>();
	final Queue<CValue> expParams = new ArrayDeque<>();

	CObject(CRun rh) {
		this.rh = rh;
	}

	public Context getControlsContext() {
		return MMFRuntime.inst;
	}

	public int getEventCount() {
		return rh.rh4EventCount;
	}

	// Queues a condition for the next frame; the web view's threads push too
	public void pushEvent(int code, int param) {
		events.add(new int[]{ code, param });
	}

	public CValue getExpParam() {
		return expParams.poll();
	}
}
