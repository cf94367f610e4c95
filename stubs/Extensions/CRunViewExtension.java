// Stand-in for the host runtime: an extension object that shows a view on the host's layout.
package Extensions;

import Runtime.MMFRuntime;
import android.view.View;
import android.widget.FrameLayout;

public abstract class CRunViewExtension extends CRunExtension {
	public View view;

	// Puts the view on the layout at the object's position and size; null only removes the old one
	public void setView(View newView) {
		if (view != null)
			MMFRuntime.inst.layout.removeView(view);
		view = newView;
		if (view == null)
			return;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ho.hoImgWidth, ho.hoImgHeight);
		params.leftMargin = ho.hoX;
		params.topMargin = ho.hoY;
		MMFRuntime.inst.layout.addView(view, params);
	}

	private FrameLayout.LayoutParams params() {
		return (FrameLayout.LayoutParams) view.getLayoutParams();
	}

	public void setViewPosition(int x, int y) {
		params().leftMargin = x;
		params().topMargin = y;
		updateLayout();
	}

	public void setViewX(int x) {
		params().leftMargin = x;
		updateLayout();
	}

	public void setViewY(int y) {
		params().topMargin = y;
		updateLayout();
	}

	public void setViewWidth(int width) {
		params().width = width;
		updateLayout();
	}

	public void setViewHeight(int height) {
		params().height = height;
		updateLayout();
	}

	public void updateLayout() {
		if (view != null)
			view.setLayoutParams(view.getLayoutParams());
	}
}
