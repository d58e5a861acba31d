/*
 * Base for fragments that use a layout id and an initViews hook: onAttach keeps the host activity
 * in a field, then onCreateView restores any saved state, inflates the subclass layout without
 * attaching it to the container and passes that view to initViews.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

	protected Activity activity;
	
	protected void restoreState(Bundle savedInstanceState) {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(savedInstanceState != null)
			this.restoreState(savedInstanceState);
		
		View view = inflater.inflate(this.getLayoutId(), container, false);
		
		this.initViews(view);
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		this.activity = activity;
	}
	
	protected abstract int getLayoutId();
	protected abstract void initViews(View view);
	

}
