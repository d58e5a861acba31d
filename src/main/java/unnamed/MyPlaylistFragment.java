/*
 * Shows the saved playlists in a list, with an edit mode for multi-select delete and a button that
 * opens the new-playlist dialog. loadPlaylists fetches in a LoadTask and fills the adapter, and a
 * refresh broadcast reloads it. Outside edit mode, a row tap pushes a detail fragment through the
 * navigator, and handleBack pops it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldanex.playerss.R;

import java.util.ArrayList;

public class MyPlaylistFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Swaps fragments inside the frame_root container; used to push and pop playlist details.
	 */
	FragmentNavigator navigator;
	/**
	 * The last opened detail fragment, which handleBack checks to decide whether back is handled
	 * here.
	 */
	PlaylistDetailFragment playlistDetailFragment;
	LoadTask loadTask;
    private RecyclerView recyclerView;
	private ArrayList<Playlist> playlists;
	private PlaylistAdapter adapter;
	private PlaylistLoader playlistLoader;
	private ProgressBar progressBar;
	
	private View tabLayout, tabLayoutBottom, newPlaylistView;
	private TextView editText, newPlaylistText, selectText, deleteText, noPlaylistText;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the refresh action is registered, so in practice every broadcast that arrives
            // here reloads the list.
            if (action.equals("action.movie.playerss.refesh.my.playlist")) {
				loadPlaylists();
			} 
        }
    };
	
	@Override
	protected void initViews(View view) {
		
		// The navigator and loader are created before the first load, which refresh starts at the
		// end of this method.
		navigator = new FragmentNavigator(getActivity(), R.id.frame_root);
		playlistLoader = new PlaylistLoader(activity);
		
		tabLayout = view.findViewById(R.id.layout_tab);
		tabLayoutBottom = view.findViewById(R.id.layout_tab_bottom);
		tabLayoutBottom.setVisibility(View.GONE);
		newPlaylistView = view.findViewById(R.id.view_new_playlist);
		
		
		noPlaylistText = (TextView)view.findViewById(R.id.txt_noplaylist);
		editText=(TextView)view.findViewById(R.id.txt_edit);
		editText.setText("EDIT");
		editText.setOnClickListener(this);
		selectText=(TextView)view.findViewById(R.id.txt_select);
		selectText.setText("SELECT ALL");
		selectText.setOnClickListener(this);
		deleteText=(TextView)view.findViewById(R.id.txt_delete);
		deleteText.setText("DELETE");
		deleteText.setOnClickListener(this);
		
		
		newPlaylistText=(TextView)view.findViewById(R.id.txt_new_playlist);
		newPlaylistText.setOnClickListener(this);
        
        adapter = new PlaylistAdapter(activity);
        playlists=new ArrayList<>();
        
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        
        recyclerView = (RecyclerView)view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(llm);
        
        adapter.setOnItemClickListener(new PlaylistAdapter.PlaylistItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position) {
				// editMode is a field declared further down; in edit mode a tap toggles selection,
				// and delete is enabled only while something is selected.
				if (editMode) {
					
					adapter.toggleSelection(position);
					if (adapter.getSelectedCount()>0) {
						deleteText.setEnabled(true);
						deleteText.setSelected(false);
					}else {
						deleteText.setEnabled(false);
						deleteText.setSelected(true);
					}
					
					// The label shows DESELECT ALL exactly when every row is selected, e.g. 2 of
					// 2.
					if (adapter.getSelectedCount()==adapter.getItemCount()) {
						selectText.setText("DESELECT ALL");
					}else {
						selectText.setText("SELECT ALL");
					}
					
				}else {
					// Otherwise the tapped playlist, looked up by position in the adapter's list,
					// opens in a new detail fragment.
					openPlaylist(adapter.getPlaylists().get(position));
					
				}
				
			}
		});
        
        recyclerView.setAdapter(adapter);
        
        registerReceiver();
        applyBackgroundColor();
		refresh();
	}
	
	protected void openPlaylist(Playlist playlist) {
		
		playlistDetailFragment=new PlaylistDetailFragment(playlist);
		navigator.addFragment(playlistDetailFragment, true);
		
	}
	
	private void applyBackgroundColor() {
		tabLayout.setBackgroundColor(AppUtils.getPrimaryColor(activity));
		tabLayoutBottom.setBackgroundColor(AppUtils.getPrimaryColor(activity));
	}
	
	public void refresh()
	{
		loadPlaylists();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.myplaylist_fragment;
	}
	
	private void registerReceiver() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.movie.playerss.refesh.my.playlist");
		getActivity().registerReceiver(receiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		// Unregister the broadcast receiver.
		try {
			getActivity().unregisterReceiver(this.receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}
	
	/**
	 * Returns false when the detail fragment is visible and back has been used to navigate back,
	 * and true when the caller should handle back itself.
	 */
	public boolean handleBack() {

		if (playlistDetailFragment != null && playlistDetailFragment.isVisible()) {
			navigator.goBack();
		} else {
			return true;
		}

		return false;
	}
	
	public void loadPlaylists()
	{
		// cancel the current loadTask if it's running
		if (this.loadTask != null) {
			this.loadTask.cancel();
		}
		
		noPlaylistText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// The field is reset to an empty list before the task replaces it with the loader's
		// result.
		playlists=new ArrayList<>();
		// create and start a new LoadTask
		this.loadTask = new LoadTask(activity) {
			@Override
			protected void doInBackground() {
				playlists = playlistLoader.getPlaylists();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();

				// display the playlists
				adapter.setPlaylists(playlists);
				
				progressBar.setVisibility(View.GONE);
				
				// An empty result shows the no-playlist message and disables the edit button,
				// leaving edit mode first if it is on.
				if(playlists.size()>0) {
					noPlaylistText.setVisibility(View.GONE);
					
					editText.setEnabled(true);
					editText.setSelected(false);
				}else {
					noPlaylistText.setVisibility(View.VISIBLE);
					
					if (!editMode) {
						editText.setEnabled(false);
						editText.setSelected(true);
					}else {
						toggleEditMode();
						editText.setEnabled(false);
						editText.setSelected(true);
					}
				}
			}
		};
		this.loadTask.start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txt_edit:
			toggleEditMode();
			break;
			
		case R.id.txt_select:
			toggleSelectAll();
		break;
			
		case R.id.txt_new_playlist:
			// The dialog is created by LibraryHelper with this fragment's loader.
			LibraryHelper.showNewPlaylistDialog(activity, playlistLoader);
			break;
			
		case R.id.txt_delete:
			confirmDelete();
		break;
		

		default:
			break;
		}
		
	}
	
	private boolean editMode = false;
	/**
	 * Entering edit mode hides the new-playlist bar, shows the bottom bar with delete disabled and
	 * broadcasts the disable-reside-menu action; leaving undoes each step and clears the
	 * selection.
	 */
	private void toggleEditMode()
	{
		if(!editMode)
		{
			editMode = true;
			editText.setText("DONE");
			newPlaylistView.setVisibility(View.GONE);
			
			adapter.setEditMode(true);
			
			tabLayoutBottom.setVisibility(View.VISIBLE);
			
			deleteText.setEnabled(false);
			
			deleteText.setSelected(true);
			
			activity.sendBroadcast(new Intent("action.movie.playerss.INTENT_DISABLE_RESIDE_MENU"));
		}
		else
		{
			editMode = false;
			editText.setText("EDIT");
			selectText.setText("SELECT ALL");
			newPlaylistView.setVisibility(View.VISIBLE);
			
			adapter.setEditMode(false);
			adapter.deselectAll();
			tabLayoutBottom.setVisibility(View.GONE);
			activity.sendBroadcast(new Intent("action.movie.playerss.INTENT_ENABLE_RESIDE_MENU"));
		
		}
	}
	
	private boolean allSelected = false;
	
	/**
	 * Selects all unless every row is already selected, in which case it deselects; an empty list
	 * takes the deselect branch because 0 is not less than 0.
	 */
	private void toggleSelectAll()
	{
		if(adapter.getSelectedCount()<adapter.getItemCount())
		{
			allSelected = true;
			adapter.selectAll();
			
			selectText.setText("DESELECT ALL");
		}
		else
		{
			allSelected = false;
			adapter.deselectAll();
			selectText.setText("SELECT ALL");
		
		}
		// Delete is enabled only while something is selected.
		deleteText.setEnabled(adapter.getSelectedCount()>0);
		deleteText.setSelected(adapter.getSelectedCount()==0);
	}
	
	/**
	 * Only Ok deletes the selected playlists through the adapter; Cancel or back dismisses the
	 * dialog without changes.
	 */
	public void confirmDelete() {

		AlertDialog.Builder alertDialog;
		
			alertDialog = new AlertDialog.Builder(activity);
		

		alertDialog.setTitle("Delete from MyPlaylist").setMessage(activity.getResources().getString(R.string.message_delete_confirm))
				.setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						adapter.deleteSelected();
						
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		
		alertDialog.create().show();
	}
}
