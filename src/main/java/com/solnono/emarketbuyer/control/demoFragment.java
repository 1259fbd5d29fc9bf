/*
 * Inflates fragment_demo and forwards taps on its button to the host's demoFragmentListener with
 * the fixed value "demoFragment".
 */
package com.solnono.emarketbuyer.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solnono.emarketbuyer.R;

/**
 * Demo fragment: one button whose tap goes to listener. Taps are ignored while listener is null.
 */
public class demoFragment extends Fragment implements View.OnClickListener {

	/**
	 * Public field set by the host; it is not kept across recreation of the fragment.
	 */
	public demoFragmentListener listener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_demo, container, false);
		Button button = (Button) view.findViewById(R.id.demo_fragment_btn);
		button.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.demoFragmentCallBack("demoFragment");
		}
	}

	/**
	 * Implemented by the host to receive the button's callback.
	 */
	public interface demoFragmentListener {
		public void demoFragmentCallBack(String value);
	}
}
