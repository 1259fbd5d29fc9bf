/*
 * Provides a reusable title bar. onCreateView inflates the title layout, keeps references to two
 * icons, a loading view and three texts, and registers the fragment as click listener on the five
 * clickable views. Clicks are forwarded to a host-assigned listener. The left icon and first text
 * trigger the left callback, the right icon and third text trigger the right callback, and the
 * middle text triggers the center callback.
 */
package com.solnono.emarketbuyer.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnono.emarketbuyer.R;

public class buyerTitleFragment extends Fragment implements View.OnClickListener {
	/**
	 * Public, so a host can reach these views directly; they stay null until onCreateView runs.
	 */
	public ImageView iv01,iv02;
	public GifMovieView loading; 
	TextView tv01,tv02,tv03;
	/**
	 * Null until the host assigns it; while it is null, every click is ignored.
	 */
	public buyerTitleFragmentListener listener=null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_title, container, false);
		iv01 = (ImageView) layout.findViewById(R.id.fragment_title_iv01);
		iv02 = (ImageView) layout.findViewById(R.id.fragment_title_iv02);
		loading = (GifMovieView) layout.findViewById(R.id.fragment_title_loading);
		
		tv01 = (TextView) layout.findViewById(R.id.fragment_title_tv01);
		tv02 = (TextView) layout.findViewById(R.id.fragment_title_tv02);
		tv03 = (TextView) layout.findViewById(R.id.fragment_title_tv03);
		iv01.setOnClickListener(this);
		iv02.setOnClickListener(this);
		tv01.setOnClickListener(this);
		tv02.setOnClickListener(this);
		tv03.setOnClickListener(this);
		return layout;
	}

	@Override
	public void onClick(View view) {
		if(listener != null){
			switch (view.getId()) {
			// The icon and the text beside it share one branch, so both trigger the same action.
			case R.id.fragment_title_iv01:
			case R.id.fragment_title_tv01:
				listener.buyerTitleFragmentLeftIconCallBack();
				break;
			case R.id.fragment_title_iv02:
			case R.id.fragment_title_tv03:
				listener.buyerTitleFragmentRightIconCallBack();
				break;
			case R.id.fragment_title_tv02:
				listener.buyerTitleFragmentCenterTextCallBack();
				break;

			default:
				break;
			}
		}
	}

/**
 * Implemented by the host to receive the three title bar actions.
 */
public  interface buyerTitleFragmentListener {
		public void buyerTitleFragmentLeftIconCallBack();
		public void buyerTitleFragmentRightIconCallBack();
		public void buyerTitleFragmentCenterTextCallBack();
	}
}
